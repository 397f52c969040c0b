/*
 * Builds and holds the Google Drive service client. createCredential makes an OAuth2 credential
 * for one account, init wraps it in a Drive service that uses NetHttpTransport and Gson parsing,
 * and getClient returns that service. The calls must run in that order, because getClient throws
 * until init has stored a service; each init replaces the previous service.
 */
package com.alnedor.cebelcamobi.utils;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.util.Collections;

/**
 * Factory class for creating Google Drive API clients
 */
public class GoogleDriveClientFactory {

    private static final String APPLICATION_NAME = "CebelcaMOBI";
    /**
     * This is the only scope requested, so the credential grants no Drive access beyond it.
     */
    private static final String DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.file";
    
    private static Drive sDriveService;

    /**
     * Initialize the Drive service client
     */

    public static void init(GoogleAccountCredential credential) {
        sDriveService = new Drive.Builder(
                new NetHttpTransport(),
                GsonFactory.getDefaultInstance(),
                credential
        )
                .setApplicationName(APPLICATION_NAME)
                .build();
    }

    /**
     * Get the initialized Drive service client
     */
    public static Drive getClient() {
        if (sDriveService == null) {
            throw new IllegalStateException("Google Drive client not initialized.");
        }
        return sDriveService;
    }

    /**
     * Create a GoogleAccountCredential for Google Drive
     */
    public static GoogleAccountCredential createCredential(Context context, String accountName) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, 
                Collections.singleton(DRIVE_SCOPE)
        );
        // The account name selects which account tokens are requested for; the name is not checked
        // here.
        credential.setSelectedAccountName(accountName);
        return credential;
    }
}
