/*
 * Sends one fiscal-reporting request per task run to the FURS cash-register service and turns the
 * reply into a user-facing outcome. A caller creates the task and calls tryExecuteCommand, which
 * stores the command and activity and starts the AsyncTask. doInBackground then runs callFursAPI:
 * it loads the client certificate, trusts one bundled CA over TLS 1.2, builds a JSON payload,
 * signs it as an RS256 JWT and posts it. Errors raised in the background step become strings
 * starting with "ERR;". onPostExecute extracts the payload of a good reply and hands it to the
 * matching result_* handler, which parses it, updates records, shows a toast and calls
 * afterTaskFinished.
 */
package com.alnedor.cebelcamobi.utils;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.activities.ActivityWithAsyncTask;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceBillInfo;
import com.alnedor.cebelcamobi.datasources.DataSourceLocation;
import com.alnedor.cebelcamobi.records.RecordBill;
import com.alnedor.cebelcamobi.records.RecordBillInfo;
import com.alnedor.cebelcamobi.records.RecordFirm;
import com.alnedor.cebelcamobi.records.RecordLocation;
import com.alnedor.cebelcamobi.records.RecordTax;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.TlsVersion;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * The input is one command. The result is either "ERR;<message>", the raw reply body, or "" for a
 * dry run. Each instance holds its own client and mode, fixed in the constructor.
 */
public class TaskFursCall extends AsyncTask  < CommandTaskFursCall, Void, String >
{

    /**
     * Base URL for the live service. The constructor chooses between this and rootUrlTest once per
     * task.
     */
    static String rootUrlProduction = "https://blagajne.fu.gov.si:9003/v1";
    static String rootUrlTest = "https://blagajne-test.fu.gov.si:9002/v1";

    /**
     * Every request path is appended to this, e.g. rootUrl + "/cash_registers/echo". It is fixed
     * at construction, so a later change of the test_mode setting does not affect a task that
     * already exists.
     */
    String rootUrl;

    ApplicationMy myApp;
    /**
     * tryExecuteCommand sets this before execute. produceTaxesForFursBill, onPostExecute and the
     * result_* handlers all read it.
     */
    private CommandTaskFursCall currentCommand;
    /**
     * Each result handler calls afterTaskFinished on it with the command and a success flag.
     */
    ActivityWithAsyncTask activity;

    /**
     * Each task has its own client. callFursAPI replaces the client's socket factory and
     * connection specs before sending.
     */
    OkHttpClient client;

    /**
     * Selects the URL, which certificate and password are loaded, the tax-ID form from
     * MyUtils.getRightTaxId and the wording of the toasts.
     */
    boolean testMode;

    /**
     * This is a constant true, so the certificate, trust and TLS 1.2 block in callFursAPI always
     * runs. That block is also the only place where the signing key and certificate are loaded.
     */
    static final boolean forceTLS12 = true;


    /**
     * Follows the stored test_mode setting. The false passed as testMode is overwritten by that
     * setting in the other constructor.
     */
    public TaskFursCall( ApplicationMy myApp )
    {
        this( myApp, false, false );  // false = don't ignore test_mode setting,
    }                                 // ...for testMode unimportant.

    /**
     * With ignoreTestMode false, the testMode parameter is replaced by myApp.state.isTest_mode().
     * For example, arguments (false, true) with a stored setting of false give the production URL.
     * With ignoreTestMode true, the caller's testMode decides.
     */
    public TaskFursCall( ApplicationMy myApp, boolean ignoreTestMode, boolean testMode)
    {
        rootUrlProduction = "https://blagajne.fu.gov.si:9003/v1";
        this.myApp = myApp;

        // When ignoreTestMode is true, use the provided testMode
        // Otherwise, use the test_mode from app state settings
        if (!ignoreTestMode)
        {
            // This assigns the parameter, not the field; the field is copied from it just below.
            testMode = myApp.state.isTest_mode();
        }

        // Store the final testMode value
        this.testMode = testMode;

        // Set URL based on mode
        rootUrl = this.testMode ? rootUrlTest : rootUrlProduction;

        // Initialize client
        client = new OkHttpClient();

        // All three timeouts are 20 seconds. A connect or read that takes longer raises
        // SocketTimeoutException, which callFursAPI turns into an "ERR;" timeout message.
        client.setConnectTimeout( 20, TimeUnit.SECONDS ); // connect timeout
        client.setReadTimeout( 20, TimeUnit.SECONDS );    // socket timeout
        client.setWriteTimeout( 20, TimeUnit.SECONDS );

    }

    /**
     * Returns true while the current time is at or before a fixed cutoff date. It also returns
     * true when parsing that date fails, because the parsed value then stays null.
     */
    private boolean shouldCallTempServer()
    {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        String tempServiceEndDate = "17/12/2023";
        Date tempServiceEndDateD = null; // permanent

        try
        {
            tempServiceEndDateD = formatter.parse( tempServiceEndDate );
        }
        catch( ParseException e )
        {
            e.printStackTrace();
        }

        // The null test comes first, so a failed parse yields true instead of dereferencing null.
        return (tempServiceEndDateD == null) || ((System.currentTimeMillis()<=tempServiceEndDateD.getTime()));
    }

    /**
     * Same as tryExecuteCommand, but the caller does not learn whether the task started.
     */
    public void execute_command( CommandTaskFursCall command, ActivityWithAsyncTask act )
    {
        tryExecuteCommand( command, act );
    }

    /**
     * Returns false without starting the task when no network is available, after myApp notifies
     * the user; in that case no result handler runs. An AsyncTask instance can be executed only
     * once, so each command needs a new TaskFursCall.
     */
    public boolean tryExecuteCommand( CommandTaskFursCall command, ActivityWithAsyncTask act )
    {
        // Both fields are assigned before execute, so the background step and onPostExecute find
        // them set.
        currentCommand = command;
        activity = act;

        if ( myApp.isNetworkAvailable() )
        {
            this.execute( currentCommand );
            return true;
        }
        else
        {
            myApp.notifyNoInternet();
        }

        return false;
    }

