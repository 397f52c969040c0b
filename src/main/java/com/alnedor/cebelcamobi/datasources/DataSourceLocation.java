/*
 * Maps rows of the location table to RecordLocation objects, with three integer columns turned
 * into booleans. markRegistered writes the registration flag, keeping a separate flag for test
 * mode and one for normal mode.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordLocation;

public class DataSourceLocation extends RexDataSource<RecordLocation> {

    public DataSourceLocation(Context context) {
        super();

        String[] fields = new String[]{
            "_id",
            "id_firm",
            "name",
            "reg_name",
            "cadastral",
            "building",
            "building_section",
            "street",
            "house_num",
            "community",
            "city",
            "postal",
            "registered",
            "type",
            "registered_test",
            "closed_on_furs",
        };

        // cursorToRecord reads these sixteen columns by index in this order, so both places must
        // be kept in step.
        init(context, fields, "location", "name");
    }

    @Override
    public RecordLocation cursorToRecord(Cursor cursor) {

        long _id = cursor.getLong(0);
        long id_firm = cursor.getLong(1);
        String name = cursor.getString(2);
        String reg_name = cursor.getString(3);
        String cadastral = cursor.getString(4);
        String building = cursor.getString(5);
        String building_section = cursor.getString(6);
        String street = cursor.getString(7);
        String house_num = cursor.getString(8);
        String community = cursor.getString(9);
        String city = cursor.getString(10);
        String postal = cursor.getString(11);
        // Flags count as true for any stored value above 0.
        boolean registered = cursor.getInt(12) > 0;
        String type = cursor.getString(13);
        boolean registered_test = cursor.getInt(14) > 0;
        boolean closed_on_furs = cursor.getInt(15) > 0;

        return new RecordLocation(
                _id,
                id_firm,
                name,
                reg_name,
                cadastral,
                building,
                building_section,
                street,
                house_num,
                community,
                city,
                postal,
                registered,
                type,
                registered_test,
                closed_on_furs
        );
    }

    @Override
    public long getId(RecordLocation location) {
        return location.get_id();
    }

    public void markRegistered(long id, boolean registered, boolean exercise) {

        // Only the column name is built by concatenation, choosing between two fixed names, while
        // the value and the id are bound. exercise true, registered true and id 5 give
        // "registered_test = ?" bound with ["1", "5"].
        database.execSQL("update location set registered" + (exercise ? "_test" : "") + " = ? where _id = ?;",
                new String[]{ registered ? "1" : "0", "" + id });
    }
}
