/*
 * Maps rows of the taxi_rate table into RecordTaxiRate objects and returns their _id as the record
 * id.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordTaxiRate;

@SuppressWarnings({"SameParameterValue", "UnusedReturnValue", "RedundantSuppression"})
public class DataSourceTaxiRate extends RexDataSource<RecordTaxiRate> implements InterfaceDataSourceMy<RecordTaxiRate> {
    public DataSourceTaxiRate(Context context) {
        init(context, new String[]{"_id", "number", "price_start", "price_drive", "price_wait", "price_luggage"}, "taxi_rate", "number");
    }

    @Override
    public RecordTaxiRate cursorToRecord(Cursor cursor) {
        // Column 1 (number) is read as an int and the four price columns, start, drive, wait and
        // luggage, are read as doubles in that order.
        return new RecordTaxiRate(cursor.getLong(0), cursor.getInt(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getDouble(4), cursor.getDouble(5));
    }

    @Override
    public long getId(RecordTaxiRate cebelRecord) {
        return cebelRecord.get_id();
    }
}
