/*
 * Runs one remote API operation per task instance off the UI thread and reports the outcome on it.
 * A public execute_ wrapper records the calling activity and starts the task with a "group:action"
 * command plus arguments. doInBackground splits that command, posts form-encoded requests through
 * callInvFoxAPI or callInvFoxAPIBinaryResponse, and writes any returned rows into the local data
 * sources. It returns a string that starts with "OK;" or "ERR;". onPostExecute turns that string,
 * plus the message fields filled in the background, into a dialog or toast and then calls back
 * whichever activity was recorded. Android lets an AsyncTask execute only once, so each request
 * needs a fresh instance.
 */
package com.alnedor.cebelcamobi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.cebelcamobi.activities.ActivityWithAsyncTask;
import com.alnedor.cebelcamobi.activities.ActivityWithAsyncTaskGeneral;
import com.alnedor.cebelcamobi.datasources.DataSourceInvtdoc;
import com.alnedor.cebelcamobi.datasources.DataSourceItem;
import com.alnedor.cebelcamobi.datasources.DataSourcePart;
import com.alnedor.cebelcamobi.records.RecordInvtdoc;
import com.alnedor.cebelcamobi.utils.BillSyncer;
import com.alnedor.cebelcamobi.utils.MyUtils;
import com.alnedor.cebelcamobi.utils.StRpc;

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
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String varargs carry the command followed by its positional arguments, and the String result
 * is the "OK;"/"ERR;" outcome that onPostExecute reads.
 */
public class TaskApiCall extends AsyncTask<String, Void, String> {
    // results are "OK;MESSAGE" or "ERR;MESSAGE"
    ApplicationMy myApp;
    /**
     * Filled only by a firm search that returns a non-empty array; activity2 receives it in
     * onPostExecute, and it stays null for every other outcome.
     */
    JSONArray JSONArrayResult;
    private String result;
    /**
     * Set in the background only after an inventory document is saved; when non-null it selects
     * the success dialog instead of a toast.
     */
    private String inventorySuccessMessage;
    /**
     * Set only when the server rejects unknown item codes; onPostExecute checks it first, so it
     * outranks every other outcome.
     */
    private String missingInventoryItemsMessage;

    /**
     * Other endpoints are formed from this by suffix: "-firms", "-account", and "-<resource>.html"
     * for binary downloads; sign-in's "TAUT.html" takes the place of its last path segment.
     * SyncBillsService posts its bills here too.
     */
    public static String rootUrl = "https://www.cebelca.biz/API";

    /**
     * The wrappers set exactly one of these two before calling execute. activity is told only
     * whether the call succeeded, while activity2 is given JSONArrayResult.
     */
    ActivityWithAsyncTask activity;
    ActivityWithAsyncTaskGeneral activity2;


    /**
     * myApp supplies the network check, files directory, preferences, token storage and the
     * clock-response store used by the background branches.
     */
    public TaskApiCall(ApplicationMy myApp)
    {
        this.myApp = myApp;
    }

    /**
     * Starts the clock branch, which sends device info from ClockerToServer.collectInfo and
     * reports OK whenever that info can be encoded.
     */
    public void execute_clockServer(ActivityWithAsyncTask activity, String data) {
        this.activity = activity;
        execute("clock-server:clock", data);
    }

    /**
     * The search text becomes the "value" form field posted to the firms endpoint with the
     * Authorization header.
     */
    public void execute_searchFirms(ActivityWithAsyncTaskGeneral activity, String value) {
        this.activity2 = activity;
        execute("firms:search", value);
    }
    /**
     * Arguments arrive in doInBackground as params[1] to params[3] in this order and are sent as
     * email, pwd and fcmtoken.
     */
    public void execute_signup(ActivityWithAsyncTask activity, String email, String password, String token) {
        this.activity = activity;
        execute("clock-server:sign-up", email, password, token);
    }

    /**
     * On a valid ["OK", token] reply the background branch stores the token through
     * saveInvfoxToken, which later calls read back via getApiToken.
     */
    public void execute_signin(ActivityWithAsyncTask activity, String email, String password, String token) {
        this.activity = activity;
        execute("clock-server:sign-in", email, password, token);
    }

    /**
     * The token is added to the device info map and posted to the account endpoint without an
     * Authorization header.
     */
    public void execute_setFcmToken(ActivityWithAsyncTask activity, String token) {
        this.activity = activity;
        execute("clock-server:set-fcm-token", token);
    }

