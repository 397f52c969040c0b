/*
 * Callback that receives a finished task's command string and its JSON array result.
 */
package com.alnedor.cebelcamobi.activities;

import org.json.JSONArray;

public interface ActivityWithAsyncTaskGeneral {

    public void afterTaskFinished(String command, JSONArray result);

}
