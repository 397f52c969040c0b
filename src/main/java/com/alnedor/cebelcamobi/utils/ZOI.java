/*
 * Builds the digit bar code and the protected code of a bill. getBarcodeString joins a prefix, the
 * tax id and a timestamp, then appends calculateControlDigit. calculateZOI loads the client
 * keystore through the application object and checks that the certificate's tax id matches the
 * user's. It then signs the bill fields with SHA256withRSA and returns the MD5 hex of the
 * signature, or a string starting with "ERR;" that describes the failure. toDecimalForm rewrites a
 * hex string as 39 decimal digits.
 */
package com.alnedor.cebelcamobi.utils;

import android.content.Context;
import android.util.Log;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.records.RecordBill;
import com.alnedor.cebelcamobi.records.RecordBillInfo;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ZOI {

    /**
     * Digit sum modulo 10: "1234" sums to 10 and gives 0. A non-digit character throws
     * NumberFormatException, so the prefix must be digits too.
     */
    public static int calculateControlDigit(String barcode) {
        int sum = 0;
        for (int i=0;i<barcode.length();i++) {
            sum = sum + Integer.parseInt("" + barcode.charAt(i));
        }

        return (sum % 10);
    }

    public static String getBarcodeString(String codePrefix, String taxId, Date timeCreated) {
        // "SI" and "si" are removed before trimming, so "SI 12345678" becomes "12345678". The date
        // pattern then adds 12 digits, two each for year, month, day, hour, minute and second.
        String code = codePrefix +
                taxId.replace ("SI", "").replace ("si", "").trim() +
                (new SimpleDateFormat("yyMMddHHmmss").format(timeCreated));
        // The control digit covers the whole code, prefix included.
        code = code + calculateControlDigit(code);
        return code;
    }

	public static String calculateZOI(Context appContext, RecordBill value, RecordBillInfo infoBill, ApplicationMy app, boolean isTest) {
        // The fields are joined in this fixed order with no separators; changing the order or any
        // field's text form changes the signature.
        String plainText = infoBill.getTax_id() +
				value.getDate_created() + value.getDoc_num() +
				infoBill.getLocation_id() + infoBill.getRegister_id() + 
				infoBill.getBill_amount();

        Log.i("cebmobi", " === ZOI CALC === ");
        Log.i("cebmobi", plainText);

        byte[] encryptedText = null;
        KeyStore clientKeystore;

        // Errors are returned, not thrown, as a string beginning with "ERR;" and a message, so
        // callers must check that prefix before using the result. A null keystore or certificate,
        // for example, ends in the NullPointerException branch.
        try {
            String certPass = app.getCertPassword(isTest);
            clientKeystore = app.getClientKeystore(isTest, certPass);
            Log.i("cebmobi", "CERT: #5");

            String keyStoreAlias = CertTools.getFirstAlias(clientKeystore);
            Log.i("cebmobi", "CERT: #6");
            // An empty alias is turned into a message for the user instead of a failed key lookup.
            if (keyStoreAlias.isEmpty()) {
                return "ERR;Alias v potrdilu ni bil najden. Javite podpori.";
            }

            X509Certificate clientCert =(X509Certificate)clientKeystore.getCertificate(keyStoreAlias);
            Log.i("cebmobi", "CERT: #7");

            Log.i("ZOI", "Legacy DN format: " + clientCert.getSubjectDN().toString());

            // find the tax id in certificate
            String taxId = CertTools.extractTaxId(clientCert);

            Log.i("cebmobi", "CERT: #8");

            if (taxId == null) {
                return "ERR;Davčna potrdilu ni bila najdena. Javite podpori.";
            } else {
                // The certificate's tax id must equal the user's tax id as adjusted by
                // getRightTaxId for test or production mode.
                if (!taxId.equals(MyUtils.getRightTaxId(app.state.getTax_id(), isTest))) {
                    return "ERR;Davčna (" + taxId + "|" + app.state.getTax_id() + ") ni enaka vaši davčni.";
                }
            }

            Log.i("cebmobi", "CERT: #9");

            // The same password opens both the keystore and its private key.
            Key pk = clientKeystore.getKey(keyStoreAlias, certPass.toCharArray());
            Log.i("cebmobi", "CERT: #10");

            Signature dsa=Signature.getInstance("SHA256withRSA");
            dsa.initSign((PrivateKey) pk);

            // getBytes uses the platform default charset, so the bytes of any non-ASCII characters
            // in the fields depend on it.
            dsa.update(plainText.getBytes());

            // The raw signature is as long as the key modulus, for example 256 bytes for a
            // 2048-bit key. It is reduced to an MD5 hex string below.
            encryptedText = dsa.sign();

            Log.i("cebmobi", "CERT: #11");

        } catch (GeneralSecurityException e) {
    		e.printStackTrace();
            return "ERR;splošna napaka s potrdilom";
    	} catch (NullPointerException e) {
    		e.printStackTrace();
            return "ERR;napaka nule";
    	} catch (Exception e) {
            e.printStackTrace();
            return "ERR;napaka pri izračunu ZOI";
        }


    	// MD5 yields 16 bytes, so a successful result is 32 lowercase hex characters.
    	return md5Java(encryptedText);

    }

    public static String toDecimalForm(String baseForm) {
        Log.i("ZOI-base", baseForm);
        // Parses the string as hex and prints it in base 10 with 39 digits, zero-padded (the
        // bar code's fixed width): "ff" gives "000...0255". Non-hex input throws NumberFormatException.
        String decimalForm = String.format("%039d", new BigInteger(baseForm, 16));
        Log.i("ZOI-decimal", baseForm);

        // A 32-digit hex value is at most 2^128-1, which has 39 decimal digits, so it fits the
        // width. Longer input just gives more digits, since %039d only pads.
        return decimalForm;
    }


    public static final String md5Hex(byte[] bs) {
        MessageDigest msgDigest = null;
        try {
            msgDigest = MessageDigest.getInstance("MD5");
            msgDigest.update(bs);

            byte[] bytes = msgDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                String s = Integer.toHexString(b & 0xFF);
                while (s.length() < 2) s = "0" + s;
                sb.append(s);
            }

            String s = sb.toString();
            return s;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returns an empty string, not null, when MD5 is unavailable.
        return "";
    }


    /**
     * Converts the given byte[] to a MD5 hash.
     */
    private static String md5Java(byte[] digest) {
        try {
            byte[] buffer = digest;
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();

            // Hashes the whole input in one call; the output is always 16 bytes.
            byte[] md5sum = md.digest(buffer);
            String hex = "";
            sb.setLength(0);

            for (int j=0; j<md5sum.length; j++) {
                // %02x keeps leading zeros, giving the same padding as md5Hex.
                hex = String.format("%02x", md5sum[j] & 0xff);
                sb.append(hex);
            }

            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }


}