    /**
     * Downloads the certificate into the app files directory as cert.p12; the result string comes
     * directly from callInvFoxAPIBinaryResponse.
     */
    public void execute_retrieveFiscalCert(ActivityWithAsyncTask activity) {
        this.activity = activity;
        execute("filesync:load-fiscal-cert");
    }
    /**
     * Arguments become params[1] to params[3]: params[1] is the leading form fragment, params[2]
     * is a JSON array of lines, and the argument named checksum is stored in the saved record and
     * formatted as a SQLite date in the success message.
     */
    public void execute_makeDocumentInventorySale(ActivityWithAsyncTask activity, String params, String bulk_data, String checksum) {
        this.activity = activity;
        execute("make-document:inventory-sale", params, bulk_data, checksum);
    }
    /**
     * With no stored token the task never starts and the error string goes back to the caller; an
     * empty string means the task was started. With z true the command is "pull:items2", which
     * converts rows in mode 3 instead of 1.
     */
    public String execute_pullItems(ActivityWithAsyncTask activity, boolean z) {
        this.activity = activity;
        if (TaskApiCall.getApiToken(myApp)!= null)
        {
            execute("pull:items" + (z?"2":""));
        }
        else
        {
            return "ERR;Povežite s Čebelca.biz na Prvi strani aplikacije '...' > Poveži dostop";
        }
        return "";
    }

    /**
     * Same token gate as execute_pullItems; services are fetched and merged into the item table
     * with conversion mode 2.
     */
    public String execute_pullServices(ActivityWithAsyncTask activity) {
        this.activity = activity;
        if (TaskApiCall.getApiToken(myApp)!= null)
        {
            execute("pull:services");
        }
        else
        {
            return "ERR;Povežite s Čebelca.biz na Prvi strani aplikacije '...' > Poveži dostop";
        }
        return "";
    }

    /**
     * Same token gate; the parts table is rewritten from the server's full list.
     */
    public String execute_pullPartsTable(ActivityWithAsyncTask activity) {
        this.activity = activity;
        if (TaskApiCall.getApiToken(myApp)!= null)
        {
            execute("pull:parts-table");
        }
        else
        {
            return "ERR;Povežite s Čebelca.biz na Prvi strani aplikacije '...' > Poveži dostop";
        }
        return "";
    }

    /**
     * Without a token nothing is started and no callback reaches the activity, because this
     * wrapper returns no error string.
     */
    public void execute_validateInventoryItems(ActivityWithAsyncTaskGeneral activity, String itemCodes) {
        this.activity2 = activity;
        if (TaskApiCall.getApiToken(myApp)!= null)
        {
            execute("validate:inventory-items", itemCodes);
        }
    }

    /**
     * The bills themselves are gathered in the background by BillSyncer.collectData, after the
     * token check here has passed.
     */
    public String execute_pushNewBills(ActivityWithAsyncTask activity, String bulkData) {
        this.activity = activity;
        if (TaskApiCall.getApiToken(myApp)!= null)
        {
            execute("push:bills");
        }
        else
        {
            return "ERR;Povežite s Čebelca.biz na Prvi strani aplikacije '...' > Poveži dostop";
        }
        return "";
    }

