/*
 * Maps rows of the payment_request table to RecordPaymentRequest and back: the constructor gives
 * init the column list and the table, and cursorToRecord rebuilds a record from a row by column
 * position.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordPaymentRequest;

/**
 * Data source for "payment_request": one row for each payment started with a payment provider.
 */
public class DataSourcePaymentRequest extends RexDataSource<RecordPaymentRequest> {

    public DataSourcePaymentRequest(Context context) {

        super();

        // The position in this array is the cursor index read in cursorToRecord, so adding or
        // moving a column means changing both places.
        String[] fields = new String[]{
                "_id",
                "id_bill",
                "id_operator",
                "test_mode",
                "date_time",
                "provider",
                "amount10x",
                "call_ident",
                "merchant_ident",
        };

        init(context, fields, "payment_request", "_id");
    }

    @Override
    public RecordPaymentRequest cursorToRecord(Cursor cursor) {

        // test_mode comes back as a raw int rather than a boolean, and amount10x comes back as a
        // double.
        return new RecordPaymentRequest(
                cursor.getLong(0),
                cursor.getLong(1),
                cursor.getLong(2),
                cursor.getInt(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getDouble(6),
                cursor.getString(7),
                cursor.getString(8)
        );
    }

    @Override
    public long getId(RecordPaymentRequest rec) {
        return rec.get_id();
    }
}
