/*
 * Stand-in for the Koofr Java client's HttpBasicAuthenticator (net.koofr.api), which no registry
 * here serves. It makes the HTTP basic Authorization header of a user name and password.
 */
package net.koofr.api.auth.basic;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class HttpBasicAuthenticator {

    private final String username;
    private final String password;

    public HttpBasicAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getAuthorizationHeader() {
        String pair = username + ":" + password;
        return "Basic " + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
