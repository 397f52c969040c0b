/*
 * Holds one process-wide Dropbox client. init builds it from a credential and replaces any earlier
 * one, reset drops it, and getClient hands it out or throws IllegalStateException until init has
 * run.
 */
package com.alnedor.cebelcamobi.utils;

import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Singleton instance of {@link DbxClientV2}, which is what you use to make API
 * calls to the Dropbox servers.
 */
public class DbxClientFactory {

    /**
     * Null before the first init and after reset; it is set and cleared only under the class lock.
     */
    private static DbxClientV2 sDbxClient;

    /**
     * Initializes the client instance. This must be called before using
     * {@link #getClient()}.
     */
    public static synchronized void init(DbxCredential credential) {
        if (credential == null) throw new IllegalArgumentException("Dropbox credential must not be null.");
        sDbxClient = new DbxClientV2(DbxRequestConfigFactory.getRequestConfig(), credential);
    }

    /**
     * Reset the client instance.
     */
    public static synchronized void reset() {
        sDbxClient = null;
    }

    public static DbxClientV2 getClient() {
        if (sDbxClient == null) throw new IllegalStateException("Client not initialized.");
        return sDbxClient;
    }
}