    /**
     * Runs off the main thread and turns exceptions from callFursAPI into "ERR;" strings with a
     * Slovenian message. For an IOException the text is chosen by substring match on its message:
     * a message containing "Unable to resolve host" gives the domain-not-found text, and "Timeout"
     * is matched case-sensitively.
     */
    @Override
    protected String doInBackground( CommandTaskFursCall... params )
    {
        try
        {
            return callFursAPI( params[ 0 ] );
        }
        catch ( java.io.IOException e )
        {
            e.printStackTrace();
            // This stays empty only when getMessage() is null. Any non-null message reaches at
            // least the general sending-error text, so the unknown-error string is used only for a
            // null message.
            String errorMessage = "";

            if ( e.getMessage() != null )
            {
                if ( e.getMessage().indexOf( "Unable to resolve host" ) > -1 )
                {
                    errorMessage = "FURS domena ni bila najdena.";
                }
                else if ( e.getMessage().indexOf( "Handshake failed" ) > -1 )
                {
                    errorMessage = "TSL težava pri komunikaciji s FURS.";
                }
                else if ( e.getMessage().indexOf( "Timeout" ) > -1 )
                {
                    errorMessage = "Timeout pri komunikaciji s FURS.";
                }
                else if ( e.getMessage().indexOf("Connection reset by peer") > -1 )
                {
                    errorMessage = "FURS strežnik je prekinil povezavo. Poskusite še enkrat.";
                }
                else
                {
                    errorMessage = "Napaka pri pošiljanju podatkov na FURS strežnik.";
                }
            }

            if ( ! errorMessage.isEmpty() )
            {
                return "ERR;"+errorMessage;
            }
            else
            {
                return "ERR;Neznana napaka";
            }
        }
        catch ( java.security.cert.CertificateException e )
        {
            e.printStackTrace();
            return "ERR;Napaka s certifikatom.";
        }
        catch ( java.security.NoSuchAlgorithmException e )
        {
            e.printStackTrace();
            return "ERR;Manjkajoč algoritem.";
        }
        catch ( java.security.KeyStoreException e )
        {
            e.printStackTrace();
            return "ERR;Napaka z hrambo ključev.";
        }
        catch ( java.security.KeyManagementException e )
        {
            e.printStackTrace();
            return "ERR;Napaka z upraviteljem ključev.";
        }
        catch ( TimeoutException e )
        {
            e.printStackTrace();
            return "ERR;Neodzivnost furs strežnika.";
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            // Every other exception, runtime ones included, ends here with its localized message
            // appended after "ERR;".
            return "ERR;Napaka: "+e.getLocalizedMessage();
        }
    }


    // Extracts the payload segment of the JWT contained in the server response.
    String stupidParseOutJTWString( String jwt )
    {
        // Worked example: for {"token": "aaa.bbb.ccc"}, pos1 points at ': "', pos2 at the first
        // dot and pos3 at the second. substring(pos2+1, pos3+1) is "bbb.", and removing dots
        // leaves "bbb", the base64url payload. Starting the search at pos1+4 skips the colon,
        // space, quote and the first character of the token.
        int pos1 = jwt.indexOf( ": \"" );
        int pos2 = jwt.indexOf( ".", pos1+4 );
        int pos3 = jwt.indexOf( ".", pos2+1 );

        // If the marker or either dot is missing, one of the differences is zero or negative and
        // "" is returned. onPostExecute then decodes an empty payload.
        if ( pos2 - pos1 > 0 && pos3 - pos2 > 0 )
        {
            return jwt.substring( pos2+1, pos3+1 ).replace( ".", "" );
        }
        else
        {
            return "";
        }
    }



    /**
     * Acts only for REPORT_BILL or REPORT_BILL_AFTER on a bill with doc_type 2 and a positive
     * id_bill_ref. It loads the referenced bill and its info and returns a ReferenceInvoice
     * fragment that begins with a comma, to be appended after ProtectedID. In every other case it
     * returns "", leaving the bill JSON unchanged.
     */
    private String _maybeGenerateReferenceJSON( CommandTaskFursCall command, RecordBill bill )
    {
        if
        (
            ( command.getActionType() == CommandTaskFursCall.action.REPORT_BILL || command.getActionType() == CommandTaskFursCall.action.REPORT_BILL_AFTER )
            &&
            bill.getDoc_type()==2 && bill.getId_bill_ref() > 0
        )
        {
            // withOpenDbRecord is overridden so that goGetRecord looks up the referenced id. Both
            // anonymous data sources capture bill from the parameter.
            DataSourceBillInfo dsBillInfo = new DataSourceBillInfo( myApp.getApplicationContext() )
            {
                @Override
                public RecordBillInfo withOpenDbRecord()
                {
                    return getRecord( bill.getId_bill_ref() );
                }
            };
            RecordBillInfo billInfoRef = dsBillInfo.goGetRecord();

            DataSourceBill dsBill = new DataSourceBill( myApp.getApplicationContext() )
            {
                @Override
                public RecordBill withOpenDbRecord()
                {
                    return getRecord( bill.getId_bill_ref() );
                }
            };
            RecordBill billRef = dsBill.goGetRecord();

            // Identifier values go through JSONObject.quote so quotes or backslashes cannot break
            // the JSON. The invoice number is turned into a string first, so it is sent quoted.
            String referenceJSON =     ",\n \"ReferenceInvoice\": [{\"ReferenceInvoiceIdentifier\": {\n" +
            " \"BusinessPremiseID\": "  + JSONObject.quote( billInfoRef.getLocation_id() ) + ",\n" +
            " \"ElectronicDeviceID\": " + JSONObject.quote( billInfoRef.getRegister_id() ) + ",\n" +
            " \"InvoiceNumber\": "      + JSONObject.quote( "" + billRef.getDoc_num() ) + "\n" +
            "}\n" +
            ", \"ReferenceInvoiceIssueDateTime\": " + JSONObject.quote( billRef.getDate_created() ).toString() + "\n}]";


            return referenceJSON;
        }

        return "";
    }


