/*
 * Maps rows of payment_response to RecordPaymentResponse: the constructor hands init the table and
 * its columns, cursorToRecord reads one row back by position, and getId gives the key.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordPaymentResponse;

/**
 * Data source for "payment_response": one row for each answer a payment provider gave.
 */
public class DataSourcePaymentResponse extends RexDataSource<RecordPaymentResponse> {

    public DataSourcePaymentResponse(Context context) {

        super();

        // Unlike payment_request, this table has no id_operator or test_mode column.
        String[] fields = new String[]{
                "_id",
                "id_bill",
                "date_time",
                "provider",
                "amount10x",
                "call_ident",
                "status",
                "full_response",
        };

        init(context, fields, "payment_response", "_id");
    }

    @Override
    public RecordPaymentResponse cursorToRecord(Cursor cursor) {

        // The indices follow the fields array: amount10x at 4 is read as a double and status at 6
        // as a raw int, so any reorder above must be matched here.
        return new RecordPaymentResponse(
                cursor.getLong(0),
                cursor.getLong(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getDouble(4),
                cursor.getString(5),
                cursor.getInt(6),
                cursor.getString(7)
        );
    }

    @Override
    public long getId(RecordPaymentResponse rec) {
        return rec.get_id();
    }
}
