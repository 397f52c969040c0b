/*
 * Stand-in for the shop's own automation web service, whose URLs and tokens are set in Settings >
 * Program > automation (TaskExternApiCall, services.APICaller, Fiscalizator's bill post). Each
 * path checks its Bearer token from data.json:
 *   POST /automation/order      hands out the oldest waiting order once ({"order_count", "new_tag",
 *                               "tag_name", "pickup_at", "customer_ident", "items"})
 *   GET  /automation/order      only counts them ({"order_count"}; the order check's poll)
 *   POST /automation/order/add  queues an order (JSON body as in data.json), order token
 *   POST /automation/reward     body reward=<code>: a valid code answers its items once
 *   POST /automation/billpost   a finalized bill; parsed by a strict JSON parser and stored
 */
package stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AutomationService {

    /** Bearer token per path name: order, reward, billpost. */
    public final Map<String, String> tokens = new HashMap<>();
    /** Waiting orders, oldest first. */
    public final Deque<JSONObject> orders = new ArrayDeque<>();
    /** Reward codes not used yet, with their items. */
    public final Map<String, JSONArray> rewards = new HashMap<>();
    /** Bills received by the bill post, as parsed. */
    public final List<JsonNode> postedBills = Collections.synchronizedList(new ArrayList<>());

    private final ObjectMapper strict = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    AutomationService(JSONObject data) throws JSONException {
        for (String name : new String[]{"order", "reward", "billpost"}) tokens.put(name, data.getString(name + "_token"));
        JSONArray o = data.getJSONArray("orders");
        for (int i = 0; i < o.length(); i++) orders.add(o.getJSONObject(i));
        JSONObject r = data.getJSONObject("rewards");
        for (Iterator<String> it = r.keys(); it.hasNext(); ) {
            String code = it.next();
            rewards.put(code, r.getJSONArray(code));
        }
    }

    void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String name = path.substring("/automation/".length());
        String body = StubServers.body(ex);
        String token = tokens.get(name.equals("order/add") ? "order" : name);
        if (token == null) {
            StubServers.sendJson(ex, 404, new JSONObject().put("error", "unknown path " + path));
        } else if (!token.equals(StubServers.bearer(ex))) {
            StubServers.sendJson(ex, 401, new JSONObject().put("error", "unauthorized"));
        } else if (name.equals("order")) {
            StubServers.sendJson(ex, 200, order("GET".equals(ex.getRequestMethod())));
        } else if (name.equals("order/add")) {
            JSONObject order = new JSONObject(body);
            order.getJSONArray("items");
            synchronized (orders) {
                orders.add(order);
                StubServers.sendJson(ex, 200, new JSONObject().put("ok", 1).put("order_count", orders.size()));
            }
        } else if (name.equals("reward")) {
            JSONArray items;
            synchronized (rewards) {
                items = rewards.remove(StubServers.form(body.trim()).getOrDefault("reward", ""));
            }
            StubServers.sendJson(ex, 200, new JSONObject().put("reward_valid", items == null ? 0 : 1)
                    .put("items", items == null ? new JSONArray() : items));
        } else {
            postBill(ex, body);
        }
    }

    /** order_count = orders waiting (this one included); the oldest is handed out unless peek. */
    private JSONObject order(boolean peek) throws JSONException {
        synchronized (orders) {
            JSONObject answer = new JSONObject().put("order_count", orders.size());
            if (peek) return answer;
            JSONObject o = orders.poll();
            if (o == null) return answer.put("new_tag", 0).put("items", new JSONArray());
            answer.put("new_tag", o.has("tag_name") ? 1 : 0);
            for (String k : new String[]{"tag_name", "pickup_at", "customer_ident"}) if (o.has(k)) answer.put(k, o.getString(k));
            return answer.put("items", o.getJSONArray("items"));
        }
    }

    /** {"ok":1} for a JSON object with the bill's fields; 400 and no "ok" for anything else. */
    private void postBill(HttpExchange ex, String body) throws Exception {
        JsonNode bill;
        try {
            bill = strict.readTree(body);
        } catch (JsonProcessingException e) {
            StubServers.sendJson(ex, 400, new JSONObject().put("error", "invalid JSON: " + e.getOriginalMessage()));
            return;
        }
        for (String k : new String[]{"location_id", "bill_num", "date_of", "value"}) {
            if (bill == null || !bill.isObject() || !bill.hasNonNull(k)) {
                StubServers.sendJson(ex, 400, new JSONObject().put("error", "missing field " + k));
                return;
            }
        }
        postedBills.add(bill);
        StubServers.sendJson(ex, 200, new JSONObject().put("ok", 1).put("id", postedBills.size()));
    }
}
