/*
 * Maps the four columns of the operator table to RecordOperator objects, reading them by position.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordOperator;

public class DataSourceOperator extends RexDataSource<RecordOperator> {

    public DataSourceOperator(Context context) {

        super();

        String[] columns = new String[]{
                "_id",
                "id_firm",
                "name",
                "tax_id",
        };

        init(context, columns, "operator", "name");
    }

    @Override
    public RecordOperator cursorToRecord(Cursor cursor) {

        // The argument order follows the column array: _id, id_firm, name, tax_id.
        return new RecordOperator(
                cursor.getLong(0),
                cursor.getLong(1),
                cursor.getString(2),
                cursor.getString(3)
        );
    }

    @Override
    public long getId(RecordOperator operator) {
        return operator.get_id();
    }
}
