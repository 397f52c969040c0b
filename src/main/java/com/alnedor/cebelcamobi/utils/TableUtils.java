/*
 * Creates and reads rows of the tag table through DataSourceTag. Each call opens and closes its
 * own data source, so callers never hold a connection.
 */
package com.alnedor.cebelcamobi.utils;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.alnedor.cebelcamobi.datasources.DataSourceTag;
import com.alnedor.cebelcamobi.records.RecordTag;

public class TableUtils {


    private static final String LOG_TAG = "TableUtils";


    public static long addNewTable(Context context, String tableName, boolean showToast){

        DataSourceTag dataSource = new DataSourceTag(context);
        dataSource.open();

        // The id 0L is passed to addRecord, and the real row id is read back with getLastInsertID
        // before the source is closed.
        RecordTag newRecord = new RecordTag(0L, tableName, 11, 0, "", "");
        dataSource.addRecord(newRecord);
        long insertId = dataSource.getLastInsertID();
        dataSource.close();

        Log.d(LOG_TAG, "Created new tag: " + tableName + " with ID: " + insertId);

        if (showToast) {
            Toast.makeText(context, "Miza \"" + tableName + "\" je bila dodana",
                    Toast.LENGTH_SHORT).show();
        }

        // This id is the kind getTagName takes to look the row up again.
        return insertId;
    }


    public static String getTagName(Context context, long id) {
        DataSourceTag dataSource = new DataSourceTag(context);
        dataSource.open();
        Cursor tagCursor = dataSource.getRecordCur(id, false);
        String tagName = "";

        if (tagCursor != null && tagCursor.moveToFirst()) {
            // Column index 1 holds the name; an unknown id leaves the empty string as the result.
            tagName = tagCursor.getString(1);
        }
        if (tagCursor != null) {
            tagCursor.close();
        }

        dataSource.close();
        return tagName;
    }
}
