/*
 * Keeps cloud-storage login details and the last backup time in private shared preferences, and
 * builds a Koofr REST v2 client from the saved login when an instance is created. Static helpers
 * write, check and remove the username/password pair and stamp or read the backup time. An
 * instance reads the preferences only once, in its constructor, so credentials saved later are not
 * seen by an existing instance. testConnection and upload both treat a missing client as the
 * no-credentials case.
 */
package com.alnedor.cebelcamobi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.activities.ActivityWithKoofrClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.koofr.api.auth.basic.HttpBasicAuthenticator;
import net.koofr.api.http.impl.basic.BasicClient;
import net.koofr.api.rest.v2.Api;
import net.koofr.api.rest.v2.data.Self;

public class MyKoofrClient {

	/**
	 * Cast to Context in initApi, so the object passed in must also be a Context or construction
	 * throws ClassCastException.
	 */
	private ActivityWithKoofrClient activity;
	/**
	 * Stays null when either credential is missing or building the client throws; testConnection
	 * and upload branch on this.
	 */
	private Api api;

    private static final String TAG = "MyKoofrClient";
    private static final String KOOFR_PREFS_NAME = "koofr_prefs";
    private static final String KOOFR_USERNAME_KEY = "koofr_username";
    private static final String KOOFR_PASSWORD_KEY = "koofr_password";
    private static final String KOOFR_LAST_BACKUP_KEY = "koofr_last_backup";

	public MyKoofrClient(ActivityWithKoofrClient activity) {
		super();
		this.activity = activity;
		this.initApi();
	}

	private void initApi() {
		SharedPreferences prefs = ((Context) this.activity).getSharedPreferences(KOOFR_PREFS_NAME, Context.MODE_PRIVATE);
		String username = prefs.getString(KOOFR_USERNAME_KEY, null);
		String password = prefs.getString(KOOFR_PASSWORD_KEY, null);
		
		// Both keys must be present; with either one absent no client is built and api remains
		// null.
		if (username != null && password != null) {
			try {
				BasicClient httpClient = new BasicClient();
				HttpBasicAuthenticator authenticator = new HttpBasicAuthenticator(username, password);
				this.api = new Api("https://app.koofr.net/api/v2", authenticator, httpClient);
			} catch (Exception e) {
				Log.e(TAG, "Error initializing Koofr API", e);
			}
		}
	}
	
	public static boolean isCredentialSaved(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(KOOFR_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.contains(KOOFR_USERNAME_KEY) && prefs.contains(KOOFR_PASSWORD_KEY);
	}
	
	public static void saveCredentials(Context context, String username, String password) {
		SharedPreferences prefs = context.getSharedPreferences(KOOFR_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KOOFR_USERNAME_KEY, username);
		editor.putString(KOOFR_PASSWORD_KEY, password);
		editor.apply();
	}
	
	public static void forgetCredential(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(KOOFR_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(KOOFR_USERNAME_KEY);
		editor.remove(KOOFR_PASSWORD_KEY);
		editor.apply();
	}
	
	/**
	 * Test koofr credentials
	 * @return true if credentials are valid
	 */
	public boolean testConnection() {
		if (this.api == null) {
			return false;
		}
		
		try {
			// Any exception from the account request, such as rejected credentials or a network
			// failure, is logged and reported as false rather than propagated.
			Self self = this.api.self().get();
			return self != null;
		} catch (Exception e) {
			Log.e(TAG, "Error testing Koofr connection", e);
			return false;
		}
	}
	
	/**
	 * Reports completion to the activity when no API is configured.
	 */
    public void upload(Context context, String remote, File local) {

		// The completion callback fires only when no client exists, and always with true.
		if (api == null) {
			activity.afterKoofrFinished(true);
		}

    }
	
	/**
	 * Save last backup date/time in shared preferences
	 * @param app ApplicationMy instance to access application context
	 */
	public static void saveLastBackupDateTime(ApplicationMy app) {
		Context context = app.getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(KOOFR_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Uses the device's default time zone; getLastBackupDateTime parses with the identical
		// pattern, so the two patterns must change together.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentDateTime = dateFormat.format(new Date());
		editor.putString(KOOFR_LAST_BACKUP_KEY, currentDateTime);
		editor.apply();
	}
	
	/**
	 * Get last backup date/time from shared preferences
	 * @param app ApplicationMy instance to access application context
	 * @return Date object of last backup, or null if never backed up
	 */
	public static Date getLastBackupDateTime(ApplicationMy app) {
		Context context = app.getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(KOOFR_PREFS_NAME, Context.MODE_PRIVATE);
		String dateTimeString = prefs.getString(KOOFR_LAST_BACKUP_KEY, null);
		if (dateTimeString != null) {
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// A stored string that no longer matches the pattern is logged and reported as
				// null, the same result as never having backed up.
				return dateFormat.parse(dateTimeString);
			} catch (Exception e) {
				Log.e(TAG, "Error parsing date", e);
				return null;
			}
		}
		return null;
	}
}