    /**
     * Works in three steps: certificate and TLS setup, then one request chosen by action type,
     * then the call, which is skipped on a dry run, returning the raw body. Network errors from
     * the call are caught inside. Exceptions from the CA setup and from reading the body propagate
     * to doInBackground.
     */
    private String callFursAPI( CommandTaskFursCall command )
        throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException,
        KeyManagementException, TimeoutException, SocketTimeoutException, UnknownHostException,
        ConnectException, SSLException, SSLHandshakeException, SSLProtocolException
    {
        // Only the certificate block below fills these. REPORT_LOCATION and the bill reports use
        // them to sign.
        Key privateKey = null;
        X509Certificate myCertNew = null;

        KeyManagerFactory kmf;


        Log.i( "CEBMOBI", "Fiscalize Task #1: call furs api start" );


        if ( forceTLS12 )
        {
            // Load client digital certificate.
            InputStream clientCert = null;
            try
            {
                // Returns early with an "ERR;" message asking whether the dedicated certificate
                // was imported when nothing is stored for the current mode.
                clientCert = CertTools.getMyClientCert( myApp, testMode );

                if ( clientCert == null)
                {
                    return "ERR;Ali ste uvozili namensko digitalno potrdilo?";
                }

                // Both the password and the certificate depend on testMode, so test and production
                // credentials are kept apart.
                String CERT_PASSWORD = myApp.getCertPassword( testMode );
                KeyStore keyStorage = KeyStore.getInstance("PKCS12");

                if ( keyStorage == null )
                {
                    return "ERR;naprava ne omogoča PKCS12 algoritma";
                }

                if ( CERT_PASSWORD == null )
                {
                    return "ERR;geslo za potrdilo ni nastavljeno";
                }

                // A wrong password or a file that is not PKCS12 throws IOException. The catch
                // below maps these to specific messages by matching the exception text.
                keyStorage.load ( clientCert, CERT_PASSWORD.toCharArray() );

                String alias = CertTools.getFirstAlias(keyStorage);

                Log.i( "CEBMOBI", "Fiscalize Task #2: loaded cert" );

                if ( alias.isEmpty() )
                {
                    return "ERR;Alias v potrdilu ni bil najden. Javite podpori.";
                }

                privateKey = keyStorage.getKey(alias, CERT_PASSWORD.toCharArray());

                final java.security.cert.X509Certificate lMyCertNew = (java.security.cert.X509Certificate) keyStorage.getCertificate(alias);

                Log.i("TaskFursCall", "Legacy DN format: " + lMyCertNew.getSubjectDN().toString());

                myCertNew = lMyCertNew;

                // The tax number read from the certificate must equal the firm's tax number after
                // getRightTaxId adjusts it for testMode. On a mismatch the message shows the
                // certificate's number so the user can compare the two.
                String taxIdOnCert = CertTools.extractTaxId( myCertNew );

                if ( taxIdOnCert == null )
                {
                    return "ERR;Davčna v potrdilu ni bila najdena. Javite podpori.";
                }

                String taxIdFirm = MyUtils.getRightTaxId( myApp.state.getTax_id(), testMode );

                if ( !  taxIdOnCert.equals( taxIdFirm ) )
                {
                    return "ERR;Davčna v potrdilu (" + taxIdOnCert + ") ni enaka vaši davčni.";
                }

                // Built from the same key store and password. During the TLS handshake it presents
                // the client certificate.
                kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStorage, CERT_PASSWORD.toCharArray());

                Log.i( "CEBMOBI", "Fiscalize Task #3: cert setup" );
            }
            catch ( GeneralSecurityException e )
            {
                e.printStackTrace();
                return "ERR;splošna napaka s potrdilom";
            }
            catch (java.io.IOException e)
            {
                e.printStackTrace();

                if ( e.getMessage() != null )
                {
                    if ( e.getMessage().indexOf( "keystore password was incorrect" ) > -1 )
                    {
                        return "ERR;napačno geslo za digitalno potrdilo";
                    }
                    else if ( e.getMessage().indexOf( "Detect premature EOF" ) > -1 )
                    {
                        return "ERR;datoteka ni veljavno p12 digitalno potrdilo";
                    }
                    else if ( e.getMessage().indexOf( "stream does not represent a PKCS12 key store" ) > -1 )
                    {
                        return "ERR;Digitalno potrdilo ni uspešno uvoženo. Prosim uvozite ga ponovno.";
                    }
                }

                return "ERR;napaka IO";
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();

                return "ERR;napaka nule";
            }
            finally
            {
                // Closes the certificate stream on every path, including the early returns above.
                if ( clientCert != null )
                {
                    clientCert.close();
                }
            }

                // For server trust, the CA certificate is read from the app assets into a new key
                // store holding only that entry. The trust manager therefore accepts server chains
                // from that CA, not the device's default roots.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream sigoConnClientCert = null;

                AssetManager amgr = myApp.getAssets();
                try
                {
                    // If the asset cannot be opened, the error is only printed. The stream stays
                    // null, and generating the certificate below fails instead.
                    sigoConnClientCert = amgr.open("sigov-ca2.xcert.crt"); // Root CA cert.
                }
                catch ( IOException e1 )
                {
                    e1.printStackTrace();
                }

                // Load CA cert.
                InputStream fileCaCert = new BufferedInputStream(sigoConnClientCert);
                Certificate ca;
                try
                {
                    ca = cf.generateCertificate(fileCaCert);
                    System.out.println("ca=" + ( (X509Certificate) ca ).getSubjectDN());
                }
                finally
                {
                    fileCaCert.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore sigoConnKeyStore = KeyStore.getInstance(keyStoreType);
                // load(null, null) initialises an empty in-memory key store, which must happen
                // before setCertificateEntry.
                sigoConnKeyStore.load(null, null);
                sigoConnKeyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(sigoConnKeyStore);

                Log.i( "CEBMOBI", "Fiscalize Task #1: setting up server CA" );

                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLSv1.2");

                // The key managers supply the client certificate and the trust managers the
                // bundled CA. Passing null selects the default random source.
                context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

                // Tls12SocketFactory wraps the context's factory. Together with the ConnectionSpec
                // below, TLS 1.2 is the only version offered.
                SSLSocketFactory sslSocketFactory = new Tls12SocketFactory( context.getSocketFactory() );

            client.setSslSocketFactory( sslSocketFactory );

            // Starts from the MODERN_TLS cipher suites but restricts the versions to TLS 1.2. The
            // single-entry list replaces the client's default specs.
            ConnectionSpec cs = new ConnectionSpec.Builder( ConnectionSpec.MODERN_TLS )
                                                  .tlsVersions( TlsVersion.TLS_1_2 )
                                                  .build();

            client.setConnectionSpecs(Collections.singletonList(cs));
        }


        // Each action block below assigns request. The bill block comes last.
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        Request request = null;

        Log.i( "CEBMOBI", "Fiscalize Task #6: before making request" );

        // ECHO posts a fixed, unsigned JSON body. onPostExecute checks the reply for "test-ok".
        if ( command.getActionType() == CommandTaskFursCall.action.ECHO )
        {
            String test_echo = "{\"Echo\": \"test-ok\"}";
            RequestBody body = RequestBody.create( mediaType, test_echo );
            request = new Request.Builder()
                .url( rootUrl + "/cash_registers/echo" )
                .post( body )
                .build();
        }


        // TEST_LOCATION posts a fixed token string stored in the code to the premise-registration
        // endpoint. The loaded key is not used.
        if ( command.getActionType()==CommandTaskFursCall.action.TEST_LOCATION )
        {
            String jwtContent = "{\"token\" : \"eyJhbGciOiJSUzI1NiIsInN1YmplY3RfbmFtZSI6IkNOPUlUTSBTVE9SSVRWRVxcLCDFoFBFTEEgUEVSR0FSIFMuUC4sMi41LjQuNT0jMTMwMTMxLE9VPTk5OTk5ODYyLE9VPURhdlBvdFJhY1RFU1QsTz1zdGF0ZS1pbnN0aXR1dGlvbnMsQz1TSSIsImlzc3Vlcl9uYW1lIjoiQ049VGF4IENBIFRlc3QsTz1zdGF0ZS1pbnN0aXR1dGlvbnMsQz1TSSIsInNlcmlhbCI6MjU3NTk4ODQ2OTgxMTY4NjY0N30.ew0KICAgICJCdXNpbmVzc1ByZW1pc2VSZXF1ZXN0Ijogew0KICAgICAgICAiSGVhZGVyIjogew0KICAgICAgICAgICAgIk1lc3NhZ2VJRCI6ICI0ZTY0YTkzYS00MGZhLTRjMDItYWZiMS00ODg1MzRiODVlNGMiLA0KICAgICAgICAgICAgIkRhdGVUaW1lIjogIjIwMTUtMDctMTdUMDk6MzA6NDdaIg0KICAgICAgICB9LA0KICAgICAgICAiQnVzaW5lc3NQcmVtaXNlIjogew0KICAgICAgICAgICAgIlRheE51bWJlciI6IDk5OTk5ODYyLA0KICAgICAgICAgICAgIkJ1c2luZXNzUHJlbWlzZUlEIjogIjM2Q0YiLA0KICAgICAgICAgICAgIkJQSWRlbnRpZmllciI6IHsNCiAgICAgICAgICAgICAgICAiUmVhbEVzdGF0ZUJQIjogew0KICAgICAgICAgICAgICAgICAgICAiUHJvcGVydHlJRCI6IHsNCiAgICAgICAgICAgICAgICAgICAgICAgICJDYWRhc3RyYWxOdW1iZXIiOiAzNjUsDQogICAgICAgICAgICAgICAgICAgICAgICAiQnVpbGRpbmdOdW1iZXIiOiAxMiwNCiAgICAgICAgICAgICAgICAgICAgICAgICJCdWlsZGluZ1NlY3Rpb25OdW1iZXIiOiAzDQogICAgICAgICAgICAgICAgICAgIH0sDQogICAgICAgICAgICAgICAgICAgICJBZGRyZXNzIjogew0KICAgICAgICAgICAgICAgICAgICAgICAgIlN0cmVldCI6ICJUcsW-YcWha2EgY2VzdGEiLA0KICAgICAgICAgICAgICAgICAgICAgICAgIkhvdXNlTnVtYmVyIjogIjI0IiwNCiAgICAgICAgICAgICAgICAgICAgICAgICJIb3VzZU51bWJlckFkZGl0aW9uYWwiOiAiQiIsDQogICAgICAgICAgICAgICAgICAgICAgICAiQ29tbXVuaXR5IjogIkxqdWJsamFuYSIsDQogICAgICAgICAgICAgICAgICAgICAgICAiQ2l0eSI6ICJManVibGphbmEiLA0KICAgICAgICAgICAgICAgICAgICAgICAgIlBvc3RhbENvZGUiOiAiMTAwMCINCiAgICAgICAgICAgICAgICAgICAgfQ0KICAgICAgICAgICAgICAgIH0NCiAgICAgICAgICAgIH0sDQogICAgICAgICAgICAiVmFsaWRpdHlEYXRlIjogIjE5OTAtMDgtMjUiLA0KICAgICAgICAgICAgIkNsb3NpbmdUYWciOiAiWiIsDQogICAgICAgICAgICAiU29mdHdhcmVTdXBwbGllciI6IFsNCiAgICAgICAgICAgICAgICB7DQogICAgICAgICAgICAgICAgICAgICJUYXhOdW1iZXIiOiAyNDU2NDQ0NA0KICAgICAgICAgICAgICAgIH0NCiAgICAgICAgICAgIF0sDQogICAgICAgICAgICAiU3BlY2lhbE5vdGVzIjogIlByaW1lciBwcmlqYXZlIHBvc2xvdm5lZ2EgcHJvc3RvcmEiDQogICAgICAgIH0NCiAgICB9DQp9.Rs1Q9GtMjkfVV_LVWuJ5K9EXQf91Md9pWzVS5fPZPjZ_Fu2axCZL5GWac3zAKWREoEPp6V9ku3uoUy4qkwSqhaNrK9TmsctKmZ8nhUQQY7dZGwGqqQThHCOi1Nruqze_kObREed-y4Cx1ppy14nHzPMoj9-VaQ8nIcLWOG-kxCRREBF2hTqTZ2z7HZOGxBcJozJY-8oxEz7u9PpArPAAwnKj7oUUk7vhYxeoSRs6ZYGn5dyzcaUVsj1Q31BPiEGlbEa_HNKM1AYlEoDo3UNvbqF3JiyqvRt3x78IR2MR5JVjJKlv8c_7jbZh2Aj7rzyNDWZdwj96R9fR7wlDigX0_Q\" }";

            RequestBody body = RequestBody.create( mediaType, jwtContent );
            request = new Request.Builder()
                .url( rootUrl + "/cash_registers/invoices/register" )
                .post( body )
                .build();
        }

        // TEST_BILL posts another fixed token string to the invoices endpoint, again without
        // signing anything here.
        if ( command.getActionType()==CommandTaskFursCall.action.TEST_BILL )
        {
            String jwtContent = "{\"token\" : \"eyJhbGciOiJSUzI1NiIsInN1YmplY3RfbmFtZSI6IkNOPUlUTSBTVE9SSVRWRVxcLCDFoFBFTEEgUEVSR0FSIFMuUC4sMi41LjQuNT0jMTMwMTMxLE9VPTk5OTk5ODYyLE9VPURhdlBvdFJhY1RFU1QsTz1zdGF0ZS1pbnN0aXR1dGlvbnMsQz1TSSIsImlzc3Vlcl9uYW1lIjoiQ049VGF4IENBIFRlc3QsTz1zdGF0ZS1pbnN0aXR1dGlvbnMsQz1TSSIsInNlcmlhbCI6MjU3NTk4ODQ2OTgxMTY4NjY0N30.ew0KICAiSW52b2ljZVJlcXVlc3QiOiB7DQogICAgIkhlYWRlciI6IHsNCiAgICAgICJNZXNzYWdlSUQiOiAiNGU2NGE5M2EtNDBmYS00YzAyLWFmYjEtNDg4NTM0Yjg1ZTRjIiwNCiAgICAgICJEYXRlVGltZSI6ICIyMDE1LTA4LTA3VDEzOjA1OjI0Ig0KICAgIH0sDQogICAgIkludm9pY2UiOiB7DQogICAgICAiVGF4TnVtYmVyIjogOTk5OTk4NjIsDQogICAgICAiSXNzdWVEYXRlVGltZSI6ICIyMDE1LTA4LTA3VDEzOjA1OjI0IiwNCiAgICAgICJOdW1iZXJpbmdTdHJ1Y3R1cmUiOiAiQiIsDQogICAgICAiSW52b2ljZUlkZW50aWZpZXIiOiB7DQogICAgICAgICJCdXNpbmVzc1ByZW1pc2VJRCI6ICJUUkdPVklOQTEiLA0KICAgICAgICAiRWxlY3Ryb25pY0RldmljZUlEIjogIkJMQUcyIiwNCiAgICAgICAgIkludm9pY2VOdW1iZXIiOiAiMTQ1Ig0KICAgICAgfSwNCiAgICAgICJJbnZvaWNlQW1vdW50IjogNjYuNzEsDQogICAgICAiUGF5bWVudEFtb3VudCI6IDEwNDcuNzYsDQogICAgICAiVGF4ZXNQZXJTZWxsZXIiOiBbew0KICAgICAgICAiVkFUIjogW3sNCiAgICAgICAgICAiVGF4UmF0ZSI6IDIyLjAwLA0KICAgICAgICAgICJUYXhhYmxlQW1vdW50IjogMjMuMTQsDQogICAgICAgICAgIlRheEFtb3VudCI6IDUuMDkNCiAgICAgICAgfSx7DQogICAgICAgICAgIlRheFJhdGUiOiA5LjUwLA0KICAgICAgICAgICJUYXhhYmxlQW1vdW50IjogMzUuMTQsDQogICAgICAgICAgIlRheEFtb3VudCI6IDMuMzQNCiAgICAgICAgfV0NCiAgICAgIH1dLA0KICAgICAgIk9wZXJhdG9yVGF4TnVtYmVyIjogMTIzNDU2NzgsDQogICAgICAiUHJvdGVjdGVkSUQiOiAiMzQ5MDViY2ZmMTRiMzgxMDM5YWYyZTlkN2VlZTU0YmIiDQogICAgfQ0KICB9DQp9.VW1qlZFBRZpl9jE-lJQaryt45RsJ28NaF31pnnaRsUQw_ZNQEWezDHAjjieDgm6vUoftKUOorlyJz7Lk5Xgtllit1O-uP5Pl0yJTg1udTeDZIZcm4wvWnpaN1JvH4aIYcu9Sr1KXU81svduRn74j6RMaCkEu2tFG6mr4NwHeLLCTkIL5WrxXSBC2VruR0ZZFwK6XaytadNLEHttF8KfzDY3no4A34CsWoKb7BHBtnBPrRvfr9RmjvMKQiQdfC4HWHeZtOTUcA-CCDq4ucwRcF1EID3PfB4cwBe819HFqt4jyj2YrkYBBdloVknXfXYcNmM_O9IbdIVUwlQo0KMCVxg\" }";

            RequestBody body = RequestBody.create( mediaType, jwtContent );
            request = new Request.Builder()
                .url( rootUrl + "/cash_registers/invoices" )
                .post( body )
                .build();
        }

        // REPORT_LOCATION builds a BusinessPremiseRequest from the command's firm and location,
        // with a new random MessageID and the current time.
        if ( command.getActionType()==CommandTaskFursCall.action.REPORT_LOCATION )
        {
            RecordFirm firm = command.getFirm();
            RecordLocation location = command.getLocation();

            // Location type "B" produces a RealEstateBP block whose cadastral, building and
            // section numbers are inserted unquoted, so they must be numeric. Any other type is
            // sent as PremiseType carrying the type string. ClosingTag "Z" is added only when the
            // location is flagged as closed.
            String jsonObject = "{\n" +
            " \"BusinessPremiseRequest\": {\n" +
            " \"Header\": {\n" +
            " \"MessageID\": " + JSONObject.quote( UUID.randomUUID().toString() ) + ",\n" +
            " \"DateTime\": " + JSONObject.quote( MyUtils.getCurrentTimeISO() ) + "\n" +
            " },\n" +
            " \"BusinessPremise\": {\n" +
            " \"TaxNumber\": " + MyUtils.getRightTaxId( firm.getTax_id(), testMode ) + ",\n" +
            " \"BusinessPremiseID\": " + JSONObject.quote( location.getName() ) + ",\n" +
            " \"BPIdentifier\": {\n" +

            (
                location.getType().equals( "B" ) ? ""
                + " \"RealEstateBP\": {\n" +
                " \"PropertyID\": {\n" +
                " \"CadastralNumber\": " + location.getCadastral() + ",\n" +
                " \"BuildingNumber\": " + location.getBuilding() + ",\n" +
                " \"BuildingSectionNumber\": " + location.getBuilding_section() + "\n" +
                " },\n" +
                " \"Address\": {\n" +
                " \"Street\": " + JSONObject.quote(location.getStreet()) + ",\n" +
                " \"HouseNumber\": " + JSONObject.quote(location.getHouse_num()) + ",\n" +
                " \"HouseNumberAdditional\": " + "\" \"" + ",\n" +
                " \"Community\": " + JSONObject.quote(location.getCommunity()) + ",\n" +
                " \"City\": " + JSONObject.quote(location.getCity()) + ",\n" +
                " \"PostalCode\": " + JSONObject.quote(location.getPostal()) + "\n" +

                " }\n" +
                " }\n"
                :
                " \"PremiseType\": " + JSONObject.quote(location.getType()) + "\n"
            ) +

            " },\n" +
            " \"ValidityDate\": " + JSONObject.quote( MyUtils.getCurrentDateISO() ) + ",\n" +

            ( location.isClosed_on_furs() ? " \"ClosingTag\": \"Z\",\n" : "" )  +

            " \"SoftwareSupplier\": [\n" +
            " {\n" +
            " \"TaxNumber\": " + "62078976" + "\n" +
            " }\n" +
            " ],\n" +
            " \"SpecialNotes\": " + "\"ni\"" + "\n" +
            " }\n" +
            " }" +
            "}";

            Log.i( "cebelcamobi", "CALL JSON: " + jsonObject );

            // Logging only. myCertNew is set because the certificate block always runs.
            Log.i("mobipos", myCertNew.getSubjectDN().toString());
            Log.i("mobipos", myCertNew.getSubjectX500Principal().getName());

            Log.i("mobipos", myCertNew.getIssuerDN().toString());
            Log.i("mobipos", myCertNew.getIssuerX500Principal().getName());

            Log.i("mobipos", "" + myCertNew.getSerialNumber());

            // The JWT header carries the certificate's subject name, issuer name and serial number
            // next to the algorithm. The payload is the raw JSON text.
            Map<String, Object> headers = new HashMap<>();
            headers.put( "subject_name", myCertNew.getSubjectX500Principal().getName() );
            headers.put( "issuer_name", myCertNew.getIssuerX500Principal().getName() );
            headers.put( "serial", myCertNew.getSerialNumber() );

            // compact() yields header.payload.signature in base64url, signed RS256 with the key
            // from the PKCS12 file.
            String jwt = Jwts.builder()
                .setHeaderParams(headers)
                .setPayload( jsonObject )
                .signWith( SignatureAlgorithm.RS256, privateKey)
                .compact();


            Log.i( "cebelcamobi", "CALL: " + jwt );
            Log.i( "CEBMOBI", "Fiscalize Task #7: before REALLY making request" );

            // The token contains only base64url characters and dots, so it can be placed inside
            // quotes without escaping.
            String jwtForJSON = "{\"token\" : \"" + jwt + "\" }";

            RequestBody body = RequestBody.create( mediaType, jwtForJSON );

            request = new Request.Builder()
                .url( rootUrl + "/cash_registers/invoices/register" )
                .addHeader( "Content-Type", "application/json; charset=UTF-8" )
                .post( body )
                .build();
        }

        Log.i( "CEBMOBI", "Fiscalize Task #8: after making request" );

        // REPORT_BILL, REPORT_BILL_AFTER and REPORT_BILL_FIX share this payload and the invoices
        // endpoint. Only REPORT_BILL_AFTER sends SubsequentSubmit true.
        if ( command.getActionType()==CommandTaskFursCall.action.REPORT_BILL || command.getActionType()==CommandTaskFursCall.action.REPORT_BILL_AFTER || command.getActionType()==CommandTaskFursCall.action.REPORT_BILL_FIX )
        {
            if ( command.getActionType() == CommandTaskFursCall.action.REPORT_BILL_FIX )
            {
                // A fix takes the bill's next fix number from the data source and the current
                // time. Both must be set before the JSON is built, because SpecialNotes uses them;
                // result_reportBill later saves them with the EOR.
                command.setFixN( command.getDataSourceBill().getNextFixN( command.getBill().get_id() ) );
                command.setFixTime( MyUtils.getCurrentTimeISO() );
            }

            RecordBill  bill     = command.getBill();
            RecordBillInfo billInfo = command.getBillInfo();

            // The bill amount is passed as the exempt amount. It is used when there is no taxed
            // line or the firm is not VAT-registered.
            String taxes = produceTaxesForFursBill( bill.get_id(), command.getFixType(), MyUtils.formatNumEN( 1, billInfo.getBill_amount() ), billInfo.isFirm_tax_reg() );

            // Trimming makes a value of only spaces count as empty, so CustomerVATNumber is then
            // omitted.
            String customer_vat_number_trimmed = billInfo.getCustomer_vat_number().trim();

            // For a fix whose fixType is not 3, the bill references itself and SpecialNotes is
            // added. With fixType 2 and fix number 3 it reads "S-CHSEQ#3DT<time>;"; other types
            // use "T". _maybeGenerateReferenceJSON ignores REPORT_BILL_FIX, so at most one
            // ReferenceInvoice appears. OperatorTaxNumber is inserted unquoted.
            String jsonObjectForBill = "{\"InvoiceRequest\": {\n" +
            " \"Header\": {\n" +
            " \"MessageID\": " + JSONObject.quote( UUID.randomUUID().toString() ) + ",\n" +
            " \"DateTime\": " + JSONObject.quote( MyUtils.getCurrentTimeISO() ) + "\n" +
            " },\n" +
            " \"Invoice\": {\n" +
            " \"SubsequentSubmit\": " + ( ( command.getActionType()==CommandTaskFursCall.action.REPORT_BILL_AFTER ) ? "true" : "false" ) + ",\n" +
            " \"TaxNumber\": " + MyUtils.getRightTaxId( billInfo.getTax_id(), testMode ) + ",\n" +
            " \"IssueDateTime\": " + JSONObject.quote( bill.getDate_created() ) + ",\n" +
            " \"NumberingStructure\": \"B\",\n" +
            " \"InvoiceIdentifier\": {\n" +
            " \"BusinessPremiseID\": " + JSONObject.quote( billInfo.getLocation_id() ) + ",\n" +
            " \"ElectronicDeviceID\": " + JSONObject.quote( ( billInfo.getRegister_id() ) ) + ",\n" +
            " \"InvoiceNumber\": " + JSONObject.quote( ( "" + bill.getDoc_num() ) ) + "\n" +
            " },\n" +
            (
                customer_vat_number_trimmed.isEmpty() ? "" : " \"CustomerVATNumber\": " + JSONObject.quote( customer_vat_number_trimmed ) + ",\n"
            ) +
            " \"InvoiceAmount\": " + MyUtils.formatNumEN( 1, billInfo.getBill_amount() ) + ",\n" +
            " \"PaymentAmount\": " + MyUtils.formatNumEN( 1, billInfo.getPayment_amount() ) + ",\n" +
            " \"TaxesPerSeller\": [{\n"
            +  taxes +
            " }],\n" +
            " \"OperatorTaxNumber\": " + billInfo.getOperator_tax_id() + ",\n" +
            " \"ProtectedID\": " + JSONObject.quote( (billInfo.getZoi_code() ) ) + ""
            +
            (
                (
                    command.getActionType() == CommandTaskFursCall.action.REPORT_BILL_FIX && command.getFixType() != 3
                )
                ?
                (
                    ",\n" +
                    " \"ReferenceInvoice\": [{\"ReferenceInvoiceIdentifier\": {\n" +
                    " \"BusinessPremiseID\": "  + JSONObject.quote( billInfo.getLocation_id() ) + ",\n" +
                    " \"ElectronicDeviceID\": " + JSONObject.quote( billInfo.getRegister_id() ) + ",\n" +
                    " \"InvoiceNumber\": "      + JSONObject.quote( "" + bill.getDoc_num() ) + "\n" +
                    "}\n" +
                    ", \"ReferenceInvoiceIssueDateTime\": " + JSONObject.quote( bill.getDate_created() ).toString() + "\n" +
                    "}],\"SpecialNotes\": \"" + ((command.getFixType()==2) ? "S" : "T" )+ "-CHSEQ#" + command.getFixN() + "DT" + command.getFixTime() + ";\"\n"
                )
                :
                ""
            )
            +
            _maybeGenerateReferenceJSON( command, bill )
            +
            "} } }";

            Log.i( "cebelcamobi",  myCertNew.getSubjectDN().toString() );
            Log.i( "cebelcamobi",  myCertNew.getSubjectX500Principal().getName() );

            Log.i( "cebelcamobi",  myCertNew.getIssuerDN().toString() );
            Log.i( "cebelcamobi",  myCertNew.getIssuerX500Principal().getName() );

            Log.i( "cebelcamobi", "" + myCertNew.getSerialNumber() );

            Map<String, Object> headers2 = new HashMap<>();
            headers2.put( "subject_name", myCertNew.getSubjectX500Principal().getName() );
            headers2.put( "issuer_name", myCertNew.getIssuerX500Principal().getName() );
            headers2.put( "serial", myCertNew.getSerialNumber() );

            String jwtBill = Jwts.builder()
                .setHeaderParams(headers2)
                .setPayload( jsonObjectForBill )
                .signWith( SignatureAlgorithm.RS256, privateKey)
                .compact();


            Log.i( "cebelcamobi", "CALL: " + jsonObjectForBill );

            // The unsigned request JSON goes to the command's log. onPostExecute adds the decoded
            // reply payload there later.
            command.addToLog2( jsonObjectForBill );

            String jwtForJSONBill = "{\"token\" : \"" + jwtBill + "\" }";

            RequestBody body = RequestBody.create(mediaType, jwtForJSONBill);

            request = new Request.Builder()
                .url( rootUrl + "/cash_registers/invoices" )
                .addHeader( "Content-Type", "application/json; charset=UTF-8" )
                .post( body )
                .build();
        }

        // Only the network exceptions listed below are mapped here. Any other exception propagates
        // to doInBackground.
        String errorMessage = "";
        Response response = null;

        try
        {
            Log.i( "CEBMOBI", "Fiscalize Task #10: before REALLY REALLY making request" );


            // On a dry run nothing is sent and response stays null. The method returns "" after
            // the error check.
            if ( ! command.isDryRun() )
            {
                response = client.newCall(request).execute();

                Log.i("CEBMOBI", "Fiscalize Task #11: AFTER REALLY REALLY before making request");
            }
        }
        catch ( SocketTimeoutException e )
        {
            e.printStackTrace();
            errorMessage = "Napaka pri komunikaciji s FURS (čas povezave je potekel)";
        }
        catch ( UnknownHostException e )
        {
            e.printStackTrace();
            errorMessage = "Napaka pri komunikaciji s FURS (strežnik ni bil najden)";
        }
        catch ( ConnectException e )
        {
            e.printStackTrace();
            errorMessage = "Napaka pri komunikaciji s FURS (napaka pri povezovanju)";
        }
        catch(SSLHandshakeException e)
        {
            e.printStackTrace();
            errorMessage = "Napaka pri komunikaciji s FURS (napaka vzpostavljanja varne povezave)";
        }

        catch( SSLProtocolException e )
        {
            e.printStackTrace();
            errorMessage = "Napaka pri komunikaciji s FURS (napaka SSL protokola)";
        }
        catch(SSLException  e)
        {
            e.printStackTrace();
            errorMessage = "Napaka pri komunikaciji s FURS (napaka pri SSL)";
        }

        if ( ! errorMessage.isEmpty() )
        {
            return "ERR;"+errorMessage;
        }

        if ( command.isDryRun() ) return "";

        // Returns the raw reply body. onPostExecute extracts the token payload from it.
        return response.body().string();
    }


