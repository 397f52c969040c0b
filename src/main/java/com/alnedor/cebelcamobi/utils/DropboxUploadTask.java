/*
 * Uploads one local file to the root of the connected Dropbox as an AsyncTask. doInBackground
 * sends the file and returns null on success or an error string, and the main-thread callbacks
 * turn that result into feedback. When a completion callback is attached with withCompletion, the
 * result goes only to that callback, at most once. Otherwise the task deletes a temporary backup
 * file, shows a toast, and reports success or an authentication failure to the optional
 * MyDropboxClient.
 */
package com.alnedor.cebelcamobi.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.alnedor.cebelcamobi.ApplicationMy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DropboxUploadTask extends AsyncTask {

    private ApplicationMy myApp;
    private DbxClientV2 dbxClient;
    private File file;
    private String fileName;
    private Context context;
    private MyDropboxClient.UploadCompletion completion;

    private MyDropboxClient client;

    /**
     * Returns this so the call can be chained before execute; the callback must be set before the
     * task finishes to receive the result.
     */
    public DropboxUploadTask withCompletion(MyDropboxClient.UploadCompletion  completion) {
        this.completion = completion;
        return this;
    }

    public DropboxUploadTask(DbxClientV2  dbxClient, File file, String fileName, Context context) {

        this.fileName = fileName;
        this.dbxClient = dbxClient;
        this.file = file;
        this.context = context;
    }

    public DropboxUploadTask(DbxClientV2  dbxClient, File file, String fileName, Context context, MyDropboxClient cl) {

        this.fileName = fileName;
        this.dbxClient = dbxClient;
        this.file = file;
        this.context = context;
        this.client = cl;
    }

    @Override
    protected String doInBackground(Object... params) {

        // Upload to Dropbox
        try (InputStream inputStream = new FileInputStream(file)) {
            // ADD mode with autorename does not overwrite: if the path already exists, Dropbox
            // stores the upload under a changed name.
            dbxClient.files().uploadBuilder("/" + fileName)
                    .withMode(WriteMode.ADD)
                    .withAutorename(true)
                    .uploadAndFinish(inputStream);
            Log.d("Upload Status", "Success");
            return null; // null means success
        } catch (DbxException ex) {
            // Check if it's an authentication error (401)
            if (ex.getMessage() != null && ex.getMessage().contains("expired_access_token")) {
                ex.printStackTrace();
                return "*Dbx Token expired(401): " + ex.getMessage();
            }
            ex.printStackTrace();
            return "Dbx Napaka: " + ex.getMessage();
        }
        catch (IOException e) {
            e.printStackTrace();
            return "IO Napaka: " + e.getMessage();
        }
        catch (Exception e) {
            e.printStackTrace();
            return "Napaka: " + e.getMessage();
        }
    }

    @Override
    protected void onCancelled(Object o) {
        // If cancelled, treat it as failure
        if (completion != null) {
            // Clearing the field before invoking it makes the callback fire at most once, even if
            // both the cancel path and the post-execute path run.
            MyDropboxClient.UploadCompletion cb = completion;
            completion = null;
            cb.finished(false);
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        // If the caller registered an UploadCompletion callback, report the result to it only.
        if (completion != null) {
            MyDropboxClient.UploadCompletion cb = completion;
            completion = null;
            // Any non-null result is an error message, so only a null result counts as success.
            boolean success = (o == null);
            cb.finished(success);
            return;
        }

        // Clean up temporary backup files
        if (file.getName().startsWith("cebelca_db_backup")) {
            if (!file.delete()) {
                Log.w("DropboxUploadTask", "Could not delete temporary backup: " + file);
            }
        }

        if (o == null) {
            String successMessage = "✓ Varnostna kopija uspešno naložena na Dropbox!\nDatoteka: " + fileName;
            Toast.makeText(context, successMessage, Toast.LENGTH_LONG).show();
            Log.d("DropboxUploadTask", "Upload successful: " + fileName);
            if (client != null) {
                client.onTaskComplete(fileName, false);
            }
        } else {
            String error = (String) o;
            Log.e("DropboxUploadTask", "Upload failed: " + error);

            // Check if it's an authentication error
            if (error.contains("401") || error.contains("expired_access_token")) {
                Toast.makeText(context, "Dropbox dostop je potekel. Poskusite ponovno.", Toast.LENGTH_LONG).show();
                // Notify the activity that authentication failed
                if (client != null) {
                    client.onTaskComplete(fileName, true);
                }
            } else {
                String errorMessage = "✗ Napaka pri nalaganju: " + error;
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
