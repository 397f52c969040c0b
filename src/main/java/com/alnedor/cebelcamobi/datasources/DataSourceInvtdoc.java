package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordInvtdoc;

import java.util.ArrayList;

/**
 * Data source for "invtdoc", the warehouse documents the server made for a day's sales.
 */
public class DataSourceInvtdoc extends RexDataSource<RecordInvtdoc> {

    public DataSourceInvtdoc(Context context) {

        super();

        String[] fields = new String[]{
                "_id",
                "docid",
                "docnum",
                "date_of",
                "date_created",
                "warehouse_id",
                "checksum",
        };

        init(context, fields, "invtdoc", "_id");
    }

    @Override
    public RecordInvtdoc cursorToRecord(Cursor cursor) {

        return new RecordInvtdoc(
                cursor.getLong(0),
                cursor.getLong(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getLong(5),
                cursor.getString(6)
        );
    }

    @Override
    public long getId(RecordInvtdoc rec) {
        return rec.get_id();
    }

    /**
     * date_of is matched as an exact string, so the date must use the stored format. Returns an
     * empty list when nothing matches.
     */
    public ArrayList<RecordInvtdoc> getForDate(String date) {
        return getAllRecordsBy("date_of = ?", date);
    }
}