    /**
     * Runs on the main thread. "ERR;" strings pass through unchanged. ECHO replies become "OK;..."
     * or "ERR;...". All other replies are reduced to the decoded JWT payload, then the result is
     * dispatched by action type. TEST_LOCATION and TEST_BILL get no handler here.
     */
    @Override
    protected void onPostExecute( String result )
    {
        String result2 = "";

        if ( result != null && ! result.startsWith( "ERR;" ) )
        {
            Log.i("cebelcamobi", "RESULT1:: " + result);
            try
            {
                if ( currentCommand.getActionType() == CommandTaskFursCall.action.ECHO )
                {
                    // indexOf greater than 0 requires "test-ok" after the first character, which
                    // holds for any reply starting with "{".
                    if ( result.indexOf( "test-ok" ) > 0 )
                    {
                        result = "OK;Preizkus povezave s strežnikom je uspel.";
                    }
                    else
                    {
                        result = "ERR;Odgovor strežnika ni v redu.";
                    }
                }
                else
                {
                    String jwt = stupidParseOutJTWString( result );

                    Log.i("cebelcamobi", jwt);
                    // URL_SAFE matches the base64url alphabet of JWT segments. An empty extracted
                    // payload decodes to an empty string.
                    byte[] decodedBytes = Base64.decode(jwt, Base64.URL_SAFE);
                    result2 = new String(decodedBytes);
                    result2 = new String(decodedBytes);
                    Log.i("cebelcamobi", "RESULT2:: " + result2);

                    currentCommand.addToLog2( result2 );
                    result = result2;


                }
            }
            catch ( SignatureException e )
            {
                e.printStackTrace();
                result = result2;
            }
            catch ( IllegalArgumentException e )
            {
                e.printStackTrace();
                result = result2;
            }
        }

        if ( ( currentCommand.getActionType() == CommandTaskFursCall.action.REPORT_BILL ) || ( currentCommand.getActionType() == CommandTaskFursCall.action.REPORT_BILL_AFTER ) ||  currentCommand.getActionType() == CommandTaskFursCall.action.REPORT_BILL_FIX )
        {
            result_reportBill( result );
        }
        else if ( currentCommand.getActionType() == CommandTaskFursCall.action.REPORT_LOCATION )
        {
            result_reportLocation( result );
        }
        else if( currentCommand.getActionType() == CommandTaskFursCall.action.ECHO )
        {
            result_echo( result );
        }
    }

