package com.alnedor.cebelcamobi.utils;

import com.dropbox.core.DbxRequestConfig;

/**
 * The Dropbox request configuration shared by the sign-in and the client, with the client
 * identifier and locale that MyDropboxClient uses.
 */
public class DbxRequestConfigFactory {

    public static DbxRequestConfig getRequestConfig() {
        return new DbxRequestConfig("dropbox/cebelcamobi", "en_US");
    }
}
