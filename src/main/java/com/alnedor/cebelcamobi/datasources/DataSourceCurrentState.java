package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordCurrentState;

/**
 * Data source for "current_state", which holds the one saved state row of the app.
 */
public class DataSourceCurrentState extends RexDataSource<RecordCurrentState> {

    public DataSourceCurrentState(Context context) {

        super();

        // getId_lTag is lower-cased to id_ltag when the record is written, which matches the
        // column.
        String[] fields = new String[]{
                "_id",
                "id_firm",
                "id_location",
                "id_operator",
                "id_bill",
                "id_ltag",
                "firm",
                "location",
                "register",
                "tax_id",
                "operator_tax_id",
                "operator_name",
                "test_mode",
                "nofiscal_mode",
                "nofiscal_mode_hrfarm",
                "qr_orders",
        };

        init(context, fields, "current_state", "_id");
    }

    @Override
    public RecordCurrentState cursorToRecord(Cursor cursor) {

        // The flags are stored as ints, and any positive value is true.
        return new RecordCurrentState(
                cursor.getLong(0),
                cursor.getLong(1),
                cursor.getLong(2),
                cursor.getLong(3),
                cursor.getLong(4),
                cursor.getLong(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getString(8),
                cursor.getString(9),
                cursor.getString(10),
                cursor.getString(11),
                cursor.getInt(12) > 0,
                cursor.getInt(13) > 0,
                cursor.getInt(14) > 0,
                cursor.getInt(15) > 0
        );
    }

    @Override
    public long getId(RecordCurrentState state) {
        return state.get_id();
    }
}
