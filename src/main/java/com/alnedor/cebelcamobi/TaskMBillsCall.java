/*
 * Runs signed HTTPS calls to a payment web service on a background thread and reports the outcome
 * to the calling activity. Each execute_* method stores the activity and a CommandOther, then
 * starts the task with a "group:action" string and a payload. doInBackground splits that string
 * and dispatches to callAPI for JSON replies or to callAPIBinaryResponse, which saves an image to
 * a file. Every request carries Basic authentication: the username is key.nonce.timestamp and the
 * password is a SHA-256 hex of the username, the secret and the full URL. Results are strings
 * starting "OK;" or "ERR;", which onPostExecute turns into a toast, a command response and the
 * activity callback.
 */
package com.alnedor.cebelcamobi;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.alnedor.cebelcamobi.activities.ActivityWithAsyncTask;
import com.alnedor.cebelcamobi.utils.CommandOther;
import com.alnedor.cebelcamobi.utils.CommandTaskFursCall;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskMBillsCall extends AsyncTask<String, Void, String> {
    /**
     * Receives afterTaskFinished in onPostExecute, so an execute_* method must set it before the
     * task runs.
     */
    ActivityWithAsyncTask activity;
    private String result;
    ApplicationMy myApp;
    /**
     * Set by the execute_* methods; onPostExecute reads its action type and stores the success
     * payload in it.
     */
    private CommandOther command;// izhodo in vhodno


    /**
     * Base for the JSON calls made through callAPI.
     */
    static String rootUrl2  = "https://demo3.halcom.com/MBillsWS";
    /**
     * Base for the binary image download made through callAPIBinaryResponse.
     */
    static String rootUrl  = "https://qr.mbills.si/MBillsWS";
    static String APIKey = "YOUR_MBILLS_API_KEY";
    /**
     * Goes only into the password hash in generatePassword and is never sent itself.
     */
    static String SecretKey = "YOUR_MBILLS_SECRET_KEY";




    /**
     * The application is used for the network check, the files directory and the toasts.
     */
    public TaskMBillsCall(ApplicationMy app) {
        super();
        myApp=app;
    }


    /**
     * The payload is empty, and success returns "OK;" with nothing after it, so onPostExecute
     * shows no toast.
     */
    public void execute_test(ActivityWithAsyncTask act) {
        activity = act;
        command = new CommandOther(CommandTaskFursCall.action.MBILLS_TEST);
        this.execute("system:test","");
    }

    /**
     * The JSON body is built on the calling thread before the task starts; on success the payload
     * is the payment token number.
     */
    public void execute_sale(ActivityWithAsyncTask act, double amount, String purpose, String orderid) {
        activity = act;
        command = new CommandOther(CommandTaskFursCall.action.MBILLS_MAKE_SALE);
        String data = generateSaleData(amount, purpose, orderid);
        this.execute("transaction:sale", data);
    }

    /**
     * The filename only forms the request path; the image is always saved to temp_qrcode.png in
     * the app's files directory.
     */
    public void execute_get_qr(ActivityWithAsyncTask act, String filename) {
        activity = act;
        command = new CommandOther(CommandTaskFursCall.action.MBILLS_GET_QR);
        this.execute("qr:_", filename);
    }

    public void execute_makeDocumentInventorySale (ActivityWithAsyncTask act, String amount, String dataJson) {
        activity = act;
        this.execute("make-document:inventory-sale", amount, dataJson);
    }


    // DOIN IN BACKGROUND
    @Override
    protected String doInBackground(String... params) {

        // Checked first, so no request is attempted offline and the caller gets an ERR result.
        if (!myApp.isNetworkAvailable()) {
            return "ERR;Ni internet povezave";
        }

        // For example "transaction:sale" gives ["transaction", "sale"]; params[1] carries the
        // payload.
        String[] commands = params[0].split(":");

        // SYSTEM
        if (commands[0].equals("system")) {
            if (commands[1].equals("test")) {
                try {
                    // Only checks that some JSON came back; null covers connection, HTTP and parse
                    // failures that callAPI swallows.
                    if (callAPI("/API/v1/system/test", HTTP_GET, "") == null) {
                        return "ERR;unable to load new parts table.";
                    }
                    return "OK;";
                } catch (IOException e) {
                    return "ERR;unable to load new parts table.";
                }
            }
        // TRANSACTION
        } else if (commands[0].equals("transaction")) {
            if (commands[1].equals("sale")) {

                try{
                    JSONObject jsonObject = callAPI("/API/v1/transaction/sale", HTTP_POST, params[1]);

                    // Success needs status 0 and statusdescription exactly "OK"; a missing key
                    // throws JSONException, which the catch below handles.
                    if(jsonObject != null && jsonObject.getInt("status") == 0 && jsonObject.getString("statusdescription").equals("OK")){
                        return "OK;" + jsonObject.getString("paymenttokennumber");
                    } else{
                        return "ERR;Napaka pri pridobivanju podatkov iz mBills";
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    return "ERR;napaka pri pridobivanju prodaje";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "ERR;napaka pri JSON";
                }
            }
        } else if (commands[0].equals("qr")) {
            if (commands[1].equals("_")) {

                try {
                    // The returned "OK;" or "ERR;" string comes straight from
                    // callAPIBinaryResponse.
                    return callAPIBinaryResponse("/../qrPng/"+ params[1], myApp.getFilesDir()+"/temp_qrcode.png");
                } catch (IOException e) {
                    return "ERR;Napaka pri pridobivanju QR kode";
                }
            }
        }
        // Reached for any unrecognised group or action.
        return "ERR;Neznan ukaz";

    }

    /**
     * Replaces every occurrence of the XYXY placeholder in the template with data.
     */
    String prepareBulkData(String json, String data) {
        return json.replaceAll("XYXY", data);
    }


    // RESOURCES
    public static String getApiToken(ApplicationMy mainApplication) {

        // Loaded once from preferences and cached in a static field; if the preference is missing,
        // null is returned and the lookup runs again on the next call.
        if (ApplicationMy.API_TOKEN == null) {
            SharedPreferences mPrefs = mainApplication.getSharedPreferences("AppPref", 0);
            ApplicationMy.API_TOKEN = mPrefs.getString("invfox_token", null);
        }
        return ApplicationMy.API_TOKEN;
    }



    /**
     * Locale.ENGLISH keeps a decimal point: 12.5 becomes "12.50". quote escapes the strings, and
     * an orderid of 123 gives the paymentreference "SI00123".
     */
    private String generateSaleData(double amount, String purpose, String orderid) {
        return "{ " +
                "\"amount\": " + String.format(Locale.ENGLISH, "%.2f", amount) + ", " +
                " \"currency\": \"EUR\", " +
                " \"purpose\": " + JSONObject.quote(purpose) + ", " +
                " \"paymentreference\": " + JSONObject.quote("SI00" + orderid) + ", " +
                " \"orderid\": " + JSONObject.quote(orderid) + ", " +
                " \"channelid\": \"cebmobi\" " +
                " }";
    }

    /**
     * Milliseconds since the epoch as a decimal string.
     */
    private String genTimeStamp() {
        return "" + System.currentTimeMillis();
    }

    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    private String genNonce() {
        // floor(nextDouble() * 9e9) lies in 0..8999999999; adding 1000000000 gives
        // 1000000000..9999999999, so the nonce always has ten digits.
        long x = (long)Math.floor(NONCE_RANDOM.nextDouble() * 9e9) + 1000000000;
        return Long.toString(x);
    }

    private String generateUsername() {

        // Dots separate the key, nonce and timestamp, so a fresh nonce and time give each request
        // a new username.
        return APIKey + "." + genNonce() + "." + genTimeStamp();

    }

    private String generatePassword(String username, String url) {

        // Hashing the username together with the exact URL ties the password to this one request
        // and endpoint.
        String xy = username + SecretKey + url;

        return bin2hex(getHash(xy));

    }

    /**
     * SHA-256 over the input's bytes in the platform default charset, giving 32 bytes.
     */
    public byte[] getHash(String input)
    {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        digest.reset();
        return digest.digest(input.getBytes());
    }

    static String bin2hex(byte[] data) {
        // BigInteger(1, data) reads the bytes as a positive number, and the width data.length*2
        // keeps leading zeros: 32 bytes give 64 uppercase hex digits, and {0x0A} gives "0A".
        return String.format("%0" + (data.length*2) + "X", new BigInteger(1, data));
    }


    /**
     * Selectors for callAPI; any value other than HTTP_POST leaves the connection's default GET.
     */
    final static int HTTP_GET = 1;
    final static int HTTP_POST  = 2;



    /**
     * Returns the parsed JSON of both success and error bodies, or null when the connection or
     * parsing fails; those exceptions are only logged, and IOException escapes only from closing
     * the stream.
     */
    private JSONObject callAPI(String callURL, int method, String data) throws IOException {

        JSONObject jsonObject = null;
        InputStream is = null;

        try {


            URL url  = new URL(rootUrl2 + callURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            String basicAuth = generateUsername();
            // Signs url.toString(), so the hash covers the exact URL being requested.
            String basicAuthPassword = generatePassword (basicAuth, url.toString());
            String userpass = basicAuth + ":" + basicAuthPassword;
            String basicAuthString = "Basic " + Base64.encodeToString ( userpass.getBytes(),  Base64.DEFAULT);
            // Base64.DEFAULT inserts line breaks, which must be removed because a header value
            // must stay on one line.
            basicAuthString = basicAuthString.replaceAll("\n","");
            Log.d("cebelcamobi", "ABOUT TO CALL API");
            conn.setReadTimeout(10000 /*milliseconds*/);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestProperty("Authorization", basicAuthString);
            // The body is written and flushed before getResponseCode, because reading the response
            // completes the request.
            if (method == HTTP_POST) {
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();
            }

            String contentAsString = null;

            Log.d("cebelcamobi", "The response is: " +  conn.getResponseCode());
            // Integer division groups status codes: 201/100 is 2, while 404/100 is 4.
            if (conn.getResponseCode() / 100 == 2) { // 2xx
                is = conn.getInputStream();
                contentAsString = convertStreamToString(is);
            } else {
                is = conn.getErrorStream();
                contentAsString = convertStreamToString(is);
                Log.i("Error != 2xx", contentAsString);
            }

            try {
                // A non-JSON body leaves jsonObject null.
                jsonObject = new JSONObject(contentAsString);
                Log.d("cebelcamobi", contentAsString);
                Log.d("cebelcamobi", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        }  catch (SocketTimeoutException e) {
             e.printStackTrace();
        }
        catch (UnknownHostException e) {
            e.printStackTrace();
        }
        catch (ConnectException e) {
            e.printStackTrace();
        } catch (SSLHandshakeException e) {
            e.printStackTrace();
        } catch (SSLProtocolException e) {
            e.printStackTrace();
        }  catch (SSLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            if (e.getMessage() != null)  {
                if (e.getMessage().contains("Unable to resolve host")) {

                } else if (e.getMessage().contains("Handshake failed")) {

                } else if (e.getMessage().contains("Timeout")) {

                } else if (e.getMessage().contains("Connection reset by peer")) {

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return jsonObject;
    }

    /**
     * Plain GET that streams the body to a file in 4096-byte chunks, with longer timeouts than
     * callAPI.
     */
    private String callAPIBinaryResponse(String callURL, String filename) throws IOException {
        InputStream is = null;
        OutputStream output = null;
        boolean succesOrNot = false;

        try {
            URL url  = new URL(rootUrl + callURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            String basicAuth = generateUsername();
            String basicAuthPassword = generatePassword (basicAuth, url.toString());
            String userpass = basicAuth + ":" + basicAuthPassword;
            String basicAuthString = "Basic " + Base64.encodeToString ( userpass.getBytes(),  Base64.DEFAULT);
            basicAuthString = basicAuthString.replaceAll("\n","");

            Log.d("cebelcamobi", "ABOUT TO CALL API binary");
            conn.setReadTimeout(20000 /* milliseconds */);
            conn.setConnectTimeout(20000 /* milliseconds */);
            conn.setRequestProperty("Authorization", basicAuthString);

            Log.d("cebelcamobi", "The response is: " +  conn.getResponseCode());
            if (conn.getResponseCode() / 100 == 2) { // 2xx
                is = conn.getInputStream();
                byte[] raw = new byte[4096];
                int b;
                output = new FileOutputStream(filename);
                while (true) {
                    // read returns up to 4096 bytes or -1 at the end; writing only b bytes keeps a
                    // short last chunk from being padded.
                    b = is.read(raw);
                    if (b != -1) {
                        output.write(raw, 0, b);
                    } else {
                        break;
                    }
                }
                // Closed here so the length check below sees the complete file; the finally block
                // covers exception paths.
                output.close();
                succesOrNot = true;

            } else {
                is = conn.getErrorStream();
                Log.i("Error != 2xx", convertStreamToString(is));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                output.close();
            }
            if (is != null) {
                is.close();
            }
        }


        // a file this small is not a valid QR image
        File f = new File(filename);
        // Measures the file whether or not this call wrote it; a missing file has length 0 and
        // takes the first branch, and a file of 500 bytes or more still gives ERR if the download
        // failed.
        long imageFileLength = f.length();
        if (imageFileLength < 500) {
            return "ERR;Ali ste na spletni strani v sekciji Mobi naložil namensko digitalno potrdilo v moder okvirček?";
        } else  return succesOrNot?"OK;":"ERR;napaka pri prenosu";

    }

    // EXECUTE ON finished task
    @Override
    protected void onPostExecute(String result) {

        // The payload starts at index 3: "OK;1234" yields "1234".
        if (result.startsWith("OK;")) {
            // No toast for a sale, so the token is not shown, and none for an empty payload.
            if (result.substring(3).length()> 0 && command.getActionType() != CommandTaskFursCall.action.MBILLS_MAKE_SALE) {
                Toast.makeText(myApp, result.substring(3), Toast.LENGTH_LONG).show();
            }
            command.setStringResponse(result.substring(3));
        } else {
            String msg = "Napaka! ";
            // Strips the four-character "ERR;" prefix; msg is never empty because it starts with
            // "Napaka! ".
            if (result.startsWith("ERR;")) msg = msg + result.substring(4);
            if (msg.length() > 0) Toast.makeText(myApp, msg, Toast.LENGTH_LONG).show();
        }

        // The activity is always notified, with a flag telling success from failure.
        activity.afterTaskFinished(command, result.startsWith("OK;"));
    }

    /**
     * Decodes UTF-8 line by line, appends '\n' after every line and closes the stream; a read
     * error returns whatever was read before it.
     */
    private String convertStreamToString(InputStream is) throws UnsupportedEncodingException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        Reader reader = null;
        reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        reader.read(buffer);
        return new String(buffer);
    }

}
