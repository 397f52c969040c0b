/*
 * Uploads one local file to Google Drive as a new file with the given name, off the main thread.
 * doInBackground returns null on success or an error string, where a leading *Auth Error marks
 * authentication problems. onPostExecute turns that result into a toast, the unregistered-app
 * dialog, or a call to the optional MyGoogleDriveClient with authFailed true or false.
 */
package com.alnedor.cebelcamobi.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.alnedor.cebelcamobi.ApplicationMy;

import java.io.File;
import java.io.IOException;

/**
 * Async task for uploading files to Google Drive
 */
public class GoogleDriveUploadTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "GoogleDriveUploadTask";
    
    private Drive driveService;
    private File localFile;
    private String fileName;
    private Context context;
    private ApplicationMy myApp;
    private MyGoogleDriveClient client;

    public GoogleDriveUploadTask(Drive driveService, File localFile, String fileName, Context context) {
        this.fileName = fileName;
        this.driveService = driveService;
        this.localFile = localFile;
        this.context = context;
    }
    
    public GoogleDriveUploadTask(Drive driveService, File localFile, String fileName, Context context, MyGoogleDriveClient cl) {
        this.fileName = fileName;
        this.driveService = driveService;
        this.localFile = localFile;
        this.context = context;
        this.client = cl;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // Create file metadata
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName(fileName);

            // Determine MIME type based on file extension
            String mimeType = "application/octet-stream";
            if (fileName.endsWith(".mkv")) {
                mimeType = "video/x-matroska"; // Standard MIME type for MKV
            }
            
            // Create file content
            FileContent mediaContent = new FileContent(mimeType, localFile);

            // Upload file
            com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata, mediaContent)
                    .setFields("id, name")
                    .execute();

            Log.d(TAG, "File ID: " + file.getId());
            return null; // null means success
        } catch (IOException e) {
            Log.e(TAG, "Error uploading file to Google Drive", e);
            String errorMsg = e.getMessage();
            
            // Check for authentication errors specifically
            if (e instanceof GoogleAuthIOException) {
                GoogleAuthIOException authEx = (GoogleAuthIOException) e;
                Throwable cause = authEx.getCause();
                
                // Check for UnregisteredOnApiConsole error
                if (cause != null && cause.getMessage() != null && 
                    cause.getMessage().contains("UnregisteredOnApiConsole")) {
                    return "*Auth Error: UnregisteredOnApiConsole - The app needs to be registered in Google API Console";
                }
            }
            
            // Check for other authentication errors
            if (errorMsg != null && (errorMsg.contains("401") || errorMsg.contains("authentication"))) {
                return "*Auth Error: " + errorMsg;
            }
            
            // A null message becomes Unknown error, so a failure never returns null and cannot be
            // mistaken for success.
            return "Error: " + (errorMsg != null ? errorMsg : "Unknown error");
        }
        catch (Exception e) {
            Log.e(TAG, "Unexpected error", e);
            String errorMsg = e.getMessage();
            return "Error: " + (errorMsg != null ? errorMsg : "Unknown error");
        }
    }

    @Override
    protected void onPostExecute(String o) {
        super.onPostExecute(o);

        if (o == null) {
            // Success
            Toast.makeText(context, "Datoteka " + fileName + " naložena na Google Drive!", Toast.LENGTH_SHORT).show();
            if (client != null) {
                client.onTaskComplete(fileName, false);
            }
        } else if (o.contains("*Auth Error")) {
            // Authentication error - trigger full auth flow
            if (o.contains("UnregisteredOnApiConsole")) {
                MyGoogleDriveClient.showUnregisteredOnApiConsoleDialog(context);
            }
            if (client != null) {
                client.onTaskComplete(fileName, true);
            }
        } else {
            // Other error
            Toast.makeText(context, o != null ? o : "Unknown error", Toast.LENGTH_LONG).show();
        }
    }
}
