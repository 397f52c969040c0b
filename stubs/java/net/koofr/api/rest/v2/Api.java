/*
 * Stand-in for the Koofr Java client's v2 Api (net.koofr.api), which no registry here serves. It
 * offers the one call the app makes: the signed-in user (self).
 */
package net.koofr.api.rest.v2;

import net.koofr.api.auth.basic.HttpBasicAuthenticator;
import net.koofr.api.http.impl.basic.BasicClient;
import net.koofr.api.rest.v2.data.Self;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class Api {

    private final String baseUrl;
    private final HttpBasicAuthenticator authenticator;
    private final BasicClient client;

    public Api(String baseUrl, HttpBasicAuthenticator authenticator, BasicClient client) {
        this.baseUrl = baseUrl;
        this.authenticator = authenticator;
        this.client = client;
    }

    public SelfResource self() {
        return new SelfResource();
    }

    /** The signed-in user's resource, GET {baseUrl}/user. */
    public class SelfResource {

        public Self get() throws IOException, JSONException {
            String body = client.get(baseUrl + "/user", authenticator.getAuthorizationHeader());
            JSONObject json = new JSONObject(body);
            Self self = new Self();
            self.id = json.optString("id", null);
            self.firstName = json.optString("firstName", null);
            self.lastName = json.optString("lastName", null);
            self.email = json.optString("email", null);
            return self;
        }
    }
}
