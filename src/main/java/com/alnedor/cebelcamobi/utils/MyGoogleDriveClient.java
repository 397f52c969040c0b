/*
 * Connects the app to Google Drive through Google Sign-In and starts file uploads to it. The
 * chosen account's email is kept in the same "AppPref" preferences file the Dropbox client uses,
 * under separate keys, and the presence of that email alone is what isConnected calls connected.
 * signIn tries three routes in order: an account that is already signed in, then a picker dialog
 * over the device's Google accounts, and finally the standard sign-in intent, whose result the
 * activity passes to handleSignInResult. Every route builds a GoogleAccountCredential limited to
 * the DRIVE_FILE scope and hands it to GoogleDriveClientFactory, from which upload and upload2
 * take the Drive service for GoogleDriveUploadTask.
 */
package com.alnedor.cebelcamobi.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.activities.ActivityWithGoogleDriveClient;

import java.io.File;
import java.util.Collections;
import java.util.Date;

public class MyGoogleDriveClient {

    /**
     * Log tag used for every message in this class.
     */
    private static final String TAG = "MyGoogleDriveClient";
    /**
     * Same file name as the Dropbox client's preferences, so both providers share one file and
     * rely on distinct keys.
     */
    private static final String PREF_NAME = "AppPref";
    private static final String ACCOUNT_KEY = "google-drive-account";
    /**
     * Separate from the Dropbox last-backup key, so each provider keeps its own last backup time.
     */
    private static final String LAST_BACKUP_KEY = "last-backup-google-drive";
    /**
     * Request code for the standard sign-in intent; because it is private, the activity receiving
     * the result cannot refer to it by name.
     */
    private static final int REQUEST_SIGN_IN = 1000;

    /**
     * Target of onTaskComplete; it may be null, in which case completions are dropped.
     */
    private ActivityWithGoogleDriveClient activity;

    /**
     * Check if user is connected to Google Drive
     */
    public static boolean isConnected(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String account = prefs.getString(ACCOUNT_KEY, null);
        // Only the stored email is checked, so the account may have been removed from the device
        // or the factory may be uninitialized; upload2 detects the first case separately.
        return account != null;
    }