    /**
     * Emits TaxRate, TaxableAmount and TaxAmount for each tax sum of the bill with a nonzero
     * level, joined by commas and wrapped as "VAT": [ ... ]; two rates give two objects. When
     * there is no such sum, or the firm is not VAT-registered, it returns only
     * ExemptVATTaxableAmount. fixType 2 keeps the rates but sends zero for both amounts. This runs
     * in the background and reads currentCommand.
     */
    private String produceTaxesForFursBill( long billId, int fixType, String exemptAmount, boolean firmIsVatReg )
    {
        String ret = "";

        boolean fixTypeB4Storno = false;

        if ( fixType == 2 )
        {
            fixTypeB4Storno = true;
        }

        DataSourceBillB ds = currentCommand.getDataSourceBill();

        for( RecordTax tax : ds.getTaxSums( billId ) )
        {
            // Null entries and zero-level sums are skipped, so a bill that has only zero-level
            // taxes takes the exempt branch.
            if ( tax != null && tax.getLevel() != 0 )
            {
                ret = ret +
            (ret.isEmpty() ? "" : "," )
            + "{ \"TaxRate\": "
            + MyUtils.formatNumEN( 2, tax.getLevel() )
            + ",\n"
            + " \"TaxableAmount\": " + MyUtils.formatNumEN( 1, fixTypeB4Storno ? 0.0 : tax.getNeto() )
            + ",\n"
            + " \"TaxAmount\": " + MyUtils.formatNumEN( 1,   fixTypeB4Storno ? 0.0 : tax.calcTaxAmount() )
            + "\n"
            + "}\n";
            }
        }

        if ( ret.isEmpty() || ! firmIsVatReg )
        {
            return "  \"ExemptVATTaxableAmount\": " + exemptAmount;
        }

        ret = " \"VAT\": [ " + ret + "]\n";

        return ret;
    }

