package com.alnedor.cebelcamobi;

import com.alnedor.cebelcamobi.datasources.InterfaceDataSourceMy;
import com.alnedor.cebelcamobi.records.InterfaceRecordMy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data source whose records can also be built from JSON.
 *
 */

public abstract class RexDataSourceJSON<T extends InterfaceRecordMy> extends RexDataSource<T> implements InterfaceDataSourceMy<T>{

    /**
     * position is passed through unchanged for every element of the array.
     */
    public abstract T JSONObjToRecord(int position, JSONObject el) throws JSONException;
    
    // converts the objects of the first nested array into records
    
    public ArrayList<T> convertFrom(int position, JSONArray arr) throws JSONException {
        ArrayList<T> myRecords = new ArrayList();
        // Only the first element is read and must itself be an array; otherwise a JSONException is
        // thrown, including when arr is empty.
        JSONArray listArr = arr.getJSONArray(0);

        for (int i = 0; i < listArr.length(); i++) {
            JSONObject el = listArr.getJSONObject(i);
            myRecords.add(this.JSONObjToRecord(position, el));
        }    
        
        return myRecords;
    }
    
}
