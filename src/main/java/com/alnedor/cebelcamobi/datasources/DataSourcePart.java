/*
 * Replaces the contents of the part table, which links a product item to a component item with a
 * quantity, using JSON that refers to items by code. All work runs in one transaction, which is
 * committed only when every entry was stored. Otherwise the old rows stay and the codes that could
 * not be resolved are returned.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordPart;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSourcePart extends RexDataSource<RecordPart> {

    public DataSourcePart(Context context) {
        super();

        String[] columns = new String[]{
                "_id",
                "id_item_prod",
                "id_item_part",
                "qty"
        };

        init(context, columns, "part", "id_item_prod");
    }

    @Override
    public RecordPart cursorToRecord(Cursor cursor) {
        return new RecordPart(
            cursor.getLong(0),
            cursor.getLong(1),
            cursor.getLong(2),
            cursor.getDouble(3)
        );
    }

    @Override
    public long getId(RecordPart part) {
        return part.get_id();
    }

    public ArrayList<String> rewritePartsTable(JSONArray parts) {

        ArrayList<String> errors = new ArrayList<String>();

        try {

            database.beginTransaction();

            // The parts data is expected to hold the list of part objects as its first element.
            JSONArray array = parts.getJSONArray(0);

            // This delete is inside the transaction, so it is undone unless the commit condition
            // below is met.
            database.execSQL("delete from part;");

            for (int i = 0; i < array.length(); i++) {

                JSONObject obj = array.getJSONObject(i);

                // The left join gives no row when the product code is unknown. It gives a null
                // id_part, which getLong reads as 0, when only the part code is unknown.
                Cursor curids = database.rawQuery("select id_prod, id_part from " +
                                "(select _id id_prod from item where code = ?) left join " +
                                "(select _id id_part from item where code = ?);",
                        new String[] { obj.getString("code_prod"), obj.getString("code_part") });

                try {
                curids.moveToFirst();

                // Both ids must be nonzero before a row is inserted.
                if (curids.getCount() > 0 && curids.getLong(0) != 0 && curids.getLong(1) != 0) {

                    // store part to table
                    database.execSQL("insert into part (_id, id_item_prod, id_item_part, qty) values(null, ?, ?, ?);", new String[]{
                            Long.toString(curids.getLong(0)),
                            Long.toString(curids.getLong(1)),
                            Double.toString(obj.getDouble("qty"))
                    });

                } else if (curids.getCount() == 0 || curids.getLong(0) == 0) {
                    // no row means the product code was not found
                    errors.add(obj.getString("code_prod"));
                } else if (curids.getLong(1) == 0) {
                    // Each entry reports at most one code, and the product code is checked first.
                    errors.add(obj.getString("code_part"));
                }

                } finally {
                    curids.close();
                }
            }

            // For example, 5 entries with one unresolved code leave 4 rows, which does not equal
            // 5, so the transaction rolls back and the previous table stays.
            long count = DatabaseUtils.longForQuery(database, "select count(*) from part;", null);

            // commit only when every part was stored
            if (array.length() == count) {
                database.setTransactionSuccessful();
            }

        } catch (JSONException je) {
            // A JSON error also leaves the transaction unmarked, so everything is rolled back. The
            // returned list may then cover only the entries read so far.
            je.printStackTrace();
        } finally {
            database.endTransaction();
        }

        return errors;
    }
}