    /**
     * Get stored Google account email
     */
    public static String getStoredAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns null when no account was ever stored, or after forgetAccount.
        return prefs.getString(ACCOUNT_KEY, null);
    }

    /**
     * Store Google account email
     */
    public static void storeAccount(Context context, String email) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but later reads through SharedPreferences in this
        // process already see the new value.
        prefs.edit().putString(ACCOUNT_KEY, email).apply();
    }

    /**
     * Clear stored account
     */
    public static void forgetAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Only the email is removed; the Drive client factory and any Google Sign-In session are
        // left as they are.
        prefs.edit().remove(ACCOUNT_KEY).apply();
    }

    /**
     * Start Google Sign-In process
     * @param activity The calling activity
     */
    public static void signIn(Activity activity) {
        // Check if Google Play Services is available
        if (!GooglePlayServicesHelper.isGooglePlayServicesAvailable(activity)) {
            Log.w(TAG, "Google Play Services not available - Google Drive sign-in disabled");
            Toast.makeText(activity,
                "Google Drive ni na voljo na tej napravi (zahteva Google Play Services)",
                Toast.LENGTH_LONG).show();
            // Returns before any sign-in state or stored account is changed.
            return;
        }
        
        // The outer catch covers the reuse path and the fallback intent; clicks in the picker run
        // later and are handled inside directSignIn.
        try {
            Log.d(TAG, "Starting Google Sign-In process");
            
            // Reuse an already signed-in account if there is one
            GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(activity);
            // getLastSignedInAccount reads the cached sign-in without user interaction, so a
            // returning user is connected at once.
            if (lastSignedInAccount != null) {
                Log.d(TAG, "Found existing signed-in account: " + lastSignedInAccount.getEmail());
                // Already signed in, store account and initialize
                storeAccount(activity, lastSignedInAccount.getEmail());
                
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                        activity, Collections.singleton(DriveScopes.DRIVE_FILE));
                // The credential is bound to the Account object from the sign-in, while only its
                // email is stored.
                credential.setSelectedAccount(lastSignedInAccount.getAccount());
                
                // Initialized before the activity callback, so the client already exists when the
                // activity is notified.
                GoogleDriveClientFactory.init(credential);
                
                // Notify success
                if (activity instanceof ActivityWithGoogleDriveClient) {
                    ((ActivityWithGoogleDriveClient) activity).afterGoogleDriveFinished(false);
                }
            } else {
                // directSignIn only shows a dialog and returns; it throws when the device has no
                // Google account, and that sends control to the standard flow below.
                try {
                    // Otherwise let the user pick one of the device accounts
                    directSignIn(activity);
                } catch (Exception e) {
                    Log.e(TAG, "Direct sign-in failed, falling back to standard flow", e);
                    
                    // If direct approach also fails, use Google's standard flow
                    GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                            .build();
    
                    // Requests the email so that handleSignInResult can store it, and the
                    // DRIVE_FILE scope that the Drive credential is built with.
                    GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions);
                    
                    Intent signInIntent = client.getSignInIntent();
                    // The outcome arrives later in the activity's onActivityResult with request
                    // code 1000, not here.
                    activity.startActivityForResult(signInIntent, REQUEST_SIGN_IN);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error starting Google Sign-In", e);
            Toast.makeText(activity, "Napaka pri zagonu Google prijave: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Launch direct sign-in by account picker
     */
    private static void directSignIn(final Activity activity) {
        // An AlertDialog needs an Activity context to show its window.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Izberite Google račun");
        
        // Get list of Google accounts on the device
        final android.accounts.AccountManager accountManager = android.accounts.AccountManager.get(activity);
        // "com.google" is the AccountManager account type for Google accounts.
        final android.accounts.Account[] accounts = accountManager.getAccountsByType("com.google");
        
        if (accounts.length == 0) {
            Toast.makeText(activity, "Na napravi ni najden noben Google račun", Toast.LENGTH_LONG).show();
            // The toast informs the user, and the exception makes signIn fall back to the standard
            // sign-in intent.
            throw new IllegalStateException("No Google accounts found");
        }
        
        // Create array of account names
        String[] accountNames = new String[accounts.length];
        // Names are copied in the same order, so the index which in the click handler maps
        // straight back into accounts.
        for (int i = 0; i < accounts.length; i++) {
            accountNames[i] = accounts[i].name;
        }
        
        // Runs after signIn has returned, so its failures cannot reach the catch in signIn and are
        // handled within this handler.
        builder.setItems(accountNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User selected an account
                android.accounts.Account selectedAccount = accounts[which];
                
                // Save the account
                storeAccount(activity, selectedAccount.name);
                
                // Initialize Drive client with this account
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    activity, Collections.singleton(DriveScopes.DRIVE_FILE));
                // Binds the credential to the picked device account, whose name is the email
                // stored just above.
                credential.setSelectedAccount(selectedAccount);
                
                try {
                    // On success the factory holds a client for the picked account, and the
                    // activity is notified before the confirmation toast.
                    GoogleDriveClientFactory.init(credential);
                    
                    // Notify success
                    if (activity instanceof ActivityWithGoogleDriveClient) {
                        ((ActivityWithGoogleDriveClient) activity).afterGoogleDriveFinished(false);
                    }
                    
                    Toast.makeText(activity, "Povezovanje z Google Drive uspelo!", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e(TAG, "Error initializing Drive client", e);
                    Toast.makeText(activity, "Napaka pri inicializaciji: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    // Removing the stored email keeps isConnected false when the client could not
                    // be set up.
                    forgetAccount(activity);
                }
            }
        });
        
        builder.setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling stores nothing and notifies no one, so the activity gets no callback.
                dialog.dismiss();
            }
        });
        
        builder.show();
    }

    /**
     * Handle sign-in result from intent
     * @param context Application context
     * @param data The intent data from onActivityResult
     * @return True if sign-in was successful
     */
    public static boolean handleSignInResult(Context context, Intent data) {
        // The outer catch is a second net around the inner one; both show the exception message
        // and fall through to return false.
        try {
            Log.d(TAG, "Handling sign-in result...");
            
            if (data == null) {
                Log.e(TAG, "Sign-in intent data is null");
                // With nothing to parse, the call fails without touching stored state.
                return false;
            }
            
            try {
                // The Task returned for an onActivityResult intent is already complete, so
                // isSuccessful and getResult can be read at once without a listener.
                Task<GoogleSignInAccount> signInTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                
                if (signInTask.isSuccessful()) {
                    GoogleSignInAccount account = signInTask.getResult();
                    if (account != null) {
                        Log.d(TAG, "Sign-in successful for account: " + account.getEmail());
                        Log.d(TAG, "Account ID: " + account.getId());
                        Log.d(TAG, "Display Name: " + account.getDisplayName());
                        
                        storeAccount(context, account.getEmail());
                        
                        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                                context, Collections.singleton(DriveScopes.DRIVE_FILE));
                        // As in signIn, the credential uses the Account object while the email is
                        // what gets stored.
                        credential.setSelectedAccount(account.getAccount());
                        
                        // Same initialization as the other routes, so once true is returned,
                        // upload can fetch the client.
                        GoogleDriveClientFactory.init(credential);
                        Log.d(TAG, "Drive client initialized successfully");
                        
                        return true;
                    } else {
                        // A successful task without an account falls through to return false.
                        Log.e(TAG, "Sign-in account is null");
                    }
                } else {
                    // Get the exception and log it
                    Exception e = signInTask.getException();
                    Log.e(TAG, "Sign-in task failed", e);
                    
                    // When no exception is attached, the failure is only logged and no toast
                    // appears.
                    if (e != null) {
                        String errorMsg = e.getMessage();
                        Toast.makeText(context, "Napaka pri prijavi: " + errorMsg, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error extracting account from sign-in result", e);
                Toast.makeText(context, "Napaka: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle sign-in result", e);
            Toast.makeText(context, "Napaka: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Every path that does not reach the success return ends here with false.
        return false;
    }

    /**
     * Sign out from Google account
     */
    public static void signOut(Activity activity, OnSuccessListener<Void> successListener) {
        // A client with default options is enough to end the current Google Sign-In session.
        GoogleSignInClient client = GoogleSignIn.getClient(activity,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build());
                
        // Sign-out runs asynchronously: the caller's successListener fires on success and failures
        // become a toast, while the stored email is cleared immediately without waiting, so
        // isConnected turns false even if sign-out fails.
        client.signOut().addOnSuccessListener(successListener)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "Failed to sign out", e);
                        Toast.makeText(activity, "Napaka pri odjavi: " + e.getMessage(), 
                                Toast.LENGTH_LONG).show();
                    }
                });
                
        // Clear stored account
        forgetAccount(activity);
    }

    /**
     * Upload a file to Google Drive
     */
    public static void upload(Context context, String remoteFilePath, File localFile) {
        // Relies on GoogleDriveClientFactory having been initialized earlier in this process, for
        // example by signIn or upload2; the stored email alone does not recreate the client.
        if (isConnected(context)) {
            try {
                com.google.api.services.drive.Drive driveService = GoogleDriveClientFactory.getClient();
                // Only the context is passed to the task, so no activity is notified of the
                // result.
                new GoogleDriveUploadTask(driveService, localFile, remoteFilePath, context).execute();
            } catch (IllegalStateException e) {
                // An IllegalStateException from fetching the client or starting the task becomes a
                // toast; other exceptions reach the caller.
                Toast.makeText(context, "Napaka pri povezavi z Google Drive: " + e.getMessage(), 
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, "Poveži z Google Drive na prvi strani spodaj.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Upload with status message to activity
     */
    public void upload2(Context context, String remoteFilePath, File localFile) {
        // Unlike upload, this rebuilds the credential from the stored email on every call, so it
        // works after a process restart as long as the account is still on the device.
        if (isConnected(context)) {
            try {
                // Check if we have a stored account
                String storedAccount = getStoredAccount(context);
                // Guards against the email being gone when it is read again here.
                if (storedAccount == null) {
                    Toast.makeText(context, "Google Drive račun ni izbran. Poskusite ponovno povezati Google Drive.", 
                            Toast.LENGTH_LONG).show();
                    return;
                }
                
                // Find the account in the system
                android.accounts.AccountManager accountManager = android.accounts.AccountManager.get(context);
                android.accounts.Account[] accounts = accountManager.getAccountsByType("com.google");
                android.accounts.Account matchingAccount = null;
                
                // Matches by exact, case-sensitive email string, and the first match wins.
                for (android.accounts.Account account : accounts) {
                    if (account.name.equals(storedAccount)) {
                        matchingAccount = account;
                        break;
                    }
                }
                
                if (matchingAccount == null) {
                    Toast.makeText(context, "Izbrani Google račun ni več na voljo. Poskusite ponovno povezati Google Drive.", 
                            Toast.LENGTH_LONG).show();
                    // A stored email with no device account behind it is dropped, so isConnected
                    // reports false from now on.
                    forgetAccount(context); // Clear invalid account
                    return;
                }
                
                // Initialize the credential with the matching account
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                        context, Collections.singleton(DriveScopes.DRIVE_FILE));
                credential.setSelectedAccount(matchingAccount);
                
                // Re-initializing on each call replaces whatever client the factory held with one
                // for this account.
                GoogleDriveClientFactory.init(credential);
                
                Drive driveService = GoogleDriveClientFactory.getClient();
                // This instance goes to the task together with the context, unlike in upload.
                new GoogleDriveUploadTask(driveService, localFile, remoteFilePath, context, this).execute();
            } catch (IllegalStateException e) {
                String errorMessage = e.getMessage() != null ? e.getMessage() : "Google Drive ni inicializiran";
                Toast.makeText(context, "Napaka pri povezavi z Google Drive: " + errorMessage, 
                        Toast.LENGTH_LONG).show();
            } catch (java.lang.Exception e) {
                // Any other exception gets the same treatment, with a generic fallback text.
                String errorMessage = e.getMessage() != null ? e.getMessage() : "Neznana napaka";
                Toast.makeText(context, "Nepričakovana napaka: " + errorMessage, 
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, "Poveži z Google Drive na prvi strani spodaj.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Save the last backup date and time
     */
    public static void saveLastBackupDateTime(ApplicationMy app) {
        Date currentTime = new Date(System.currentTimeMillis());
        SharedPreferences.Editor prefs = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        // Stored as epoch milliseconds; apply returns before the write reaches disk.
        prefs.putLong(LAST_BACKUP_KEY, currentTime.getTime());
        prefs.apply();
    }

    /**
     * Get the last backup date and time
     */
    public static Date getLastBackupDateTime(ApplicationMy app) {
        long dateTimeMillis = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getLong(LAST_BACKUP_KEY, 0);
        // 0, the default for a missing key, means there has been no backup yet and becomes null.
        if (dateTimeMillis > 0) {
            return new Date(dateTimeMillis);
        } else return null;
    }

    /**
     * Constructor
     */
    public MyGoogleDriveClient(ActivityWithGoogleDriveClient activity) {
        this.activity = activity;
    }

    /**
     * Called when a task is complete
     */
    public void onTaskComplete(String filePath, boolean success) {
        if (activity != null) {
            // Only success is forwarded; filePath is not passed on, and a null activity drops the
            // call.
            activity.afterGoogleDriveFinished(success);
        }
    }
    
    /**
     * Show a helpful dialog explaining the unregistered on API console error
     */
    public static void showUnregisteredOnApiConsoleDialog(Context context) {
        // Needs an Activity context like any AlertDialog; the single OK button only dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Google Drive API Error");
        
        builder.setMessage("The app is not properly registered with Google API Console. "
                + "This is likely because the Google Drive API has not been enabled for this app. "
                + "Please contact the app developer to resolve this issue.");
                
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        builder.show();
    }
}
