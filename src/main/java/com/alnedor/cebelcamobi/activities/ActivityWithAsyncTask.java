/*
 * Callback through which a finished Command is reported along with whether it succeeded.
 */
package com.alnedor.cebelcamobi.activities;

import com.alnedor.cebelcamobi.utils.Command;

public interface ActivityWithAsyncTask {
	
	public void afterTaskFinished(Command command, boolean success);

}