    /**
     * Produces the same shape from a JSON array with the keys percent, basis and amount_w_tax.
     * TaxAmount is amount_w_tax minus basis, so basis 100 and amount_w_tax 122 give 22. Entries
     * with percent 0 are skipped. If none remain, naDDV gives "" and otherwise
     * ExemptVATTaxableAmount with amountFree. A missing key throws JSONException to the caller.
     */
    protected String genTaxes( final JSONArray taxDict, String amountFree, boolean naDDV ) throws org.json.JSONException
    {
        String ret = "";

        for ( int i = 0; i < taxDict.length(); i++)
        {
            JSONObject tx = taxDict.getJSONObject( i );

            if ( tx != null )
            {
                if ( tx.getDouble( "percent" ) != 0 )
                {
                    ret = ret +
                    ( ret.isEmpty() ? "" : ",\n" )
                    + "{ \"TaxRate\": " + tx.getDouble( "percent" ) + ",\n"
                    + " \"TaxableAmount\": " + tx.getDouble("basis") + ",\n"
                    + " \"TaxAmount\": " + MyUtils.formatNumEN( 1, tx.getDouble( "amount_w_tax" ) - tx.getDouble("basis") )
                    + "\n }";
                }
            }
        }

        if ( ret.isEmpty() )
        {
            if ( naDDV )
            {
                return "";
            }
            else
            {
                return "  \"ExemptVATTaxableAmount\": " + amountFree;
            }
        }

        ret = " \"VAT\": [ " + ret + "]\n";

        return ret;
    }

