/*
 * Loads the PKCS12 client certificate from app storage or from a bundled test asset, checks its
 * password and format, picks an alias, and reads the tax id and validity dates from it. The
 * file-check methods turn keystore exceptions into result codes. getClientCertInfo runs the full
 * chain on the stored "cert.p12", using getMyClientCert, then getFirstAlias(KeyStore), then
 * extractTaxId. It reports the first step that fails as an "ERR;"-prefixed message in
 * ClientCertInfo.
 */
package com.alnedor.cebelcamobi.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Pair;

import com.alnedor.cebelcamobi.ApplicationMy;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

public class CertTools {

    /**
     * Status codes returned by the file checks; NOTHING is the starting value and remains when no
     * branch sets another.
     */
    public enum result {NO_FILE, WRONG_PWD, NO_ALIAS, OK, state, WRONG_FORMAT, NOTHING}

    /**
     * With test true, returns the bundled asset "testcert.p12", buffered; otherwise returns the
     * app-private file "cert.p12". Returns null when the source cannot be opened; the caller must
     * close the stream it gets.
     */
    public static InputStream getMyClientCert(Context context, boolean test) {
        if (test) {
            AssetManager assetManager = context.getAssets();
            try {
                InputStream istr = assetManager.open("testcert.p12");
                InputStream bi = new BufferedInputStream(istr);
                return bi;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            try {
                return context.openFileInput("cert.p12");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Returns the first alias that has a private key entry; if there is none, the first alias not
     * starting with "TaxCA" or "Tax CA". An empty string means nothing matched or a
     * KeyStoreException occurred, and getClientCertInfo treats that as a missing alias.
     */
    public static String getFirstAlias(KeyStore keyStore) {
        try {
            Enumeration<String> aliases = keyStore.aliases();
            // Preferred: first alias that has a private key entry.
            while (aliases.hasMoreElements()) {
                String candidate = aliases.nextElement();
                if (keyStore.isKeyEntry(candidate)) {
                    return candidate;
                }
            }
            // Fallback: first alias that isn't a "TaxCA" trust anchor, regardless
            // of what order aliases() returns them in.
            Enumeration<String> aliases2 = keyStore.aliases();
            while (aliases2.hasMoreElements()) {
                String candidate = aliases2.nextElement();
                if (!candidate.startsWith("TaxCA") && !candidate.startsWith("Tax CA")) {
                    return candidate;
                }
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Loads fileName as PKCS12 with pwd and returns the status together with the last alias
     * enumerated, or "" if loading failed before the aliases were read. A successful load leaves
     * the status at NOTHING, not OK.
     */
    public static Pair<result, String> getFirstAlias(Context context, String fileName, String pwd) {
        String alias = "";
        result res = result.NOTHING;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = context.openFileInput(fileName);
            InputStream bi = new BufferedInputStream(fileInputStream);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(fileInputStream, pwd.toCharArray());
            Enumeration<String> aliases = keyStore.aliases();
            // The last alias in the keystore wins
            while (aliases.hasMoreElements()) {
                alias = aliases.nextElement();
            }
        } catch (CertificateException e) {
            res = result.WRONG_PWD;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            res = result.NO_FILE;
            e.printStackTrace();
        } catch (KeyStoreException e) {
            res = result.WRONG_PWD;
        } catch (IOException e) {
            // Format and password errors are told apart only by text in the exception message; a
            // null message, or text matching neither phrase, leaves the status at NOTHING.
            if (e.getMessage() != null) {
                if (e.getMessage().indexOf("does not represent PKCS12") > -1) {
                    res = result.WRONG_FORMAT;
                } else if (e.getMessage().indexOf("wrong password or corrupted") > -1) {
                    e.printStackTrace();
                    res = result.WRONG_PWD;
                }
            }
        } finally {
            // Closing here releases the file even when load throws.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return new Pair<>(res, alias);
    }


    /**
     * Returns OK only when the keystore loads with pwd. IOException maps to WRONG_FORMAT or
     * WRONG_PWD by its message text, and other text keeps NOTHING. NoSuchAlgorithmException,
     * CertificateException and ClassCastException map to WRONG_FORMAT, and KeyStoreException maps
     * to WRONG_PWD.
     */
    public static result checkCertPassword(Context context, String fileName, String pwd) {
        result res = result.NOTHING;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = context.openFileInput(fileName);
            InputStream bi = new BufferedInputStream(fileInputStream);

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(bi, pwd.toCharArray());
            res = result.OK;
        } catch (IOException e) {
            if (e.getMessage() != null) {
                if (e.getMessage().indexOf("does not represent PKCS12") > -1) {
                    res = result.WRONG_FORMAT;
                } else if (e.getMessage().indexOf("wrong password or corrupted") > -1) {
                    e.printStackTrace();
                    res = result.WRONG_PWD;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            res = result.WRONG_FORMAT;
        } catch (CertificateException e) {
            e.printStackTrace();
            res = result.WRONG_FORMAT;
        } catch (KeyStoreException e) {
            res = result.WRONG_PWD;
        } catch (ClassCastException e) {
            e.printStackTrace();
            res = result.WRONG_FORMAT;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Extract the 8-digit tax ID from a certificate's Subject DN.
     * Searches all OU (organizationalUnitName) RDNs for an 8-digit numeric value,
     * using RFC2253 format to ensure reliable parsing.
     *
     * @return the 8-digit tax ID string, or null if not found
     */
    public static String extractTaxId(X509Certificate cert) {
        // The DN is split on every comma, and the first OU whose whole value is eight digits wins.
        // For "CN=Shop,OU=12345678,O=Org" this returns "12345678", while OU=123456789 or
        // OU=1234567A is skipped. Any exception is logged and yields null.
        if (cert == null) return null;
        try {
            String dn = cert.getSubjectX500Principal().getName(X500Principal.RFC2253);
            Log.i("CertTools", "Parsing DN: " + dn);
            String[] parts = dn.split(",");
            for (String part : parts) {
                String trimmed = part.trim();
                // OU can appear as "OU=..." or "ou=..."
                if (trimmed.regionMatches(true, 0, "OU=", 0, 3)) {
                    String value = trimmed.substring(3).trim();
                    // 8-digit numeric value = this is the tax ID
                    if (value.matches("\\d{8}")) {
                        Log.i("CertTools", "Found tax ID: " + value);
                        return value;
                    }
                }
            }
            Log.w("CertTools", "No 8-digit OU found in DN: " + dn);
        } catch (Exception e) {
            Log.e("CertTools", "Failed to extract tax ID from certificate", e);
        }
        return null;
    }

    /**
     * Runs the checks in order and stops at the first failure, writing its message to errorStr:
     * the cert file is present, PKCS12 is available, a password is set, an alias is found, the key
     * is recoverable with the password, a tax id is present, and it equals the company's. An empty
     * errorStr on return means every check passed.
     */
    public static ClientCertInfo getClientCertInfo(ApplicationMy applicationMy) {
        ClientCertInfo certInfo = new ClientCertInfo();
        InputStream is = null;
        try {
            is = CertTools.getMyClientCert(applicationMy, false);

            // getMyClientCert(false) returns null when "cert.p12" cannot be opened, so this branch
            // reports that no certificate was imported.
            if (is == null) {
                certInfo.errorStr = "ERR;Ali ste uvozili namensko digitalno potrdilo?";
            } else {
                // The password is read before the keystore is created, but a null password is
                // reported only after getInstance succeeds.
                String password = applicationMy.getCertPassword(false);
                //lets convert it into KeyStore object for further meddling with it
                KeyStore ks = KeyStore.getInstance("PKCS12");
                if (ks == null) {
                    certInfo.errorStr = "ERR;naprava ne omogo\u010da PKCS12 algoritma";
                } else {
                    if (password == null) {
                        certInfo.errorStr = "ERR;geslo za potrdilo ni nastavljeno";
                    } else {
                        ks.load(is, password.toCharArray());
                        String alias = CertTools.getFirstAlias(ks);
                        if (alias.isEmpty()) {
                            certInfo.errorStr = "ERR;Alias v potrdilu ni bil najden. Javite podpori.";
                        } else {
                            // The returned key is discarded; the call checks that the private key
                            // can be recovered with the same password and throws
                            // UnrecoverableKeyException otherwise.
                            ks.getKey(alias, password.toCharArray());
                            // The dates are copied before the tax id check, so notBefore and
                            // notAfter are filled even when a tax id error is returned.
                            X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                            certInfo.notAfter = cert.getNotAfter();
                            certInfo.notBefore = cert.getNotBefore();
                            Log.i("CertTools", "Legacy DN format: " + cert.getSubjectDN().toString());
                            String vat = extractTaxId(cert);
                            if (vat == null) {
                                certInfo.errorStr = "ERR;Dav\u010dna v potrdilu ni bila najdena. Javite podpori.";
                            } else if (!vat.equals(MyUtils.getRightTaxId(applicationMy.state.getTax_id(), false))) {
                                certInfo.errorStr = "ERR;Dav\u010dna v potrdilu (" + vat + ") ni enaka va\u0161i dav\u010dni.";
                            } else {
                                // On success errorStr stays empty; the subject, issuer and serial
                                // number are only logged.
                                Log.i("mobipos", cert.getSubjectDN().toString());
                                Log.i("mobipos", cert.getSubjectX500Principal().getName());
                                Log.i("mobipos", cert.getIssuerDN().toString());
                                Log.i("mobipos", cert.getIssuerX500Principal().getName());
                                Log.i("mobipos", cert.getSerialNumber()+"");
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Each checked exception type gets its own "ERR;" message, and fields set before the
            // throw are kept.
            e.printStackTrace();
            certInfo.errorStr = "ERR;Napaka pri branju datoteke.";
        } catch (CertificateException e) {
            e.printStackTrace();
            certInfo.errorStr = "ERR;Napaka digitalnega potrdila.";
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            certInfo.errorStr = "ERR;Manjkajo\u010di algoritem dig. potrdila.";
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
            certInfo.errorStr = "ERR;Napaka pri branju klju\u010da dig. potrdila.";
        } catch (KeyStoreException e) {
            e.printStackTrace();
            certInfo.errorStr = "ERR;Napaka pri shrambi potrdil.";
        } finally {
            // The stream from getMyClientCert is closed here on every path once it has been
            // opened.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return certInfo;
    }

}
