/*
 * Keeps Dropbox sign-in state and the last backup time in the "AppPref" shared preferences, and
 * starts uploads with that state. assureAndStoreCredential is the gate that every upload path goes
 * through. It takes a credential freshly returned by the Dropbox Auth flow, or else the one stored
 * earlier, and initializes DbxClientFactory with it. The client is then fetched from the factory
 * and handed to DropboxUploadTask. Static methods serve callers that need no feedback, while an
 * instance wraps an ActivityWithDropboxClient so that a finished task can be reported back through
 * onTaskComplete.
 */
package com.alnedor.cebelcamobi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.activities.ActivityWithDropboxClient;

import java.io.File;
import java.util.Date;

public class MyDropboxClient {

    // create a bag or box file to store some data
    private static final String bag = "AppPref";
    /**
     * Key for a bare OAuth2 access token, written by tryToStoreAccessToken and read by
     * getAccessToken; none of the upload paths read it.
     */
    private static final String token = "dbx-access-token";
    private static final String last_backup_token = "last-backup-token";
    /**
     * Key for the credential serialized with DbxCredential.toString and parsed back with
     * DbxCredential.Reader.
     */
    private static final String t_credential = "dbx-credential";

    /**
     * May be null, in which case onTaskComplete does nothing.
     */
    private ActivityWithDropboxClient activity;



    public static DbxClientV2 getClient(String token) {
        // Builds a standalone client from a raw token without touching DbxClientFactory; a null
        // token gives null instead of a client.
        DbxRequestConfig config = new DbxRequestConfig("dropbox/cebelcamobi", "en_US");
        DbxClientV2 dropboxClient = null;
        if (token != null) {
            dropboxClient = new DbxClientV2(config, token);
        }
        return dropboxClient;
    }

    public static boolean isCredentialSaved(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(bag, 0);
        String credentialSerialized = prefs.getString(t_credential, null);
        // Only checks that a serialized credential is present; a corrupted value still counts
        // until assureAndStoreCredential fails to parse it and removes it.
        return credentialSerialized!= null;
    }

    public static String getAccessToken(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(bag, 0);
        String accessToken = prefs.getString(token, null);
        if (accessToken == null) {
            Log.d("AccessToken Status", "No token found");
            return null;
        } else {
            Log.d("AccessToken Status", "Token exists");
            return accessToken;
        }
    }

