/*
 * Runs one call to an external JSON API off the main thread and applies the answer to the app's
 * current bill. A public execute_ method stores the calling activity and starts the task with a
 * command such as pull:itemstocurrbill, plus a URL, a token and an optional code. doInBackground
 * splits the command and posts through callExternalAPI. For pull commands it hands the bill and
 * tag updates to the main thread through onMainThread. Each branch ends in a string prefixed OK;
 * or ERR;, which onPostExecute turns into a toast before reporting success or failure to the
 * activity.
 */
package com.alnedor.cebelcamobi;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.alnedor.cebelcamobi.activities.ActivityWithAsyncTask;
import com.alnedor.cebelcamobi.datasources.DataSourceTag;
import com.alnedor.cebelcamobi.records.RecordItem;
import com.alnedor.cebelcamobi.records.RecordTag;
import com.alnedor.cebelcamobi.utils.CommandTaskFursCall;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskExternApiCall extends AsyncTask<String, Void, String> {

    private String result;
    /**
     * Set by each execute_ method before execute. onPostExecute calls afterTaskFinished on it, so
     * the task must be started through one of those methods.
     */
    ActivityWithAsyncTask activity;
    /**
     * Supplies the network check, the toast context, the bill that items are added to, and the
     * selected tag state.
     */
    ApplicationMy myApp;
    static String rootUrl = "";


    public TaskExternApiCall(ApplicationMy myApp) {
        this.myApp = myApp;
    }

    /**
     * Parameters reach doInBackground as the command, the API URL and the Bearer token. The return
     * value is always empty because the outcome arrives later in onPostExecute.
     */
    public String execute_pullItemsToCurrBill(ActivityWithAsyncTask activity, String url, String token) {
        this.activity = activity;
        execute("pull:itemstocurrbill", url, token);
        return "";
    }

    /**
     * The code is sent as the request body in the form reward=<code>.
     */
    public String execute_pullRewardToCurrBill(ActivityWithAsyncTask activity, String url, String token, String code) {
        this.activity = activity;
        execute("pull:rewardtocurrbill", url, token, code);
        return "";
    }

    /**
     * The fourth argument is sent unchanged as the request body, so it must already be the full
     * payload.
     */
    public String execute_postFinalizedBill(ActivityWithAsyncTask activity, String url, String token, String code) {
        this.activity = activity;

        execute("post:finalizedbill", url, token, code);
        return "";
    }

    @Override
    protected String doInBackground(String... params) {
        // Checked first so that no connection is tried while offline; the error still goes through
        // onPostExecute.
        if (!myApp.isNetworkAvailable()) {
            return "ERR;Ni internetne povezave";
        }

        // params[0] is the command kind and target joined by a colon. params[1] is the URL,
        // params[2] the token and params[3], where used, the body or reward code.
        String[] plst = params[0].split(":");
        if (plst[0].equals("pull")) {
            if (plst[1].equals("itemstocurrbill")) {

                try {
                    // The network call runs here on the worker thread; only the handling of the
                    // answer is moved to the main thread.
                    JSONObject json = callExternalAPI(params[1], params[2], true, "");
                    return onMainThread(() -> {

                    // Null means reading or parsing the answer failed. callExternalAPI swallows
                    // those errors.
                    if (json != null) {
                        // An order_count of zero or less means nothing is waiting, so the bill is
                        // left untouched.
                        if (json.getInt("order_count") > 0) {
                            if (json.getInt("new_tag") > 0) {
                                // create tag label, set it as default
                                long addedTagId = new DataSourceTag(myApp) {
                                    @Override
                                    public long withOpenDbLong() {
                                        try {
                                            addRecord(new RecordTag(0,
                                                    json.getString("tag_name"),
                                                    10,
                                                    0,
                                                    json.getString("pickup_at"),
                                                    json.getString("customer_ident")
                                            ));
                                            return getLastInsertID();
                                        } catch (JSONException e) {
                                            Toast.makeText(TaskExternApiCall.this.myApp, "JSON napaka", Toast.LENGTH_LONG).show();
                                            return 0;
                                        }
                                    }
                                }.goGetLong();

                                Log.i("cebmobi SPECIAL CASE", ""+addedTagId);

                                // An id of 0 from the failed branch is stored here as well.
                                myApp.state.setId_lTag(addedTagId);

                            }

                            // A missing items array or a missing item field throws JSONException,
                            // which onMainThread rethrows so the catch below returns the read
                            // error. Items added before the failing entry stay on the bill.
                            JSONArray itemsList = json.getJSONArray("items");
                            for(int _i = 0; _i < itemsList.length(); _i++) {
                                JSONObject obj = itemsList.getJSONObject(_i);

                                // The item's price fills both the record and the line price
                                // argument. For example, an entry with qty 2, discount 0 and price
                                // 3.5 is added once with quantity 2 and price 3.5.
                                myApp.addItemToBillB2(new RecordItem(0,
                                        obj.getString("name"),
                                        obj.getDouble("tax"),
                                        obj.getDouble("price")
                                    ),
                                    obj.getDouble("qty"),
                                    obj.getDouble("discount"),
                                    obj.getDouble("price"),
                                    "",
                                    false,
                                    null,
                                    false,
                                    true
                                );
                            }

                            Log.i("cebmobi SPECKASE 222", "asd");

                            return "OK;Vsebina ra\u010duna je bila dodana";
                        } else {
                            return "OK;Ni naro\u010dil v \u010dakalni vrsti";
                        }
                    } else {
                        return "ERR;Napaka pri branju JSON-a";
                    }
                    });
                } catch (IOException e) {
                    // An IOException here comes from callExternalAPI after a connect, DNS, TLS or
                    // timeout failure, which it rethrows.
                    return "ERR;Napaka pri nalaganju vsebine ra\u010duna";
                } catch (JSONException e) {
                    e.printStackTrace();

                    return "ERR;Napaka pri branju podatkov";
                }
            }
            if (plst[1].equals("rewardtocurrbill")) {

                try {
                    // Unlike the items pull, this request sends the reward code in the body.
                    JSONObject json = callExternalAPI(params[1], params[2], true, "reward="+params[3]);
                    return onMainThread(() -> {

                    if (json != null) {
                        int rewardValid = json.getInt("reward_valid");
                        // A reward_valid of zero or less is still reported with an OK; prefix, so
                        // the activity receives true although nothing was added.
                        if (rewardValid > 0) {
                            JSONArray itemsList = json.getJSONArray("items");
                            for(int _i = 0; _i < itemsList.length(); _i++) {
                                JSONObject obj = itemsList.getJSONObject(_i);

                                myApp.addItemToBillB2(new RecordItem(0,
                                        obj.getString("name"),
                                        obj.getDouble("tax"),
                                        obj.getDouble("price")
                                    ),
                                    obj.getDouble("qty"),
                                    obj.getDouble("discount"),
                                    obj.getDouble("price"),
                                    "",
                                    false,
                                    null,
                                    false,
                                    true
                                );
                            }

                            Log.i("cebmobi SPECKASE 222", "asd");

                            return "OK;Nagrada je bila dodana ra\u010dunu";
                        } else {
                            return "OK;Koda nagrade ni veljavna";
                        }
                    } else {
                        return "ERR;Napaka pri branju JSON-a";
                    }
                    });
                } catch (IOException e) {
                    return "ERR;Napaka pri nalaganju vsebine ra\u010duna";
                } catch (JSONException e) {
                    e.printStackTrace();

                    return "ERR;Napaka pri branju podatkov";
                }
            }
        } else if (plst[0].equals("post")) {
            if (plst[1].equals("finalizedbill")) {

                try {
                    // No bill or UI change follows, so this branch stays on the worker thread and
                    // does not use onMainThread.
                    JSONObject json = callExternalAPI(params[1], params[2], true, params[3]);

                    if (json != null) {
                        int ok = json.getInt("ok");
                        // The API signals acceptance with a positive ok field; a missing field
                        // throws JSONException.
                        if (ok > 0) {
                            return "OK;Podatki poslani na API";
                        } else {
                            return "ERR;API je javil napako";
                        }
                    } else {
                        return "ERR;Napaka pri branju JSON-a";
                    }
                } catch (IOException e) {
                    return "ERR;Napaka pri branju odgovora API-ja";
                } catch (JSONException e) {
                    e.printStackTrace();

                    return "ERR;JSON napaka pri odgovoru API-ja";
                }
            }
        }

        // Reached for any command kind or target not matched above, including a pull target other
        // than the two handled ones.
        return "ERR;Neznan ukaz";
    }

    /**
     * Runs the part that writes the answer into the bill on the main thread and waits for it:
     * addItemToBillB2 and the tag step show toasts, which a thread without a looper cannot show.
     */
    private String onMainThread(Callable<String> work) throws JSONException {
        // FutureTask lets the worker block on get until the main looper has run the work and hands
        // back its result or its exception.
        FutureTask<String> task = new FutureTask<>(work);
        new Handler(Looper.getMainLooper()).post(task);
        try {
            // Must be called off the main thread. Called from the main thread, get would wait for
            // a task queued on the same looper it is blocking.
            return task.get();
        } catch (Exception e) {
            // get wraps the callable's exceptions in ExecutionException. Unwrapping JSONException
            // keeps the caller's JSON error branch working, while anything else, including
            // interruption, becomes unchecked.
            if (e.getCause() instanceof JSONException) throw (JSONException) e.getCause();
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the parsed JSON body, or null on a read or parse failure. Connect, TLS and other
     * IOExceptions are thrown to the caller. The kind flag chooses Basic auth (false) or Bearer
     * auth (true).
     */
    private JSONObject callExternalAPI(String ext_url, String param_url, boolean kind, String post_data_arr) throws IOException {

        InputStream inputStream = null;

        JSONObject response = null;

        try {

            URL url = new URL(ext_url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            Log.d("cebelcamobi", "ABOUT TO CALL EXTERNAL API");

            // Reads time out after 10 seconds and connects after 15; either case surfaces as
            // SocketTimeoutException.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setDoInput(true);
            // Output is enabled because every call writes a body, even an empty one.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // kind == false: basic auth with the key, otherwise optional bearer token
            if (!kind) {
                // Basic credentials are the key followed by :x, Base64 encoded. No caller in this
                // class passes false.
                String base64EncodedCredentials = Base64.encodeToString(
                        (param_url + ":x").getBytes(), Base64.DEFAULT);
                conn.setRequestProperty("Authorization",
                        "Basic " + base64EncodedCredentials);
            } else {
                // A null or empty token sends no Authorization header at all.
                if ((param_url != null) && (!param_url.equals(""))) {
                    conn.setRequestProperty("Authorization", "Bearer " + param_url);
                }
            }

            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");


            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(post_data_arr);
            wr.flush();

            Log.d("cebelcamobi", "The response is: " + conn.getResponseCode());
            // getResponseCode sends the written request if needed and waits for the status line.
            int response2 = conn.getResponseCode();

            // Integer division groups status codes by class. 201/100 is 2, so any 2xx reads the
            // normal stream, while 404/100 is 4 and reads the error stream, so JSON error bodies
            // are still parsed.
            if (response2 / 100 == 2) {
                inputStream = conn.getInputStream();
            }  else {
                inputStream = conn.getErrorStream();
            }


            // Failures while reading or parsing are only logged, and response stays null. This
            // includes a null error stream, which makes the InputStreamReader in
            // convertStreamToString throw.
            try {
                String str = convertStreamToString(inputStream);
                Log.i("Error != 2xx", str);

                try {

                    Log.d("cebelcamobi", str);


                    JSONObject o = new JSONObject(str);

                    response = o;

                    Log.d("cebelcamobi", response.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw e;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            throw e;
        } catch (ConnectException e) {
            e.printStackTrace();
            throw e;
        } catch (SSLHandshakeException e) {
            e.printStackTrace();
            throw e;
        } catch (SSLProtocolException e) {
            e.printStackTrace();
            throw e;
        } catch (SSLException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            if (e.getMessage() != null && !e.getMessage().contains("Unable to resolve host")
                    && !e.getMessage().contains("Handshake failed")
                    && !e.getMessage().contains("Timeout")) {
                e.getMessage().contains("Connection reset by peer");
            }
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // convertStreamToString already closes the stream; this close also covers exits that
            // happen before that call.
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return response;
    }


    @Override
    protected void onPostExecute(String result) {
        String inf = "";
        // An OK result with no text after the prefix shows no toast. An ERR result always shows
        // one, and a result with neither prefix shows the bare error label.
        if (result.startsWith("OK;")) {
            if (result.substring(3).length() > 0) {
                inf = "**" + result.substring(3);
                Toast.makeText(myApp, inf, Toast.LENGTH_LONG).show();
            }
        } else {
            inf = result.startsWith("ERR;") ? ("Napaka: " + result.substring(4)) : "Napaka: ";
            if (inf.length() > 0) {
                Toast.makeText(myApp, "API: " + inf, Toast.LENGTH_LONG).show();
            }
        }
        // The activity gets the LOAD_PROPOSAL command, with true only for OK results, including
        // the OK answers where nothing was changed.
        activity.afterTaskFinished(new CommandTaskFursCall(CommandTaskFursCall.action.LOAD_PROPOSAL), result.startsWith("OK;"));
    }

    /**
     * Decodes as UTF-8 and ends every line, including the last, with a newline. A read error keeps
     * the text read so far, and the stream is closed in every case.
     */
    private String convertStreamToString(InputStream inputStream)
            throws UnsupportedEncodingException {
        BufferedReader br = new BufferedReader(new InputStreamReader(
                inputStream, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Performs a single read of at most len chars. The returned string always has length len, and
     * any slots the read did not fill keep the zero char.
     */
    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        Reader reader = null;
        reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        reader.read(buffer);
        return new String(buffer);
    }

    /**
     * Inner, non-static exception that carries only a message, so creating one needs an enclosing
     * task instance.
     */
    public class UserLevelException extends Exception {
        public UserLevelException(String message) {
            super(message);
        }
    }

}
