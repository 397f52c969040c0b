/*
 * Single callback that reports success or failure of a remote operation to an activity.
 */
package com.alnedor.cebelcamobi.activities;

public interface ActivityWithKoofrClient {
	
	public void afterKoofrFinished(boolean success);

}
