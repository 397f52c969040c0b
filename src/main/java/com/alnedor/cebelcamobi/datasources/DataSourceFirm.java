package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordFirm;

/**
 * Data source for the "firm" table. bizunit is left out of the columns, so updates never touch it
 * and it keeps its default ''.
 */
public class DataSourceFirm extends RexDataSource<RecordFirm> {

    public DataSourceFirm(Context context) {

        super();

        String[] fields = new String[]{
                "_id",
                "hash",
                "name",
                "tax_id",
                "tax_reg",
                "street",
                "postal",
                "city",
                "country",
                "state",
                "bankacc",
        };

        init(context, fields, "firm", "name");
    }

    @Override
    public RecordFirm cursorToRecord(Cursor cursor) {

        // The indices follow the fields array; tax_reg is stored as an int, any positive value is
        // true.
        return new RecordFirm(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getInt(4) > 0,
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getString(8),
                cursor.getString(9),
                cursor.getString(10)
        );
    }

    @Override
    public long getId(RecordFirm firm) {
        return firm.get_id();
    }
}