    public static void tryToStoreAccessToken(Context context) {
        // A null result writes nothing, so an earlier stored token stays in place.
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            SecureLog.sensitive("cebelcamobi", "Dropbox token", accessToken);
            // Mode 0, used elsewhere in this class, equals MODE_PRIVATE, so both calls open the
            // same file.
            final SharedPreferences prefs = context.getSharedPreferences(bag, Context.MODE_PRIVATE);
            prefs.edit().putString(token, accessToken).apply();
        }
    }

    public static boolean assureAndStoreCredential(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(bag, 0);
        String credentialSerialized = prefs.getString(t_credential, null);
        DbxCredential storedCredential = null;

        // Check if there's a new credential from authentication
        DbxCredential curCredential = Auth.getDbxCredential();
        // A credential just returned by Auth wins over the stored one and overwrites it, so
        // signing in again replaces the old account.
        if (curCredential != null) {
            prefs.edit().putString(t_credential, curCredential.toString()).apply();
            DbxClientFactory.init(curCredential);
            return true;
        } else if (credentialSerialized != null) {
            // try to read the stored credential
            try {
                // The value written by toString above reads back into a credential; nothing is
                // written to the preferences on this path.
                storedCredential = DbxCredential.Reader.readFully(credentialSerialized);
                DbxClientFactory.init(storedCredential);
                return true;
            } catch (JsonReadException e) {
                // The stored credential is corrupted - clear it
                android.util.Log.e("MyDropboxClient",
                    "Stored Dropbox credential is corrupted, clearing it", e);
                // Removing the key makes isCredentialSaved false, and resetting the factory leaves
                // no client from an earlier credential.
                prefs.edit().remove(t_credential).apply();
                DbxClientFactory.reset();
                return false;
            }
        }  else {
            // With neither a fresh nor a stored credential, the factory is left as it was, and
            // callers show the connect message or report failure.
            return false;
        }
    }

    public static void forgetCredential(Context context) {
        // Clear both the credential and the legacy token
        final SharedPreferences prefs = context.getSharedPreferences(bag, 0);
        // One editor removes both keys in a single apply, so the credential and the token
        // disappear together.
        prefs.edit().remove(t_credential).remove(token).apply();
        AuthActivity.result = null; // else the next assureAndStoreCredential stores the sign-in's credential again
        DbxClientFactory.reset();
    }

    /**
     * Every failure before the upload task starts is reported with false; what the task itself
     * reports is up to DropboxUploadTask.
     */
    public interface UploadCompletion {
        public void finished(boolean success);
    }

    public static void uploadWithCompletion(Context context, String localFileName, File file ,
                                            UploadCompletion completion) {
        // Posting to the main looper runs the body later on the UI thread, whatever thread the
        // caller is on, so the method returns before any result and the completion is invoked from
        // that thread.
        new Handler(Looper.getMainLooper()).post(() -> {

            DbxClientV2 dropboxClient = null; 
            try {

                boolean authorized = MyDropboxClient.assureAndStoreCredential(context);
                if (authorized) {
                    dropboxClient = DbxClientFactory.getClient();
                }
            } catch (RuntimeException e) {

            }
            // A RuntimeException while loading the credential leaves dropboxClient null, so it
            // ends in finished(false) just like an unauthorized state.
            if (dropboxClient != null) {
                try {
                    new DropboxUploadTask(dropboxClient, file, localFileName, context).withCompletion(completion).execute();
                } catch (RuntimeException e) {
                    // If the task cannot be built or started, the caller still gets a failure
                    // callback from here.
                    completion.finished(false);
                }
            } else {
                completion.finished(false);
            }
        });
    }


    public static void upload(Context context, String remoteName, File file) {
        // No activity receives the result here because no instance is involved.
        do_upload(context, remoteName, file);
    }

    public void upload2(Context context, String remoteName, File file) {

        boolean authorized = MyDropboxClient.assureAndStoreCredential(context);
        if (authorized) {
            DbxClientV2 dropboxClient = DbxClientFactory.getClient();
            if (dropboxClient != null) {
                // Unlike do_upload, this instance is handed to the task along with the context.
                new DropboxUploadTask(dropboxClient, file, remoteName, context, this).execute();
            } else {
                Toast.makeText(context, "Prišlo je do napake pri povezavi z Dropbox-om.", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, "Poveži z Dropbox na prvi strani spodaj.", Toast.LENGTH_LONG).show();
        }
    }

    private static void do_upload(Context context, String remoteName, File file) {
        boolean authorized = MyDropboxClient.assureAndStoreCredential(context);
        if (authorized) {
            DbxClientV2 dropboxClient = DbxClientFactory.getClient();
            if (dropboxClient != null) {
                // The first toast below covers an authorized state in which the factory gave no
                // client; the second covers the case of no credential at all.
                new DropboxUploadTask(dropboxClient, file, remoteName, context).execute();
            } else {
                Toast.makeText(context, "Prišlo je do napake pri povezavi z Dropbox-om.", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, "Poveži z Dropbox na prvi strani spodaj.", Toast.LENGTH_LONG).show();
        }
    }

    public static void saveLastBackupDateTime(ApplicationMy app) {
        Date currentTime = new Date(System.currentTimeMillis());
        final SharedPreferences.Editor prefs = app.getSharedPreferences(bag, 0).edit();
        // Stored as epoch milliseconds; commit writes synchronously, so the value is on disk when
        // the method returns.
        prefs.putLong(last_backup_token, currentTime.getTime());
        prefs.commit();
    }

    public static Date getLastBackupDateTime(ApplicationMy app) {
        long dateTimeMillis = app.getSharedPreferences(bag, 0).getLong(last_backup_token, 0);
        // The default 0 stands for never backed up and is mapped to null, so callers have to
        // handle a null date.
        if (dateTimeMillis > 0) {
            return new Date(dateTimeMillis);
        } else return null;
    }

    /**
     * Activity that handles Dropbox operations
     */
    public MyDropboxClient(ActivityWithDropboxClient activity) {
        this.activity=activity;
    }


    public void onTaskComplete(String downloaded, boolean result) {
        // Only result is forwarded to the activity.
        if (activity != null) {
            activity.afterDropboxFinished(result);
        }
    }

}
