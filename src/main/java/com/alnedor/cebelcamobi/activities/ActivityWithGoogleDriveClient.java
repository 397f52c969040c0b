/*
 * Single callback that reports to an activity whether its remote operation succeeded.
 */
package com.alnedor.cebelcamobi.activities;

public interface ActivityWithGoogleDriveClient {

	public void afterGoogleDriveFinished(boolean success);
	
}