    /**
     * Each branch returns its own string; a group or action that matches nothing, or a request
     * that could not be encoded, falls through to the unknown-command error at the end. The
     * wrappers always pass a command containing ':', which purpose[1] needs.
     */
    @Override
    protected String doInBackground(String... params) {
        if ((myApp.isNetworkAvailable())) {
            JSONArray jsonArray = null;
            // For example "pull:items2" splits into ["pull", "items2"].
            String[] purpose = params[0].split(":");
            if (purpose[0].equals("make-document"))
            {
                if (purpose[1].equals("inventory-sale"))
                {
                    // The line count is only used in the success message; malformed JSON leaves it
                    // at 0, so that line is omitted, but the request is still sent.
                    int count = 0;
                    try {
                        count = new JSONArray(params[2]).length();
                    } catch (JSONException ignored) {
                    }
                    try {
                        // With params[1] "a=1" the body becomes
                        // "a=1&reject_missing_items=1&dont_return_recalc=1&data=" followed by the
                        // URL-encoded lines. The one-argument URLEncoder.encode uses the platform
                        // default charset.
                        JSONArray sResult = callInvFoxAPI("transfer", "make-inventory-doc-smart", params[1] + "&reject_missing_items=1&dont_return_recalc=1&data=" + URLEncoder.encode(params[2]));
                        if (sResult != null) {
                            // Two reply shapes are handled. A String first element means ["error",
                            // detail]; a JSONArray first element means success as [[{docid,
                            // docnum, whfrom, checksum, ...}]]. An empty reply makes get(0) throw
                            // a JSONException, which is caught below.
                            Object first = sResult.get(0);
                            if (first instanceof String) {
                                Object second = sResult.opt(1);
                                if ("error".equals(first) && second instanceof JSONObject) {
                                    JSONObject errors = (JSONObject) second;
                                    // Each key is an item code. For example {"A1":"item not
                                    // exists","B2":"bad qty"} yields just "• A1", with further
                                    // codes on new lines.
                                    Iterator<String> keys = errors.keys();
                                    StringBuilder missing = new StringBuilder();
                                    while (keys.hasNext()) {
                                        String code = keys.next();
                                        if ("item not exists".equals(errors.opt(code))) {
                                            if (missing.length() > 0) missing.append('\n');
                                            missing.append("• ").append(code);
                                        }
                                    }
                                    // If no code had the missing-item value, control drops to the
                                    // generic detail handling below instead.
                                    if (missing.length() > 0) {
                                        missingInventoryItemsMessage =
                                                "Dokument ni bil ustvarjen. Te šifre artiklov niso bile najdene v spletnem skladišču:\n\n"
                                                        + missing
                                                        + "\n\nSinhronizirajte artikle, preverite šifre in poskusite znova.";
                                        return "ERR;" + missingInventoryItemsMessage;
                                    }
                                }
                                // The detail is taken from a plain string or from the object's
                                // errmsg; a blank or non-string value keeps the default text.
                                String detail = "Nepričakovan odgovor strežnika.";
                                if ("error".equals(first)) {
                                    if (second instanceof JSONObject) {
                                        second = ((JSONObject) second).opt("errmsg");
                                    }
                                    if (second instanceof String && !((String) second).trim().isEmpty()) {
                                        detail = (String) second;
                                    }
                                }
                                return "ERR;Napaka pri ustvarjanju dokumenta: " + detail;
                            } else if (first instanceof JSONArray) {
                                // Only the first object is read. A non-zero err ends in failure
                                // before anything is stored.
                                JSONObject sres = (JSONObject) ((JSONArray) first).get(0);
                                if (sres.has("err") && sres.getInt("err") != 0) {
                                    String detail = sres.has("errmsg") ? sres.getString("errmsg") : "Neznana napaka";
                                    return "ERR;Napaka pri ustvarjanju dokumenta: " + detail;
                                }
                                Log.d("cebelcamobi", sres.getString("docnum"));
                                // The local device time at save, formatted as "yyyy-MM-dd
                                // HH:mm:ss", is stored as the record's fifth field.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date date = new Date();

                                RecordInvtdoc record = new RecordInvtdoc(0, sres.getInt("docid"), sres.getString("docnum"), params[3], sdf.format(date), sres.getLong("whfrom"), sres.getString("checksum"));
                                // save to db
                                DataSourceInvtdoc dataSourceInvtdoc = new DataSourceInvtdoc(myApp);
                                // The record is written before the success string is built, so a
                                // failure while building the message still leaves the document
                                // saved locally.
                                dataSourceInvtdoc.open();
                                dataSourceInvtdoc.addRecord(record);
                                dataSourceInvtdoc.close();
                                String successMessage = "✓ Skladiščni dokument uspešno ustvarjen!\n\n" +
                                        "Številka dokumenta: " + sres.getString("docnum") + "\n" +
                                        "Datum: " + ApplicationMy.formatSQLiteDateToLocal(params[3], 2);
                                if (count > 0) {
                                    successMessage += "\nŠtevilo artiklov: " + count;
                                }
                                // Kept so onPostExecute can show the same text in a dialog; the OK
                                // result carries it too for the callback.
                                inventorySuccessMessage = successMessage;
                                return "OK;" + successMessage;
                            } else {
                                return "ERR;Neznan ukaz";
                            }
                        } else {
                            return "ERR;Napaka: Strežnik ni vrnil odgovora.\n\nPreverite internetno povezavo in poskusite znova.";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("cebelcamobi", "JSON parsing error in inventory-sale: " + e.getMessage());
                        return "ERR;Napaka pri obdelavi podatkov.\n\nOdgovor strežnika ni v pričakovani obliki. Prosimo, kontaktirajte podporo.";
                    } catch (IOException e) {
                        // callInvFoxAPI catches connection errors itself and returns null, so an
                        // unreachable server usually ends at the null branch above. This catch
                        // sees only what escapes it, such as a failure while closing the stream. A
                        // null exception message leaves the detail empty.
                        String errorMsg = "";
                        if (e.getMessage() != null) {
                            if (e.getMessage().contains("timeout")) {
                                errorMsg = "Časovna omejitev - strežnik se ne odziva.";
                            } else if (e.getMessage().contains("Unable to resolve host")) {
                                errorMsg = "Ni internetne povezave.";
                            } else {
                                errorMsg = e.getMessage();
                            }
                        }
                        return "ERR;Napaka pri komunikaciji s strežnikom.\n\n" + errorMsg + "\n\nProvjerite internetno povezavo in poskusite znova.";
                    }
                }
            } else if (purpose[0].equals("pull")) {
                if (purpose[1].equals("parts-table")) {
                    try {
                        // A null reply skips the rewrite and still reports OK. Otherwise
                        // rewritePartsTable returns the parts it did not recognize, and any such
                        // part turns the result into an error after the table is rewritten.
                        jsonArray = callInvFoxAPI("part", "select-all", "");
                        if (jsonArray != null) {
                            DataSourcePart dataSourcePart = new DataSourcePart(myApp);
                            dataSourcePart.open();
                            ArrayList<String> newParts = dataSourcePart.rewritePartsTable(jsonArray);
                            dataSourcePart.close();
                            jsonArray = null;
                            if (! newParts.isEmpty()) {
                                // some parts are not recognized
                                return "ERR;missing items";
                            }
                        }
                        return "OK;";
                    } catch (IOException e) {
                        return "ERR;unable to load new parts table.";
                    }
                } else if (purpose[1].equals("items") || purpose[1].equals("items2")) {
                    try {
                        jsonArray = callInvFoxAPI("item", "select-all-mobi", "");
                        if (jsonArray != null) {
                            DataSourceItem dataSourceItem = new DataSourceItem(myApp);
                            dataSourceItem.open();
                            // Mode 3 for "items2" and mode 1 for "items"; addUpdateItems is
                            // expected to return two counts, added then updated.
                            ArrayList itemsArrayList = dataSourceItem.convertFrom(purpose[1].equals("items2") ? 3 : 1, jsonArray);
                            ArrayList status = dataSourceItem.addUpdateItems(itemsArrayList);
                            dataSourceItem.close();
                            jsonArray = null;
                            // For example status [5, 2] gives "OK;dodanih: 5, posodobljenih: 2";
                            // any other size is reported as an unknown error.
                            if (status.size() == 2)
                                return "OK;dodanih: " + status.get(0) + ", posodobljenih: " +  status.get(1);
                            else return "ERR;neznana napaka";
                        } else {
                            return "ERR;podatki so prazni";
                        }
                    } catch (IOException e) {
                        return "ERR;unable to load new parts table.";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "ERR;unable to parse JSON.";
                    }
                } else if (purpose[1].equals("services")) {
                    try {
                        // Services come from the invoice-sent-o resource and are converted with
                        // mode 2 into the same item table as pulled items.
                        jsonArray = callInvFoxAPI("invoice-sent-o", "select-all", "");
                        if (jsonArray != null) {
                            DataSourceItem dataSourceItem = new DataSourceItem(myApp);
                            dataSourceItem.open();
                            ArrayList itemsArrayList = dataSourceItem.convertFrom(2, jsonArray);
                            ArrayList status = dataSourceItem.addUpdateItems(itemsArrayList);
                            dataSourceItem.close();
                            jsonArray = null;
                            if (status.size() == 2)
                                return "OK;dodanih: " + status.get(0) + ", posodobljenih: " +  status.get(1);
                            else return "ERR;neznana napaka";
                        } else {
                            return "ERR;podatki so prazni";
                        }
                    } catch (IOException e) {
                        return "ERR;unable to load new parts table.";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "ERR;unable to parse JSON.";
                    }
                }
            } else if (purpose[0].equals("firms")) {
                if (purpose[1].equals("search")) {
                    // If encoding fails, request stays null and the command falls through to the
                    // unknown-command error.
                    HashMap<String, String> map = new HashMap<>();
                    map.put("value", params[1]);
                    String request = null;
                    try {
                        request = MyUtils.mapToUrlParams(map);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (request != null) {
                        try {
                            Log.i("CebelcaPOS",  "making firm search call");
                            // A null reply means the call failed or the body was not JSON, and is
                            // reported as a prompt to connect access.
                            jsonArray = callInvFoxAPI("", "", request, rootUrl + "-firms", false);
                            if (jsonArray != null) {
                                if (jsonArray.length() > 0) {
                                    // Only a non-empty array is handed on; an empty one gives the
                                    // not-found error and JSONArrayResult stays null.
                                    JSONArrayResult = jsonArray;
                                    Log.i("CebelcaPOS",  "Made firm search call");
                                    return "OK;";
                                } else {
                                    return "ERR;Podjetje s to davčno ni bilo najdeno.";
                                }
                            } else {
                                return "ERR;Ali ste povezali dostop na prvi strani?";
                            }
                        } catch (IOException e) {
                            return "ERR;Težava pri pridobivanju podatkov.";
                        }
                    }
                }
            } else if (purpose[0].equals("filesync")) {
                if (purpose[1].equals("load-fiscal-cert")) {
                    try {
                        // The body posted is the bare resource name, and the file lands at the app
                        // files directory plus "/cert.p12".
                        String result = callInvFoxAPIBinaryResponse("filesync", "load-and-remove", "fiscalcert.p12", myApp.getFilesDir() + "/cert.p12");
                        return result;
                    } catch (IOException e) {
                        return "ERR;Napaka pri pridobivanju potrdila";
                    }
                }
            } else if (purpose[0].equals("clock-server")) {
                if (purpose[1].equals("clock")) {
                    // The reply, null included, goes to storeModClockResponse; IO failures are
                    // ignored and OK is returned whenever the map encodes.
                    HashMap<String, String> map = ClockerToServer.collectInfo(myApp);
                    String request = null;
                    try {
                        request = MyUtils.mapToUrlParams(map);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (request != null) {
                        try {
                            Log.i("CebelcaPOS", "Really making CLOCK call");
                            jsonArray = callInvFoxAPI("mod-clock", "clock-2", request);
                            myApp.storeModClockResponse(jsonArray);
                            Log.i("CebelcaPOS", "Made CLOCK call");
                            Log.i("CebelcaPOS", jsonArray != null ? jsonArray.toString() : "NULL");
                        } catch (IOException ignored) {
                        }
                        return "OK;";
                    }
                } else if (purpose[1].equals("sign-up")) {

                    // The sign-up reply is not inspected, and IO failures are swallowed, so the
                    // result is OK whenever the fields encode.
                    HashMap<String, String> map = new HashMap<>();
                    map.put("email", params[1]);
                    map.put("pwd", params[2]);
                    map.put("fcmtoken", params[3]);
                    map.put("oauth2-scope", "code");
                    String request = null;
                    try {
                        request = MyUtils.mapToUrlParams(map);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (request != null) {
                        try {
                            Log.i("CebelcaPOS", "making sign-up call");
                            callInvFoxAPI("account", "sign-up", request, rootUrl + "-account", true);
                            Log.i("CebelcaPOS", "Made sign-up call");
                        } catch (IOException e) {
                        }
                        return "OK;";
                    }
                } else if (purpose[1].equals("sign-in")) {

                    HashMap<String, String> map = new HashMap<>();
                    map.put("email", params[1]);
                    map.put("pwd", params[2]);
                    // cid and cv are fixed, and code is derived by StRpc.genTautCode from the
                    // email and the client string with the same version number.
                    map.put("cid", "cm");
                    map.put("cv", "180");
                    map.put("code", StRpc.genTautCode(params[1], "cebelca-mobi-app-" + "180"));
                    String request = null;
                    try {
                        request = MyUtils.mapToUrlParams(map);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (request != null) {
                        try {
                            Log.i("CebelcaPOS", "Really making GET call");
                            // This token endpoint sits beside rootUrl and is called silent, because no
                            // Authorization header exists before sign-in.
                            jsonArray = callInvFoxAPI("taut", "get", request, rootUrl.substring(0, rootUrl.lastIndexOf('/')) + "/TAUT.html", true);
                            Log.i("CebelcaPOS", "Made GET call");
                        } catch (IOException e) {
                            return "ERR;Težava (IO)";
                        }

                        try {
                            // The expected success reply is a two-element array ["OK", token]. For
                            // example ["Error", 101] maps to the wrong-credentials message; a
                            // non-numeric second element throws and ends at JSON2.
                            if (jsonArray != null && jsonArray.length() == 2 && jsonArray.getString(0) != null && jsonArray.getString(0).equals("OK")) {
                                myApp.saveInvfoxToken(jsonArray.getString(1));
                                return "OK;Aplikacija je bila uspešno povezana.";
                            } else if (jsonArray != null && jsonArray.length() == 2 && jsonArray.getString(0).equals("Error") && jsonArray.getInt(1) == 101) {
                                return "ERR;Napačni vstopni podatki za Čebelca BIZ";
                            } else {
                                Log.e("cebelcamobi", "Unexpected JSON response: " + (jsonArray != null ? jsonArray.toString() : "null"));
                                return "ERR;Težava odgovora (JSON1)";
                            }
                        } catch (JSONException e) {
                            // Log the raw response for debugging
                            Log.e("cebelcamobi", "JSON parsing error: " + e.getMessage() + ", Raw result: " + (result != null ? result : "null"));
                            return "ERR;Težava odgovora (JSON2)";
                        }
                    }
                } else if (purpose[1].equals("choose-plan")) {
                    // The device info map only gates the call, and the body posted is empty. The
                    // call goes to the account endpoint's signup method without Authorization, the
                    // reply is ignored, and the result is OK whenever the map encodes.
                    HashMap<String, String> map = ClockerToServer.collectInfo(myApp);
                    String request = null;
                    try {
                        request = MyUtils.mapToUrlParams(map);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (request != null) {
                        try {
                            Log.i("CebelcaPOS", "Really making CLOCK call");
                            callInvFoxAPI("account", "signup", "", rootUrl + "-account", true);
                            Log.i("CebelcaPOS", "Made CLOCK call");
                        } catch (IOException e) {
                        }
                        return "OK;";
                    }
                } else if (purpose[1].equals("set-fcm-token")) {

                    // Device info plus fcmtoken is posted to the same account signup method
                    // without Authorization; the reply is ignored.
                    HashMap<String, String> map = ClockerToServer.collectInfo(myApp);
                    map.put("fcmtoken", params[1]);
                    String request = null;
                    try {
                        request = MyUtils.mapToUrlParams(map);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (request != null) {
                        try {
                            Log.i("CebelcaPOS", "Really making CLOCK call");
                            callInvFoxAPI("account", "signup", request, rootUrl + "-account", true);
                            Log.i("CebelcaPOS", "Made CLOCK call");
                        } catch (IOException e) {
                        }
                        return "OK;";
                    }
                }
            } else if (purpose[0].equals("push")) {
                if (purpose[1].equals("bills")) {
                    // first is the payload string that is sent; second is the bill id that is
                    // recorded only after the server answers.
                    Pair<String, Long> collectedData = BillSyncer.collectData(myApp);
                    String request = null;
                    try {
                        // Encoded with UTF-8 explicitly and sent as the single form field "data".
                        request = "data=" + URLEncoder.encode(collectedData.first, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (request != null) {
                        try {
                            Log.i("CebelcaPOS", "Really making BILLPUSH call");
                            if (callInvFoxAPI("mobi-bills", "push", request) == null) {
                                return "ERR;Napaka pri pošiljanju računov na strežnik";
                            }
                            Log.i("CebelcaPOS", "Made BILLPUSH call");
                            // The last synced bill id advances once the call returns a response.
                            // A null response or an IOException from callInvFoxAPI skips it.
                            BillSyncer.updateLastSyncedBillId(collectedData.second, myApp);
                            return "OK;";
                        } catch (IOException e) {
                            return "ERR;Napaka pri pošiljanju računov na strežnik";
                        }
                    }
                }
            }

            // Reached by an unmatched group or action, or by a branch whose request encoding
            // failed.
            return "ERR;Neznan ukaz";
        } else
            return "ERR;Ni internet povezave";
    }

    /**
     * Reads the id from the nested [[{id: ...}]] shape; a null array or any other shape gives 0.
     */
    long getDocumentId(JSONArray jsonArray) {
        if (jsonArray != null) {
            Log.d("cebelcamobi", jsonArray.toString());
            try {
                return jsonArray.getJSONArray(0).getJSONObject(0).getLong("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Every "XYXY" in sample is replaced. Because replaceAll reads the replacement as a regex
     * replacement string, a '$' or '\' in bulk_data is taken as a group reference or escape rather
     * than copied.
     */
    String prepareBulkData(String sample, String bulk_data) {
        return sample.replaceAll("XYXY", bulk_data);
    }

    /**
     * The token is cached in the static ApplicationMy.API_TOKEN on first read from the "AppPref"
     * preferences. While no token is stored, each call reads the preferences again and returns
     * null.
     */
    public static String getApiToken(ApplicationMy myApp) {
        if (ApplicationMy.API_TOKEN == null)
        {
            ApplicationMy.API_TOKEN = myApp.getSharedPreferences("AppPref", Context.MODE_PRIVATE).
                    getString("invfox_token", null);
        }
        return ApplicationMy.API_TOKEN;
    }

    // Calls api with baseURL of rootUrl
    private JSONArray callInvFoxAPI(String r, String m, String p) throws IOException {
        // Uses rootUrl and is non-silent, so each call through here sends the token as Basic auth.
        return callInvFoxAPI(r, m, p, null, false);
    }

    // Returns null in case of problems (like no internet)
    private JSONArray callInvFoxAPI(String r, String m, String p, String baseURL, boolean silent) throws IOException {
        InputStream is = null;
        JSONArray docJSONArray = null;
        try {
            if (baseURL == null) baseURL = rootUrl;
            // r and m go into the query unencoded; for example r "item" and m "select-all-mobi"
            // give rootUrl + "?_r=item&_m=select-all-mobi". p must already be form-encoded.
            HttpURLConnection conn = (HttpURLConnection) new URL(baseURL + "?_r=" + r + "&_m=" + m).openConnection();

            Log.d("cebelcamobi", "ABOUT TO CALL API");
            // Read timeout is 10 s and connect timeout 15 s; exceeding either ends in the catch
            // below and a null return.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // The header is "Basic " plus Base64 of "token:x", without line wrapping.
            if (!silent) conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((getApiToken(myApp) + ":x").getBytes(), Base64.NO_WRAP));
            conn.setRequestProperty("Accept", "text/html");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write(p);
            out.flush();

            int response = conn.getResponseCode();
            Log.d("cebelcamobi", "The response is: " + response);

            String body;
            // A non-2xx body is read from the error stream and still parsed, so a JSON array error
            // body reaches the caller just like a success.
            if (conn.getResponseCode() / 100 != 2) {
                is = conn.getErrorStream();
                body = convertStreamToString(is);
                Log.i("Error != 2xx", body);
            } else {
                is = conn.getInputStream();
                body = convertStreamToString(is);
            }
            // Only the inventory-document reply is logged in pieces. For example a 2500-character
            // body logs body[0], body[1000] and body[2000], keeping each log entry short.
            if ("transfer".equals(r) && "make-inventory-doc-smart".equals(m)) {
                Log.d("InventoryDocResponse", "make-inventory-doc-smart HTTP " + response + "; body length=" + body.length());
                int chunkSize = 1000;
                for (int i = 0; i < body.length(); i += chunkSize) {
                    int end = Math.min(i + chunkSize, body.length());
                    Log.d("InventoryDocResponse", "body[" + i + "]: " + body.substring(i, end));
                }
            }

            // the sign-in response carries the API token, so it is not logged
            boolean isTokenResponse = "taut".equals(r);
            try {
                if (!isTokenResponse) {
                    Log.i("RESULT:", body);
                    Log.i("cebelcamobi", body);
                }

                // A body that is not a JSON array leaves docJSONArray null, which callers treat as
                // a failed call.
                docJSONArray = new JSONArray(body);
                if (!isTokenResponse) {
                    Log.i("cebelcamobi", docJSONArray.toString());
                }
            } catch (JSONException e) {
                Log.e("cebelcamobi", "JSON parsing failed. Raw result: " + body, e);
                // The HTML check only adds a log line; the return value is null either way.
                if (body.contains("<html>") || body.contains("<!DOCTYPE")) {
                    Log.e("cebelcamobi", "Server returned HTML instead of JSON - likely SSL/certificate issue");
                }
                e.printStackTrace();
            }

            return docJSONArray;

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (ConnectException e) {
            e.printStackTrace();
        } catch (SSLHandshakeException e) {
            e.printStackTrace();
        } catch (SSLProtocolException e) {
            e.printStackTrace();
        } catch (SSLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                is.close();
            }
        }
        // Reached only after a caught exception, so the value is null unless parsing had already
        // finished.
        return docJSONArray;

    }

    /**
     * For example r "filesync" and m "load-and-remove" give rootUrl +
     * "-filesync.html?_m=load-and-remove". p is posted as the raw body and the reply bytes are
     * written to path. Timeouts here are 20 s each.
     */
    private String callInvFoxAPIBinaryResponse(String r, String m, String p, String path) throws IOException {
        String token = getApiToken(myApp);
        if (token == null || token.isEmpty()) {
            return "ERR;Povežite s Čebelca.biz na Prvi strani aplikacije '...' > Poveži dostop";
        }
        String apiUrl = rootUrl + "-" + r + ".html?_m=" + m;
        String auth = token + ":x";
        InputStream is = null;
        boolean success = false;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection();
            String basicAuth = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
            Log.d("cebelcamobi", "ABOUT TO CALL API binary");
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(20000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", basicAuth);
            conn.setRequestProperty("Accept", "text/html");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write(p);
            out.flush();
            int response = conn.getResponseCode();
            Log.d("cebelcamobi", "The response is: " + response);
            // On a non-2xx status the body is only logged, and no file is written or removed by
            // this call.
            if (conn.getResponseCode() / 100 != 2) {
                is = conn.getErrorStream();
                Log.i("Error != 2xx", convertStreamToString(is));
            } else {
                is = conn.getInputStream();
                int n;
                byte[] buffer = new byte[4096];
                // The reply is copied in 4096-byte chunks. If the copy throws, the stream is
                // closed and the partial file deleted before the exception reaches the outer
                // catch.
                OutputStream output = new FileOutputStream(path);
                try {
                    while ((n = is.read(buffer)) != -1) output.write(buffer, 0, n);
                    output.close();
                    // Set only after the whole body is written and the file closed.
                    success = true;
                } finally {
                    if (!success) {
                        output.close();
                        new File(path).delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) is.close();
        }
        // A missing file has length 0. A file under 500 bytes gives the upload-hint error even
        // when the download succeeded; for example a 300-byte 2xx reply. A larger file gives OK
        // only if this run copied it.
        if (new File(path).length() < 500) {
            return "ERR;Ali ste naložili namensko digitalno potrdilo v modro okence na naši spletni strani.";
        } else return success ? "OK;" : "ERR;napaka pri prenosu";
    }

    /**
     * Runs on the UI thread. Checked in order: the missing-items dialog, the success dialog, an OK
     * toast, then an error toast; after that the recorded activity is always called back.
     */
    @Override
    protected void onPostExecute(String result) {
        // Don't show toast if we're showing an AlertDialog for missing inventory items
        if (missingInventoryItemsMessage != null && activity instanceof Activity
                && !((Activity) activity).isFinishing() && !((Activity) activity).isDestroyed()) {
            Activity act = (Activity) activity;
            // 24 dp converted to pixels; for example density 2.0 gives 48 px on every side.
            final int padding = (int) (24 * act.getResources().getDisplayMetrics().density);
            TextView message = new TextView(act);
            message.setText(missingInventoryItemsMessage);
            message.setTextSize(16);
            message.setTextIsSelectable(true);
            message.setPadding(padding, padding, padding, padding);

            // The scroll view keeps a long list of codes readable, and the selectable text lets
            // them be copied.
            ScrollView scrollView = new ScrollView(act);
            scrollView.addView(message);

            // Not cancelable, so only the close button dismisses it.
            new AlertDialog.Builder(act)
                    .setTitle("Šifre artiklov niso bile najdene")
                    .setView(scrollView)
                    .setPositiveButton("Zapri", null)
                    .setCancelable(false)
                    .show();
        } else if (inventorySuccessMessage != null && result.startsWith("OK;") && activity instanceof Activity
                && !((Activity) activity).isFinishing() && !((Activity) activity).isDestroyed()) {
            Activity act = (Activity) activity;
            new AlertDialog.Builder(act)
                    .setTitle("Dokument uspešno ustvarjen")
                    .setMessage(inventorySuccessMessage)
                    .setPositiveButton("Zapri", null)
                    .setCancelable(false)
                    .show();
        } else if (result.startsWith("OK;")) {
            // A bare "OK;" shows no toast.
            if (result.substring(3).length() > 0)
                Toast.makeText(myApp, result.substring(3), Toast.LENGTH_LONG).show();
        } else {
            String message;
            // The "ERR;" prefix is replaced by the error label; any other text is shown whole
            // after the label.
            if (result.startsWith("ERR;")) {
                message = "Napaka: " + result.substring(4);
            } else {
                message = "Napaka: " + result;
            }
            if (message.length() > 0)
                Toast.makeText(myApp, message, Toast.LENGTH_LONG).show();
        }
        // activity learns only success or failure; activity2 gets JSONArrayResult, which is null
        // unless a firm search found results.
        if (activity != null) activity.afterTaskFinished(null, result.startsWith("OK;"));
        if (activity2 != null) activity2.afterTaskFinished(null, JSONArrayResult);
    }


    /**
     * Reads UTF-8 line by line and appends '\n' after each line, so the text ends with a newline.
     * A read error keeps what was read so far, and the stream is closed in every case.
     */
    private String convertStreamToString(InputStream is) throws UnsupportedEncodingException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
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

    // Reads an InputStream and converts it to a String.
    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        reader.read(buffer);
        return new String(buffer);
    }
}