    /**
     * Expects the decoded payload to be a JSON object with BusinessPremiseResponse. If that has
     * Error, it returns "ERR;" plus ErrorMessage; otherwise "OK;" plus Header.MessageID. A null
     * input or one already starting with "ERR;" is returned unchanged. A missing key makes get
     * throw, which yields the JSON error string.
     */
    public String parseLocationResponse( final String result )
    {
        if ( result == null || result.startsWith("ERR;") )
        {
            return result;
        }

        Log.d( "Cebelcabiz", result );

        try
        {
            JSONObject jobj = new JSONObject( result );
            jobj = (JSONObject) jobj.get("BusinessPremiseResponse");

            if ( jobj != null)
            {
                if (jobj.has("Error"))
                {
                    jobj = (JSONObject) jobj.get("Error");

                    if (jobj != null)
                    {
                        String errorMessage = (String) jobj.get("ErrorMessage");
                        return "ERR;" + errorMessage;
                    }
                }
                else
                {
                    jobj = (JSONObject) jobj.get("Header");

                    if (jobj != null)
                    {
                        String messageID = (String) jobj.get("MessageID");
                        return "OK;" + messageID;
                    }
                }
            }
        }
        catch ( NullPointerException e )
        {
            e.printStackTrace();
            return "ERR;Null napaka";
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
            return "ERR;JSON napaka";
        }

        return "ERR;Napaka";
    }

