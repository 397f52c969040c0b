/*
 * Maps the two columns of the payment_method table, id and name, to RecordPaymentMethod objects.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordPaymentMethod;

public class DataSourcePaymentMethod extends RexDataSource<RecordPaymentMethod> {

    public DataSourcePaymentMethod(Context context) {
        super();

        String[] fields = new String[]{
            "_id",
            "name",
        };

        init(context, fields, "payment_method", "name");
    }

    @Override
    public RecordPaymentMethod cursorToRecord(Cursor cursor) {

        // The id is read as an int, while getId returns it as a long.
        int _id = cursor.getInt(0);
        String name = cursor.getString(1);

        return new RecordPaymentMethod(_id, name);
    }

    @Override
    public long getId(RecordPaymentMethod payment_method) {
        return payment_method.get_id();
    }

}
