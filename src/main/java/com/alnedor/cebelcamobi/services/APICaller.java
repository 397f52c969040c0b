package com.alnedor.cebelcamobi.services;

import android.os.Handler;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The order check of CheckForProposalService. It runs on a worker thread and posts the number of
 * waiting orders to the client through its handler.
 */
public class APICaller {

    /**
     * Asks the automation order URL with GET (Bearer token as TaskExternApiCall sends it), which
     * only counts the waiting orders (TaskExternApiCall's POST takes one), and reads "order_count"
     * from the JSON answer. A failed call reports nothing.
     */
    public static void CallAPI(String url, String token, CheckForProposalService service, Handler clientHandler, CheckForProposalService.ServiceCallback callback) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            if (token != null && !token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Accept", "application/json");

            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            } finally {
                reader.close();
            }

            final int count = new JSONObject(body.toString()).getInt("order_count");
            clientHandler.post(() -> callback.refreshProposalWaitingNotification(count));
        } catch (Exception e) {
            Log.e("cebmobi:service", "order check failed", e);
        }
    }
}
