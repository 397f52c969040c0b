/*
 * Stand-in for the tax authority's fiscal server (FURS), as TaskFursCall talks to it: HTTPS
 * (TLS 1.2) that needs the client certificate; /v1/cash_registers/echo,
 * /v1/cash_registers/invoices/register (business premise) and /v1/cash_registers/invoices
 * (invoice). Each request JWT is checked against the certificate of the TLS session (RS256
 * signature, subject and serial in its header, tax number in its OU) and its fields are checked;
 * the answer is a JWT signed with the server's key, whose payload holds a fresh MessageID or EOR,
 * or the Error / ErrorMessage that TaskFursCall shows. Registered premises are kept per tax
 * number for the run (starting with those in data.json), so an invoice for an unregistered premise
 * is refused.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class FursServer {

    /** Registered business premise ids per tax number. */
    public final Map<String, Set<String>> premises = new ConcurrentHashMap<>();
    /** Accepted invoices (the request's Invoice object plus "EOR"). */
    public final List<JSONObject> invoices = Collections.synchronizedList(new ArrayList<>());

    private final PrivateKey key;
    private final X509Certificate cert;

    /** A refused request: FURS-style error code and message. */
    private static class Refused extends Exception {
        final String code;

        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Known premises are read from data.json and kept only in memory for the run, so a restart
     * brings back the data.json set. The real fiscal server keeps a premise registered across
     * sessions.
     */
    FursServer(JSONObject data, KeyStore keys, char[] pwd) throws Exception {
        JSONObject known = data.getJSONObject("premises");
        for (Iterator<String> it = known.keys(); it.hasNext(); ) {
            String taxNumber = it.next();
            Set<String> ids = premises.computeIfAbsent(taxNumber, k -> ConcurrentHashMap.newKeySet());
            for (int i = 0; i < known.getJSONArray(taxNumber).length(); i++) ids.add(known.getJSONArray(taxNumber).getString(i));
        }
        String alias = null;
        for (String a : Collections.list(keys.aliases())) if (keys.isKeyEntry(a)) alias = a;
        key = (PrivateKey) keys.getKey(alias, pwd);
        cert = (X509Certificate) keys.getCertificate(alias);
    }

    void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        X509Certificate client = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
        String body = StubServers.body(ex);
        if (path.equals("/v1/cash_registers/echo")) {
            try {
                StubServers.sendJson(ex, 200, new JSONObject().put("EchoResponse", new JSONObject(body).getString("Echo")));
            } catch (JSONException e) {
                StubServers.sendJson(ex, 400, error("S001", "Sporočilo ni v skladu s shemo: " + e.getMessage()));
            }
            return;
        }
        boolean premise = path.equals("/v1/cash_registers/invoices/register");
        if (!premise && !path.equals("/v1/cash_registers/invoices")) {
            StubServers.send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        JSONObject answer;
        try {
            JSONObject payload = verify(body, client);
            answer = premise ? premise(payload, taxNumber(client)) : invoice(payload, taxNumber(client));
        } catch (Refused r) {
            answer = error(r.code, r.getMessage());
        }
        JSONObject wrapped = new JSONObject().put(premise ? "BusinessPremiseResponse" : "InvoiceResponse", answer);
        // written by hand: the client looks for `: "` before the token
        StubServers.sendJson(ex, 200, "{\"token\": \"" + sign(wrapped.toString()) + "\"}");
    }

    /** The payload of the request's JWT after its header and RS256 signature check out for this client. */
    private JSONObject verify(String body, X509Certificate client) throws Exception {
        String[] jwt;
        try {
            jwt = new JSONObject(body).getString("token").split("\\.", -1);
        } catch (JSONException e) {
            throw new Refused("S001", "Sporočilo ni v skladu s shemo (token).");
        }
        if (jwt.length != 3) throw new Refused("S001", "Token ni JWS.");
        Base64.Decoder b64 = Base64.getUrlDecoder();
        String header;
        byte[] signature;
        try {
            header = new String(b64.decode(jwt[0]), StandardCharsets.UTF_8);
            signature = b64.decode(jwt[2]);
            JSONObject h = new JSONObject(header);
            if (!"RS256".equals(h.optString("alg"))) throw new Refused("S003", "Nepodprt algoritem podpisa.");
            if (!client.getSubjectX500Principal().getName().equals(h.optString("subject_name")))
                throw new Refused("S003", "subject_name ne ustreza potrdilu.");
        } catch (IllegalArgumentException | JSONException e) {
            throw new Refused("S001", "Glava tokena ni veljavna.");
        }
        // the serial may not fit a long, so it is read from the header text
        Matcher serial = Pattern.compile("\"serial\"\\s*:\\s*\"?(\\d+)").matcher(header);
        if (!serial.find() || !serial.group(1).equals(client.getSerialNumber().toString()))
            throw new Refused("S003", "serial ne ustreza potrdilu.");
        Signature rs256 = Signature.getInstance("SHA256withRSA");
        rs256.initVerify(client.getPublicKey());
        rs256.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
        if (!rs256.verify(signature)) throw new Refused("S003", "Podpis sporočila ni veljaven.");
        try {
            return new JSONObject(new String(b64.decode(jwt[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            throw new Refused("S001", "Vsebina sporočila ni veljaven JSON.");
        }
    }

    /** The 8-digit OU of the client certificate's subject. */
    private static String taxNumber(X509Certificate c) throws Exception {
        for (Rdn rdn : new LdapName(c.getSubjectX500Principal().getName()).getRdns())
            if (rdn.getType().equalsIgnoreCase("OU") && rdn.getValue().toString().matches("\\d{8}")) return rdn.getValue().toString();
        throw new Refused("S003", "V potrdilu ni davčne številke.");
    }

    private JSONObject premise(JSONObject payload, String taxNumber) throws Exception {
        JSONObject req = object(payload, "BusinessPremiseRequest");
        header(req);
        JSONObject bp = object(req, "BusinessPremise");
        checkTaxNumber(bp, taxNumber);
        String id = text(bp, "BusinessPremiseID", "[0-9a-zA-Z]{1,20}");
        JSONObject ident = object(bp, "BPIdentifier");
        if (ident.has("RealEstateBP")) {
            JSONObject property = object(object(ident, "RealEstateBP"), "PropertyID");
            for (String k : new String[]{"CadastralNumber", "BuildingNumber", "BuildingSectionNumber"}) number(property, k, "\\d{1,5}");
            JSONObject address = object(object(ident, "RealEstateBP"), "Address");
            for (String k : new String[]{"Street", "HouseNumber", "Community", "City"}) text(address, k, ".*\\S.*");
            text(address, "PostalCode", "\\d{4}");
        } else {
            text(ident, "PremiseType", "[ABC]");
        }
        date(bp, "ValidityDate", "yyyy-MM-dd");
        JSONArray suppliers = bp.optJSONArray("SoftwareSupplier");
        for (int i = 0; suppliers != null && i < suppliers.length(); i++) number(suppliers.optJSONObject(i), "TaxNumber", "\\d{8}");
        Set<String> registered = premises.computeIfAbsent(taxNumber, k -> ConcurrentHashMap.newKeySet());
        if (bp.has("ClosingTag")) {
            text(bp, "ClosingTag", "Z");
            registered.remove(id);
        } else {
            registered.add(id);
        }
        return new JSONObject().put("Header", newHeader());
    }

    private JSONObject invoice(JSONObject payload, String taxNumber) throws Exception {
        JSONObject req = object(payload, "InvoiceRequest");
        header(req);
        JSONObject inv = object(req, "Invoice");
        checkTaxNumber(inv, taxNumber);
        date(inv, "IssueDateTime", "yyyy-MM-dd'T'HH:mm:ss");
        text(inv, "NumberingStructure", "[BC]");
        JSONObject id = object(inv, "InvoiceIdentifier");
        String premise = text(id, "BusinessPremiseID", "[0-9a-zA-Z]{1,20}");
        text(id, "ElectronicDeviceID", "[0-9a-zA-Z]{1,20}");
        text(id, "InvoiceNumber", "\\d{1,20}");
        if (!premises.getOrDefault(taxNumber, Set.of()).contains(premise))
            throw new Refused("S005", "Poslovni prostor " + premise + " ni prijavljen.");
        number(inv, "InvoiceAmount", null);
        number(inv, "PaymentAmount", null);
        JSONArray taxes = inv.optJSONArray("TaxesPerSeller");
        if (taxes == null || taxes.length() == 0) throw new Refused("S002", "Manjka TaxesPerSeller.");
        for (int i = 0; i < taxes.length(); i++) {
            JSONObject t = taxes.optJSONObject(i);
            if (t == null || t.length() == 0) throw new Refused("S002", "Prazen TaxesPerSeller.");
            JSONArray vat = t.optJSONArray("VAT");
            if (t.has("VAT") && (vat == null || vat.length() == 0)) throw new Refused("S002", "Prazen VAT.");
            for (int j = 0; vat != null && j < vat.length(); j++)
                for (String k : new String[]{"TaxRate", "TaxableAmount", "TaxAmount"}) number(vat.optJSONObject(j), k, null);
            if (t.has("ExemptVATTaxableAmount")) number(t, "ExemptVATTaxableAmount", null);
        }
        number(inv, "OperatorTaxNumber", "\\d{8}");
        text(inv, "ProtectedID", "[0-9a-fA-F]{32}");
        if (inv.has("SubsequentSubmit") && !(inv.get("SubsequentSubmit") instanceof Boolean))
            throw new Refused("S002", "SubsequentSubmit ni logična vrednost.");
        String eor = UUID.randomUUID().toString();
        invoices.add(new JSONObject(inv.toString()).put("EOR", eor));
        return new JSONObject().put("Header", newHeader()).put("UniqueInvoiceID", eor);
    }

    // ---------------------------------------------------------------- field checks

    private static JSONObject object(JSONObject o, String k) throws Refused {
        JSONObject v = o == null ? null : o.optJSONObject(k);
        if (v == null) throw new Refused("S002", "Manjka " + k + ".");
        return v;
    }

    /** A string field matching regex. */
    private static String text(JSONObject o, String k, String regex) throws Refused {
        Object v = o == null ? null : o.opt(k);
        if (!(v instanceof String) || !((String) v).matches(regex)) throw new Refused("S002", "Neveljavno polje " + k + ": " + v);
        return (String) v;
    }

    /** A JSON number; with regex, an integer whose digits match it. */
    private static Number number(JSONObject o, String k, String regex) throws Refused {
        Object v = o == null ? null : o.opt(k);
        boolean ok = v instanceof Number && (regex == null
                || (!(v instanceof Double || v instanceof Float) && v.toString().matches(regex)));
        if (!ok) throw new Refused("S002", "Neveljavno polje " + k + ": " + v);
        return (Number) v;
    }

    private static void date(JSONObject o, String k, String format) throws Refused {
        String v = text(o, k, ".+");
        SimpleDateFormat f = new SimpleDateFormat(format);
        f.setLenient(false);
        try {
            if (!f.format(f.parse(v)).equals(v)) throw new ParseException(v, 0);
        } catch (ParseException e) {
            throw new Refused("S002", "Neveljaven datum " + k + ": " + v);
        }
    }

    private static void header(JSONObject req) throws Refused {
        JSONObject h = object(req, "Header");
        text(h, "MessageID", "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
        date(h, "DateTime", "yyyy-MM-dd'T'HH:mm:ss");
    }

    private static void checkTaxNumber(JSONObject o, String taxNumber) throws Refused {
        if (!number(o, "TaxNumber", "\\d{8}").toString().equals(taxNumber))
            throw new Refused("S004", "Davčna številka " + o.opt("TaxNumber") + " ni davčna številka potrdila (" + taxNumber + ").");
    }

    // ---------------------------------------------------------------- answers

    private static JSONObject newHeader() throws JSONException {
        return new JSONObject().put("MessageID", UUID.randomUUID().toString())
                .put("DateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
    }

    private static JSONObject error(String code, String message) throws JSONException {
        return new JSONObject().put("Header", newHeader())
                .put("Error", new JSONObject().put("ErrorCode", code).put("ErrorMessage", message));
    }

    /** Compact RS256 JWS of payload, signed with the server's key. */
    private String sign(String payload) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        JSONObject header = new JSONObject().put("alg", "RS256")
                .put("subject_name", cert.getSubjectX500Principal().getName())
                .put("issuer_name", cert.getIssuerX500Principal().getName())
                .put("serial", cert.getSerialNumber().toString());
        String signingInput = b64.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        Signature rs256 = Signature.getInstance("SHA256withRSA");
        rs256.initSign(key);
        rs256.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        return signingInput + "." + b64.encodeToString(rs256.sign());
    }
}