    /**
     * Same scheme for InvoiceResponse, where success carries UniqueInvoiceID:
     * {"InvoiceResponse":{"UniqueInvoiceID":"abc"}} gives "OK;abc".
     */
    public String parseInvoiceResponse( final String result )
    {
        if ( result == null || result.startsWith("ERR;") )
        {
            return result;
        }

        try
        {
            JSONObject jobj = new JSONObject( result );
            jobj = (JSONObject) jobj.get("InvoiceResponse");

            if ( jobj != null)
            {
                if (jobj.has("Error"))
                {
                    jobj = (JSONObject) jobj.get("Error");

                    if (jobj != null)
                    {
                        String errorMessage = (String) jobj.get("ErrorMessage");
                        return "ERR;" + errorMessage;
                    }
                }
                else
                {
                    String eorCode = (String) jobj.get("UniqueInvoiceID");
                    return "OK;" + eorCode;
                }
            }
        }
        catch ( NullPointerException e )
        {
            e.printStackTrace();
            return "ERR;Null napaka";
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
            return "ERR;JSON napaka";
        }

        return "ERR;Napaka";
    }


    /**
     * A dry run reports success without parsing. On "OK;" the EOR after the prefix is stored in
     * the command's bill info before afterTaskFinished, so the activity sees it. For a fix, the
     * EOR, ZOI, fix number, time and type are saved afterwards. On error, a toast shows the text
     * after "ERR;" and failure is reported.
     */
    public void result_reportBill( String resultBill )
    {
        if ( currentCommand.isDryRun() )
        {
            activity.afterTaskFinished( currentCommand, true );
            return;
        }

        resultBill = parseInvoiceResponse( resultBill );

        if ( resultBill.startsWith( "OK;" ) )
        {
            RecordBillInfo record = currentCommand.getBillInfo();

            record.setEor_code( resultBill.substring( 3 ) );

            activity.afterTaskFinished( currentCommand, true );

            if ( currentCommand.getActionType() == CommandTaskFursCall.action.REPORT_BILL_FIX )
            {
                currentCommand.getDataSourceBill().saveFixInfo( record.get_id(), record.getEor_code(), record.getZoi_code(), currentCommand.getFixN(), currentCommand.getFixTime(), currentCommand.getFixType() );
            }
        }

        else if ( resultBill.startsWith("ERR;") )
        {
            resultBill = "Napaka! " + resultBill.substring( 4 );
            Toast.makeText( myApp, resultBill, Toast.LENGTH_LONG ).show();
            activity.afterTaskFinished( currentCommand, false );
        }
        else
        {
            resultBill = "Napaka! ";
            Toast.makeText( myApp, resultBill, Toast.LENGTH_LONG ).show();
            activity.afterTaskFinished( currentCommand, false );
        }
    }

    /**
     * On success, a toast names the test server when testMode is set, and a one-off data source
     * marks the location as registered for the current mode. afterTaskFinished is called on every
     * path with the success flag.
     */
    public void result_reportLocation( final String result )
    {
        boolean success = false;

        String result2 = parseLocationResponse( result );

        if ( result2.startsWith( "OK" ) )
        {
            success = true;
            Toast.makeText( myApp, "Prostor potrjen na " + (testMode ? "TESTNEM " : "" ) + "FURS.", Toast.LENGTH_LONG ).show();
            DataSourceLocation dsLocation = new DataSourceLocation( myApp )
            {
                @Override
                public void withOpenDb()
                {
                    markRegistered( currentCommand.getLocation().get_id(), true, testMode );
                };
            };
            dsLocation.go();
        }
        else if ( result2.startsWith("ERR;") )
        {
            result2 = "Napaka! " + result2.substring( 4 );
            Toast.makeText( myApp, result2, Toast.LENGTH_LONG ).show();
        }
        else
        {
            result2 = "Napaka! ";
            Toast.makeText( myApp, result2, Toast.LENGTH_LONG ).show();
        }

        activity.afterTaskFinished( currentCommand, success );
    }

    /**
     * onPostExecute has already turned the echo reply into "OK;..." or "ERR;...". substring(3)
     * drops "OK;", and the toast adds whether the test or the live server answered.
     */
    public void result_echo( String result )
    {
        boolean success = false;

        if ( result.startsWith( "OK" ) )
        {
            success = true;

            result = result.substring( 3 );
            Toast.makeText( myApp, result + " (" + ( testMode ? "TESTNI" : "PRAVI" ) + " FURS)", Toast.LENGTH_LONG ).show();
        }
        else if ( result.startsWith( "ERR;" ) )
        {
            result = "Napaka! " + result.substring( 4 );
            Toast.makeText( myApp, result, Toast.LENGTH_LONG ).show();
        }
        else
        {
            result = "Napaka! ";
            Toast.makeText( myApp, result, Toast.LENGTH_LONG ).show();
        }

        activity.afterTaskFinished( currentCommand, success );
    }
}
