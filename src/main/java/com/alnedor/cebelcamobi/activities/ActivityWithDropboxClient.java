/*
 * Single callback that tells an activity whether the remote operation succeeded.
 */
package com.alnedor.cebelcamobi.activities;

public interface ActivityWithDropboxClient {
	
	public void afterDropboxFinished(boolean success);

}
