/*
 * Fetches a fixed URL over HTTP and gathers the response body into the public result field. It
 * also checks whether the device has a connected network and builds SHA-1 hex digests.
 * makeSampleRequest opens the connection and passes its stream to readStream, which appends each
 * line to result. result is never reset, so a second request adds to the text of the first.
 * genTautCode joins two strings with a space and hashes them through getSha1Hex.
 */
package com.alnedor.cebelcamobi.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class StRpc {

    /**
     * Used only by isNetworkAvailable to reach the connectivity system service.
     */
    Context mContext;
    /**
     * Starts as null. readStream turns it into the response lines joined together, with the line
     * breaks dropped.
     */
    public String result;

    public StRpc(Context appContext) {
        mContext = appContext;
    }

    /**
     * do request with httpurlconnection
     * @throws IOException
     */
    public void makeSampleRequest() throws IOException {
        URL url = new URL("http://api.example/");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // Disconnecting in finally releases the connection even when reading throws, and the
        // IOException still reaches the caller.
        try {
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            readStream(in);
        }
        finally {
            urlConnection.disconnect();
        }
    }


    private void readStream(InputStream in) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
                // The null check makes the first line start from an empty string instead of the
                // text "null".
                result = (result == null ? "" : result)+line;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            // Rethrown after logging so the caller of makeSampleRequest sees the failure; the
            // reader is still closed in finally.
            throw e;
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * See if network is available
     *
     * @return if network is accessible
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, hence the null check
        // before isConnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String getSha1Hex(String clearString)
    {
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(clearString.getBytes("UTF-8"));
            byte[] bytes = messageDigest.digest();
            StringBuilder buffer = new StringBuilder();
            for (byte b : bytes)
            {
                // Adding 256 forces a three-digit hex number from 100 to 1ff, so dropping the
                // first digit leaves exactly two. Byte 0x0a gives 266, which is "10a", then "0a".
                // The 20-byte digest becomes 40 lowercase hex characters.
                int n = (b & 0xff) + 256;
                buffer.append(Integer.toString(n, 16).substring(1));
            }
            String str = buffer.toString();
            return str;
        }
        catch (Exception ignored)
        {
            ignored.printStackTrace();
            // Any failure, including a null argument, yields null instead of an exception.
            return null;
        }
    }

    public static String genTautCode(String solo, String challenge) {
        // For "a" and "b" the hashed text is "a b".
        return getSha1Hex(solo + " " + challenge);
    }

}
