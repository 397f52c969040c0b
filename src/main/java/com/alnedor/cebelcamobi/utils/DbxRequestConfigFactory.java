package com.alnedor.cebelcamobi.utils;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;

/**
 * The Dropbox request configuration shared by the sign-in and the client, with the client
 * identifier and locale that MyDropboxClient uses.
 */
public class DbxRequestConfigFactory {

    /**
     * Setting: the HTTP requestor the SDK sends through; null is the SDK's own, which talks to
     * Dropbox. The tests and the launcher set it to reach the stand-in of stubs/.
     */
    public static HttpRequestor requestor = null;

    public static DbxRequestConfig getRequestConfig() {
        return new DbxRequestConfig("dropbox/cebelcamobi", "en_US",
                requestor != null ? requestor : StandardHttpRequestor.INSTANCE);
    }
}
