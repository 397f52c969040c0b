/*
 * Maps each bill_info row to a RecordBillInfo by column position. The fields array passed to init
 * fixes the column order, and cursorToRecord reads the cursor by those same indexes. getId gives
 * the base class a record's key, which is the bill's own id. Adding a column means changing the
 * array, the reads and the record constructor together.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordBillInfo;

/**
 * Data source for "bill_info". Its _id is the bill's _id, not an autoincrement, so rows are added
 * with addRecord(rec, true).
 */
public class DataSourceBillInfo extends RexDataSource<RecordBillInfo> {

    public DataSourceBillInfo(Context context) {

        super();

        // The order here fixes the cursor indexes: 0 is _id, 4 is bill_amount, 15 is firm_tax_reg
        // and 16 is customer_vat_number.
        String[] fields = new String[]{
                "_id",
                "tax_id",
                "location_id",
                "register_id",
                "bill_amount",
                "payment_amount",
                "zoi_code",
                "bar_code",
                "eor_code",
                "operator_tax_id",
                "operator_name",
                "firm_name",
                "firm_city",
                "firm_postal",
                "firm_street",
                "firm_tax_reg",
                "customer_vat_number",
        };

        // This gives the table name and the key column name used by the base class.
        init(context, fields, "bill_info", "_id");
    }

    @Override
    public RecordBillInfo cursorToRecord(Cursor cursor) {

        // Same order as the record's constructor; firm_tax_reg is true for any positive value.
        return new RecordBillInfo(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getDouble(4),
                cursor.getDouble(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getString(8),
                cursor.getString(9),
                cursor.getString(10),
                cursor.getString(11),
                cursor.getString(12),
                cursor.getString(13),
                cursor.getString(14),
                cursor.getInt(15) > 0,
                cursor.getString(16)
        );
    }

    @Override
    public long getId(RecordBillInfo rec) {
        // The record's id is the bill's id, so an info row shares its key with its bill.
        return rec.get_id();
    }
}
