/*
 * Shared constants: five integer message-type codes and three string key names; interface fields
 * are implicitly public static final.
 */
package com.alnedor.cebelcamobi;

public interface Constants {

	// Message types
	int MESSAGE_STATE_CHANGE = 1;
	int MESSAGE_READ = 2;
	int MESSAGE_WRITE = 3;
	public final static int MESSAGE_DEVICE_NAME = 4;
	public final static int MESSAGE_TOAST = 5;

	// Key names
	String DEVICE_NAME = "device_name";
	String TOAST = "toast";
    String FIREBASE_TOKEN = "firebase_tonek";

}
