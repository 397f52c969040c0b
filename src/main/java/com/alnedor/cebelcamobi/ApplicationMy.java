/*
 * Serves as the process-wide Android Application object that holds the point-of-sale session. It
 * keeps the current state record, which is loaded from the database in onCreate and written back
 * by saveState. It also holds settings read lazily from the private AppPref preferences, printer
 * and Bluetooth handles, and a cached client key store. Activities call checkIfAllReadyForPOS to
 * confirm that firm, location and operator are usable. addItemToBillB2 then opens a bill when none
 * is current, saves the new bill id into state and writes the line item. Static helpers turn
 * stored date strings into display text and pick the dominant two-digit code from scanner input.
 */
package com.alnedor.cebelcamobi;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.multidex.MultiDexApplication;

import com.alnedor.cebelcamobi.activities.ActivityWAfterAddAction;
import com.alnedor.cebelcamobi.bluetooth.BluetoothManager;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceCurrentState;
import com.alnedor.cebelcamobi.datasources.DataSourceDayFinal;
import com.alnedor.cebelcamobi.datasources.DataSourceFirm;
import com.alnedor.cebelcamobi.datasources.DataSourceLocation;
import com.alnedor.cebelcamobi.datasources.DataSourceSetup;
import com.alnedor.cebelcamobi.helpers.Android16Insets;
import com.alnedor.cebelcamobi.helpers.LocaleHelper;
import com.alnedor.cebelcamobi.records.RecordBill;
import com.alnedor.cebelcamobi.records.RecordBillB;
import com.alnedor.cebelcamobi.records.RecordCurrentState;
import com.alnedor.cebelcamobi.records.RecordFirm;
import com.alnedor.cebelcamobi.records.RecordItem;
import com.alnedor.cebelcamobi.records.RecordLocation;
import com.alnedor.cebelcamobi.records.RecordSetup;
import com.alnedor.cebelcamobi.utils.CertTools;
import com.alnedor.cebelcamobi.utils.MyUtils;
import com.alnedor.cebelcamobi.utils.SecureLog;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationMy extends MultiDexApplication {

    /**
     * Fixed at true, so getDatabaseName always returns the production file name.
     */
    public static final boolean PRODUCTION_DB = true;

    /**
     * Current session record holding firm, location, operator, bill, lTag and mode flags. It is
     * filled in onCreate and persisted by saveState; most methods dereference it and so must not
     * run before onCreate.
     */
    public RecordCurrentState state = null;
    /**
     * Euro currency formatter with German conventions, so 12.5 formats as 12,50 €; it is used for
     * the price in the added-item toast.
     */
    public static final NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.GERMANY);

    /**
     * Copied from the latest setup record by loadActualAppSetup. A SETUP_LTagMode other than 0
     * makes addItemToBillB2 refuse items until an lTag is chosen.
     */
    public static int SETUP_ItemDisplayMode;
    public static int SETUP_LTagMode;

    /**
     * The stored index starts at 1 and is separate from the ordinal, so OCOM has ordinal 0 but
     * getIndex 1; code that stores printers by number must use getIndex.
     */
    public enum PosPrinter {
        OCOM(1),
        RONGTA(2),
        RONGTA2(3),
        STAR(4),
        HOIN(5),
        BIXOLON(6),
        RONGTA_852(7),
        OCOM_CUTTER(8),
        OCOM_LONGEND(9),
        SUNMI_INTERNAL(10),
        STAR_SM200(11),
        ISSYZONE_INTERNAL(12),
        GOOJPRT(13),
        ZJ80CUTTER(14),
        IMIN_SYSTEM(15),
        IMIN_4D_PRO(16);

        private final int index;
        PosPrinter(int index) {
            this.index=index;
        }
        public int getIndex() {
            return index;
        }
    }

    private int printerStatus = 0; // 0 unknown, 1 not connected, 2 connecting, 3 connected

    public boolean btNotified = false;

    public BlueToothWrap<RecordItem> blueToothWrap = null;

    public Fiscalizator fiscalisator = null;

    /**
     * These preference caches treat null as not yet read, so each getter reads its key once and
     * returns the field afterwards.
     */
    private String certPassword;

    private String otpsposPin;

    private String nlbsposPin;

    private String invtdocName;

    private String sumupMID;

    private String adminCode;

    /**
     * Boxed so that null can mean not loaded, which lets a stored 0 be cached as well.
     */
    private Integer adminLevel;

    private Integer backofficeActive;

    private boolean AdminMode = false;

    /**
     * Uses 0 as not loaded, so a stored plan of 0 is read again from preferences on every
     * getAppPlan call.
     */
    private int appPlan = 0;

    public static final boolean LIMIT_TO_TEST_MODE = false;

    public static final boolean TEST_FURS = false;

    /**
     * Maps an item name to a color string in #AARRGGBB form; it stays null until asignColorsToTags
     * runs.
     */
    private Map<String, String> tagColors;

    /**
     * Automation endpoints and tokens, read from preferences by getAutomationSetup and written by
     * setAutomationSetup.
     */
    public String automationOrderUrl;
    public String automationInvtCheckUrl;
    public String automationBillPostUrl;
    public String automationRewardUrl;
    public String automationOrderTok;
    public String automationInvtCheckTok;
    public String automationBillPostTok;
    public String automationRewardTok;

    /**
     * True once at least one of the order, bill post or reward URLs is known. It stays false after
     * a load that finds none, so the preferences are read again on the next call.
     */
    private boolean automationLoaded;

    /**
     * Static and shared across the process; saveInvfoxToken sets it and areWeLinkedToServer checks
     * it.
     */
    public static String API_TOKEN;

    /**
     * Cached client key store and the test flag it was loaded for; getClientKeystore reuses it
     * only while that flag matches the request.
     */
    KeyStore clientKeyStore;
    boolean clientKeyStoreTestMode;

    /**
     * Runs when the process creates the Application, before any activity, so these StAX factory
     * properties are in place before Apache POI is used.
     */
    public ApplicationMy() {
        // use the Aalto StAX implementation for Apache POI
        System.setProperty("org.apache.poi.javax.xml.stream.XMLInputFactory",
                "com.fasterxml.aalto.stax.InputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory",
                "com.fasterxml.aalto.stax.OutputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory",
                "com.fasterxml.aalto.stax.EventFactoryImpl");
    }

    public void setCertPassword(String certPassword) {
        this.certPassword = certPassword;
    }

    /**
     * The test flag selects a fixed test password; otherwise the production password comes from
     * the cache or from preferences.
     */
    public String getCertPassword(boolean useTestCert) {
        if (useTestCert) return "TEST_CERT_PASSWORD"; // TEST certifikat geslo

        return getRealCertPassword(); // PRODUCTION certifikat geslo
    }

    /**
     * Returns null when no password was ever saved under cert_pwd.
     */
    public String getRealCertPassword() {
        if (certPassword == null) {
            SharedPreferences sp = getSharedPreferences("AppPref", Context.MODE_PRIVATE);
            certPassword = sp.getString("cert_pwd", null);
        }

        SecureLog.sensitive("cebelcamobi", "Certificate password", certPassword);

        return certPassword;
    }

    /**
     * Returns null when no PIN has been stored; the first non-null value stays cached for the life
     * of the process unless the setter replaces it.
     */
    public String getOtpsposPin() {
        if (otpsposPin == null) {
            SharedPreferences sp = getSharedPreferences("AppPref", Context.MODE_PRIVATE);
            otpsposPin = sp.getString("otpspos_pin", null);
        }

        SecureLog.sensitive("cebelcamobi", "OTP SPOS PIN", otpsposPin);

        return otpsposPin;
    }

    /**
     * Updates the cache and the preference together. apply makes the new value visible in memory
     * at once and writes it to disk in the background.
     */
    public void setOtpSPOSPin(String pin) {
        SharedPreferences sp = getSharedPreferences("AppPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("otpspos_pin", pin);
        otpsposPin = pin;
        editor.apply();
    }

    public String getInvtDocName() {
        if (invtdocName == null) {
            SharedPreferences sp = getSharedPreferences("AppPref", Context.MODE_PRIVATE);
            invtdocName = sp.getString("invtdoc_name", null);
        }
        return invtdocName;
    }

    public void setInvtDocName(String name) {
        SharedPreferences sp = getSharedPreferences("AppPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("invtdoc_name", name);
        invtdocName = name;
        editor.apply();
    }

    public String getAdminCode() {
        if (adminCode == null) {
            SharedPreferences sp = getSharedPreferences("AppPref", Context.MODE_PRIVATE);
            // Defaults to an empty string rather than null, so once read it stays cached even when
            // no code was ever stored.
            adminCode = sp.getString("admin_code", "");
        }

        return adminCode;
    }

    public Integer getAdminLevel() {
        if (adminLevel == null) {
            SharedPreferences sp = getSharedPreferences("AppPref", Context.MODE_PRIVATE);
            adminLevel = sp.getInt("admin_level", 0);
        }

        return adminLevel;
    }

    public int getAppPlan() {
        if (appPlan == 0) {
            appPlan = getSharedPreferences("AppPref", Context.MODE_PRIVATE).getInt("app_plan", 0);
        }

        return appPlan;
    }

    /**
     * The default of 0 is stored in the Integer field, so later calls skip the preference read
     * even when nothing is stored.
     */
    public int getBackofficeActive() {
        if (backofficeActive == null) {
            backofficeActive = getSharedPreferences("AppPref", Context.MODE_PRIVATE).getInt("backoffice_active", 0);
        }

        return backofficeActive;
    }

    /**
     * Writes all four values in one edit, so the stored code, plan, level and back-office flag
     * change together, and it refreshes every cache field to match.
     */
    private void setAdminCodeAndPlan(String code, int plan, int level, int backOfficeActive) {
        SharedPreferences sp = getSharedPreferences("AppPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("admin_code", code);
        editor.putInt("app_plan", plan);
        editor.putInt("admin_level", level);
        editor.putInt("backoffice_active", backOfficeActive);
        adminCode = code;
        appPlan = plan;
        adminLevel = level;
        backofficeActive = backOfficeActive;

        SecureLog.sensitive("cebelcamobi", "Admin code", code);

        editor.apply();
    }

    public String getSumupMerchantId() {
        if (sumupMID == null) {
            SharedPreferences sp = getSharedPreferences("AppPref", Context.MODE_PRIVATE);
            sumupMID = sp.getString("sumup_mid", null);
        }

        SecureLog.sensitive("cebelcamobi", "SumUp merchant ID", sumupMID);

        return sumupMID;
    }

    public void setSumupMerchantId(String mid) {
        SharedPreferences sp = getSharedPreferences("AppPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("sumup_mid", mid);
        sumupMID = mid;
        editor.apply();
    }

    /**
     * Not cached: each call reads the flag from preferences, defaulting to false.
     */
    public boolean getSumupUseTapToPay() {
        boolean useTapToPay = getSharedPreferences("AppPref", Context.MODE_PRIVATE).getBoolean("sumup_use_tap_to_pay", false);
        return useTapToPay;
    }

    public void setSumupUseTapToPay(boolean useTapToPay) {
        SharedPreferences sp = getSharedPreferences("AppPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean("sumup_use_tap_to_pay", useTapToPay);
        editor.apply();
    }

    public String getNlbsposPin() {
        if (nlbsposPin == null) {
            SharedPreferences sp = getSharedPreferences("AppPref", Context.MODE_PRIVATE);
            nlbsposPin = sp.getString("nlbspos_pin", null);
        }

        SecureLog.sensitive("cebelcamobi", "NLB SPOS PIN", nlbsposPin);

        return nlbsposPin;
    }

    public void setNlbSPOSPin(String pin) {
        SharedPreferences sp = getSharedPreferences("AppPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("nlbspos_pin", pin);
        nlbsposPin = pin;
        editor.apply();
    }

    /**
     * Loads every URL and token only while automationLoaded is false, then recomputes the flag.
     * With only an inventory check URL set it returns false, and the values are reread on the next
     * call.
     */
    public boolean getAutomationSetup() {

        if (!automationLoaded) {
            SharedPreferences sp = getSharedPreferences("AppPref", Context.MODE_PRIVATE);
            automationOrderUrl = sp.getString("automation_orderurl", null);
            automationInvtCheckUrl = sp.getString("automation_invtcheckurl", null);
            automationBillPostUrl = sp.getString("automation_billposturl", null);
            automationRewardUrl = sp.getString("automation_rewardurl", null);
            automationOrderTok = sp.getString("automation_ordertok", null);
            automationInvtCheckTok = sp.getString("automation_invtchecktok", null);
            automationBillPostTok = sp.getString("automation_billposttok", null);
            automationRewardTok = sp.getString("automation_rewardtok", null);
        }

        Log.i("cebelcamobi", "automation order url:  " + automationOrderUrl);

        // automation is active when an order, bill post or reward url is set
        automationLoaded = (
                automationOrderUrl != null ||
                        automationBillPostUrl != null ||
                        automationRewardUrl != null
        );

        return automationLoaded;
    }

    /**
     * Calls getAutomationSetup first so the field is loaded from preferences on first use.
     */
    public String getAutomationOrderUrl() {
        getAutomationSetup();
        return automationOrderUrl;
    }

    public String getAutomationOrderTok() {
        getAutomationSetup();
        return automationOrderTok;
    }

    /**
     * Null arguments are stored as null and count as unset when the automation flag is recomputed.
     */
    public void setAutomationSetup(
            String aOrderUrl,
            String aOrderTok,
            String aInvtCheckUrl,
            String aInvtCheckTok,
            String aBillPostUrl,
            String aBillPostTok,
            String aRewardUrl,
            String aRewardTok
    ) {
        SharedPreferences sp = getSharedPreferences("AppPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("automation_orderurl", aOrderUrl);
        editor.putString("automation_invtcheckurl", aInvtCheckUrl);
        editor.putString("automation_billposturl", aBillPostUrl);
        editor.putString("automation_rewardurl", aRewardUrl);
        editor.putString("automation_ordertok", aOrderTok);
        editor.putString("automation_invtchecktok", aInvtCheckTok);
        editor.putString("automation_billposttok", aBillPostTok);
        editor.putString("automation_rewardtok", aRewardTok);

        automationOrderUrl = aOrderUrl;
        automationInvtCheckUrl = aInvtCheckUrl;
        automationBillPostUrl = aBillPostUrl;
        automationRewardUrl = aRewardUrl;
        automationOrderTok = aOrderTok;
        automationInvtCheckTok = aInvtCheckTok;
        automationBillPostTok = aBillPostTok;
        automationRewardTok = aRewardTok;

        // automation is active when an order, bill post or reward url is set
        automationLoaded = (
                automationOrderUrl != null ||
                        automationBillPostUrl != null ||
                        automationRewardUrl != null
        );

        editor.apply();
    }

    public void notifyNoInternet() {
        Toast.makeText(this, R.string.check_internet, Toast.LENGTH_LONG).show();
    }

    public String getDatabaseName() {
        if (PRODUCTION_DB) {
            return "pos1.db_prod";
        } else {
            return "pos1.db_dev";
        }
    }

    /**
     * Runs isNowTheLatestBillTime against the open bill database through the overridden
     * withOpenDbInt hook, and treats any positive result as passing.
     */
    public boolean passesSanityCheck(long milis) {
        DataSourceBill dsBill = new DataSourceBill(this) {
            @Override
            public int withOpenDbInt() {
                return isNowTheLatestBillTime();
            }
        };

        int i = dsBill.goGetInt();

        return i > 0;
    }

    /**
     * The anonymous subclass overrides the withOpenDbInt hook, and goGetInt runs it against the
     * bill database to return the count.
     */
    public int getBillCount() {
        DataSourceBill dsBill = new DataSourceBill(this) {
            @Override
            public int withOpenDbInt() {
                return getBillCount();
            }
        };

        return dsBill.goGetInt();
    }

    /**
     * @return true if company, location and operator are set up and a bill can be generated
     */
    public boolean checkIfAllReadyForPOS() {

        // Checks run in the order firm, location, operator and stop at the first failure, so the
        // user sees only the toast for the first missing piece.
        if (!checkFirm(this.state.getId_firm())) return false;
        if (!checkLocation(this.state.getId_location(), this.state.isANYNofiscal_mode())) return false;
        if (!checkOperator(this.state.getId_operator(), this.state.getOperator_tax_id(), this.state.getOperator_name(), this.state.isANYNofiscal_mode())) return false;

        return true;

    }

    /**
     * Rejects an unset operator id, an operator tax ID containing 23456 outside test and
     * non-fiscal modes, and an empty name, each with its own toast. The mode checks read state
     * directly.
     */
    private boolean checkOperator(long id, String tax_id, String name, boolean non_fiscal) {
        if (id == 0) {
            Toast.makeText(getApplicationContext(), R.string.select_salesperson_first, Toast.LENGTH_LONG).show();
            return false;
        }

        if (tax_id.indexOf("23456") > -1 && !state.isTest_mode() && !state.isANYNofiscal_mode()) {
            Toast.makeText(getApplicationContext(), R.string.salesperson_sample_tax_id, Toast.LENGTH_LONG).show();
            return false;
        }

        if (name.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.salesperson_no_name, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * A location must be chosen and must exist. In non-fiscal mode that is enough; otherwise it
     * must carry the registration flag that matches the current mode.
     */
    private boolean checkLocation ( long loc_id, boolean non_fiscal) {
        if (loc_id == 0) {
            Toast.makeText(getApplicationContext(), R.string.select_location_above, Toast.LENGTH_LONG).show();
            return false;
        } else {
            DataSourceLocation dsl = new DataSourceLocation(this) {
                @Override
                public RecordLocation withOpenDbRecord() {
                    return getRecord(loc_id);
                }
            };
            RecordLocation rloc = dsl.goGetRecord();
            if (rloc == null) {
                Toast.makeText(getApplicationContext(), R.string.no_location_record, Toast.LENGTH_LONG).show();
                return false;
            }

            if (non_fiscal) return true;

            // Test mode needs isRegistered_test and production needs isRegistered. A location
            // registered only for the other mode fails: a production-registered location in test
            // mode shows location_not_confirmed.
            if (state.isTest_mode() && rloc.isRegistered_test()) {
                // test mode, all ok
            } else if (!state.isTest_mode() && rloc.isRegistered()) {
                // production all ok
            } else {
                Toast.makeText(getApplicationContext(), R.string.location_not_confirmed, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        return true;
    }

    /**
     * Only confirms that a firm record with this id exists; none of its fields are checked.
     */
    private boolean checkFirm(long id_firm) {
        DataSourceFirm dsf = new DataSourceFirm(this) {
            @Override
            public RecordFirm withOpenDbRecord() {
                return getRecord(id_firm);
            }
        };
        RecordFirm rf = dsf.goGetRecord();
        if (rf == null) {
            Toast.makeText(getApplicationContext(), R.string.no_company_record, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Uses commit, which writes synchronously, instead of the apply used by the other setters, so
     * the password is on disk when this returns.
     */
    public void saveCertPassword(String newPwd) {
        SharedPreferences sp = getSharedPreferences("AppPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("cert_pwd", newPwd);
        setCertPassword(newPwd);
        editor.commit();
    }

    /**
     * Also updates the static API_TOKEN, so areWeLinkedToServer sees the new token at once without
     * rereading preferences.
     */
    public void saveInvfoxToken(String token) {
        SharedPreferences sp = getSharedPreferences("AppPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("invfox_token", token);
        API_TOKEN = token;
        editor.commit();
    }

    /**
     * Expects an array whose first element is an array whose first element is the object. In that
     * object, admin_code, app_plan and admin_level are numeric strings, and backoffice_active may
     * be missing, in which case it counts as 0. A missing key or a wrong shape throws
     * JSONException, which is only printed; all arguments are evaluated before the call, so the
     * stored values stay untouched.
     */
    public void storeModClockResponse(JSONArray obj) {
        if (obj != null) {
            try {
                JSONObject respObj = obj.getJSONArray(0).getJSONObject(0);

                if (respObj != null) {
                    setAdminCodeAndPlan(
                            respObj.getString("admin_code"),
                            Integer.parseInt(respObj.getString("app_plan")),
                            Integer.parseInt(respObj.getString("admin_level")),
                            Integer.parseInt(respObj.optString("backoffice_active", "0")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isInAdminMode() {
        return AdminMode;
    }

    public void setInAdminMode(boolean adminMode) {
        this.AdminMode = adminMode;
    }

    /**
     * Shows the same long toast twice, the second 1500 ms later. The no-argument Handler binds to
     * the calling thread's looper, so this must be called from a thread with a looper, such as the
     * main thread.
     */
    public void showProminentToast(String txt) {
        Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_LONG).show();
        new Handler().postDelayed(() -> {
            Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_LONG).show();
        }, 1500);
    }

    /**
     * Sets the JVM default locale and pushes it into the configuration of the app resources;
     * onCreate calls it with German (Germany).
     */
    private void setLocale(Locale locale)
    {
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * LocaleHelper's locale is applied to the base context when it is attached, before onCreate;
     * onCreate then sets de-DE over it.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applyLocale(base));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Order matters here. The locale is set before resources are read, and state must be
        // loaded before loadActualAppSetup, because getLastSetup reads the location id from state.
        Android16Insets.register(this);
        setLocale(new Locale("de", "DE"));

        // A fresh Configuration carrying only the new default locale is also applied to the base
        // context's resources.
        Configuration config = new Configuration();

        config.locale = Locale.getDefault();
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // start fiscalisation
        fiscalisator = new Fiscalizator(this);

        SumUpTTPConnector.initialize(this);

        // Uses the first stored state row. With an empty table a default record is built in
        // memory; it is not saved here.
        state = new DataSourceCurrentState(this) {
            @Override
            public RecordCurrentState withOpenDbRecord() {
                ArrayList<RecordCurrentState> lRecordCS = getAllRecords();
                if (lRecordCS.size() > 0)
                    return lRecordCS.get(0);
                else return new RecordCurrentState(0, 1, 0, 0, 0, 0, "<Izberi uredi>", "", "", "", "", "", true, false, false);
            }
        }.goGetRecord();

        // A firm id of 0 is replaced by 1, with a short toast. This also lets saveState persist
        // the record later, since saveState skips states whose firm id is 0.
        if (state.getId_firm() == 0) {
            Toast.makeText(getApplicationContext(), R.string.fixing_firm_id, Toast.LENGTH_SHORT).show();
            state.setId_firm(1);
        }

        loadActualAppSetup();
    }

    /**
     * True only when an active network exists and is connected; getActiveNetworkInfo returns null
     * when there is none.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Copies the display and lTag modes into the static fields. getLastSetup supplies a default
     * record when none is stored, so in that case the fields take that record's values.
     */
    public void loadActualAppSetup(){
        RecordSetup rs = getLastSetup();

        if (rs != null) {
            SETUP_ItemDisplayMode = rs.getItem_display_mode();
            SETUP_LTagMode = rs.getLtag_mode();
        }
    }

    /**
     * Replaces every stored state row with the in-memory one, which keeps the table to the single
     * row that onCreate reads back. It does nothing while state is null or its firm id is 0.
     */
    public void saveState() {
        if (this.state == null || this.state.getId_firm() == 0) return;

        new DataSourceCurrentState(this) {
            @Override
            public void withOpenDb() {
                deleteAllRecordsIAmSure();
                addRecord(ApplicationMy.this.state);
            }
        }.go();
    }

    /**
     * The getter returns this same list object, so all callers share and change one instance.
     */
    private ArrayList<RecordBillB> BillBs = new ArrayList<>();

    public ArrayList<RecordBillB> getBillBs() { return BillBs; }

    public void setPrinterStatus(int i) { printerStatus = i; }

    public int getPrinterStatus() { return printerStatus; }

    /**
     * Both connecting (2) and connected (3) count as connected here; 0 and 1 do not.
     */
    public boolean isPrinterConnected() {
        return printerStatus > 1;
    }

    private BluetoothManager bluetoothManager;

    public void setBluetoothManager(BluetoothManager bluetoothManager) {
        this.bluetoothManager = bluetoothManager;
    }

    public BluetoothManager getBluetoothManager() {
        return this.bluetoothManager;
    }

    /**
     * Both this accessor and getSerialService return null when no BluetoothManager has been set.
     */
    public BluetoothAdapter getBTAdapter() {
        return bluetoothManager != null ? bluetoothManager.getBluetoothAdapter() : null;
    }

    public ServiceBluetoothSerial getSerialService() {
        return bluetoothManager != null? bluetoothManager.getSerialService(): null;
    }

    /**
     * Opens and closes the setup data source directly. When no setup exists for the current
     * location it returns a default record for that location, so it never returns null. state must
     * already be loaded.
     */
    public RecordSetup getLastSetup() {
        DataSourceSetup dss = new DataSourceSetup(this);
        dss.open();
        RecordSetup rs = dss.getLastSetup(this.state.getId_location());
        if (rs == null) {
            rs = new RecordSetup(0,"", this.state.getId_location(),"",0, 0,0,0,0, 0, 0,0,0, 0);
        }
        dss.close();

        return rs;
    }

    /**
     * Returns today's date in the default time zone as yyyy-MM-dd, the same format addItemToBillB2
     * uses for bill dates.
     */
    public String getCurrentDateString() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

    /**
     * Strips #, /, backslash, hyphen, percent and underscore, so A-1/B_2 becomes A1B2; other
     * characters, spaces included, are kept.
     */
    public String normalize4Filename(String name) {

        return name.replaceAll("[#/\\\\\\-%_]", "");
    }

    /**
     * Rebuilds the map on each call and gives each distinct item name the next palette color in
     * list order. The first nine names get palette entries and every later name shares one
     * fallback color. A repeated name keeps its first color and does not advance the counter.
     */
    public void asignColorsToTags(ArrayList<RecordItem> baseItems) {
        tagColors = new HashMap<String, String>();

        String[] colors = {"#408dd3c7", "#40ffffb3", "#40bebada", "#40fb8072", "#4080b1d3", "#40fdb462", "#40b3de69", "#40fccde5", "#40d9d9d9"};
        int i = 0;
        for(RecordItem item: baseItems) {
            if (!tagColors.containsKey(item.getName())) {
                tagColors.put(item.getName(), (i < 9) ? colors[i] : "#55F1F1F1");
                i++;
            }
        }
    }

    /**
     * Returns null for a name that the last asignColorsToTags call did not see.
     */
    public String getTagColor(String tagName) {
        return tagColors.get(tagName);
    }

    /**
     * Parses a yyyy-MM-dd HH:mm:ss value as local time, then adds the zone offset, so a value
     * written in UTC shows as local time; at UTC+2 a stored 12:00:00 displays as 14:00. Option 1
     * shows the time, 2 the date, and 3 both, with abbreviated month and year. Null or unparsable
     * input yields an empty string.
     */
    public static String formatSQLiteDateTime(Context ctx, String value, int DATE_FORMAT_OPTION) {
        String fmt_string = "";
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateCzas = null;
        if (value != null) {
            try {
                dateCzas = df.parse(value);
            } catch (ParseException e) {
            }
            if (dateCzas != null) {
                long timestamp = dateCzas.getTime();
                timestamp = timestamp + TimeZone.getDefault().getOffset(timestamp);
                int flags = 0;
                flags |= (DATE_FORMAT_OPTION == 1 || DATE_FORMAT_OPTION == 3 ? DateUtils.FORMAT_SHOW_TIME : 0);
                flags |= (DATE_FORMAT_OPTION == 2 || DATE_FORMAT_OPTION == 3 ? DateUtils.FORMAT_SHOW_DATE : 0);
                flags |= (DATE_FORMAT_OPTION == 3 ? DateUtils.FORMAT_ABBREV_MONTH : 0);
                flags |= (DATE_FORMAT_OPTION == 3 ? DateUtils.FORMAT_SHOW_YEAR : 0);
                fmt_string = DateUtils.formatDateTime(ctx, timestamp, flags);
            }
        }
        return fmt_string;
    }

    /**
     * Expects a yyyy-MM-ddTHH:mm:ss value. Option 1 gives HH:mm, 2 gives dd.MM.yyyy and 3 gives
     * both, so a time part of 14:30:00 with option 1 yields 14:30. Any other option formats with
     * an empty pattern and returns an empty string, and an unparsable value is returned unchanged.
     */
    public static String formatSQLiteDateTimeToLocal(String value, int DATE_FORMAT_OPTION) {
        SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String toFormat = "";
        switch (DATE_FORMAT_OPTION) {
            case 1:
                // time only
                toFormat = "HH:mm";
                break;
            case 2:
                // date only
                toFormat = "dd.MM.yyyy";
                break;
            case 3:
                // date and time
                toFormat = "dd.MM.yyyy HH:mm";
                break;
            default:
                toFormat = "";
        }

        try {
            Date newDate = spf.parse(value);
            spf= new SimpleDateFormat(toFormat);
            value = spf.format(newDate);

        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        return value;
    }


    /**
     * Picks the input pattern by length: more than eight characters reads yyyy-MM-dd, otherwise
     * yyyy-MM, so a seven-character year-month value parses as day one of that month. Option 4
     * gives the month name in the default locale with the year, and option 5 gives MM.yyyy. Null
     * returns a single backslash, an unknown option an empty string, and a parse failure the input
     * unchanged.
     */
    public static String formatSQLiteDateToLocal(String value, int DATE_FORMAT_OPTION) {
        if (value == null) return "\\";

        SimpleDateFormat spf;
        if (value.length() > 8) {
            spf = new SimpleDateFormat("yyyy-MM-dd");
        } else {
            spf = new SimpleDateFormat("yyyy-MM");
        }
        String toFormat = "";
        switch (DATE_FORMAT_OPTION) {
            case 1:
                // time only
                toFormat = "HH:mm";
                break;
            case 2:
                // date only
                toFormat = "dd.MM.yyyy";
                break;
            case 3:
                // date and time
                toFormat = "dd.MM.yyyy HH:mm";
                break;
            case 4:
                // monthname and year
                toFormat = "MMMM yyyy";
                break;
            case 5:
                // month and year
                toFormat = "MM.yyyy";
                break;
            default:
                toFormat = "";
        }

        try {
            Date newDate = spf.parse(value);
            spf= new SimpleDateFormat(toFormat);
            value = spf.format(newDate);

        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        return value;
    }

    /**
     * @param item
     * @param act callback notified after the bill and the item are added
     */
    public void addItemToBillB2(RecordItem item, Double quantity, Double discount, Double price, ActivityWAfterAddAction act) {
        // Short form: empty note, no merging, no confirmation toast, and the price used as given
        // without net conversion.
        addItemToBillB2(item, quantity, discount, price, "", false, act, false, false);
    }

    /**
     * Returns -1 when an lTag is required but missing, and 1 on every other path, including an
     * already closed bill. The result therefore does not tell whether the item was added.
     */
    public long addItemToBillB2(RecordItem item, Double quantity, Double discount, Double price, String note, boolean merge, ActivityWAfterAddAction act, boolean displayAdded, boolean netPrice) {

        long id_bill = this.state.getId_bill();

        if (state.getId_lTag() <= 0 && ApplicationMy.SETUP_LTagMode != 0) { // it tag not set, quit sale if mode != no ltag
            Toast.makeText(getApplicationContext(), R.string.enter_table, Toast.LENGTH_LONG).show();
            return -1;
        }

        int type = 0;

        // The bill date is today in the default time zone, in the same format as
        // getCurrentDateString.
        String todayDate = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

        // check if the day is already finalized
        DataSourceDayFinal dsdf2 = new DataSourceDayFinal(this);
        dsdf2.open();
        dsdf2.isDayAlreayFinalized(todayDate, this.state.isTest_mode());
        dsdf2.close();

        // A bill that has a document number is final, so nothing is added to it and the user is
        // told so.
        if (isBillClosed(id_bill) == true) {
            Toast.makeText(getApplicationContext(), R.string.bill_already_finalized, Toast.LENGTH_LONG).show();
            return 1;
        }


        // An item whose name starts with two dashes gives type 2. This only matters when this call
        // creates the bill, because the type is stored on the new bill record.
        if (item.getName().length() > 0 && item.getName().startsWith("--")) {
            type = 2;
        }

        RecordBill bill = null;
        RecordSetup rs = getLastSetup();
        if (rs != null) { // todo, should check if valid already at entry of the app's main activity

            DataSourceBill m_db = new DataSourceBill(this);
            m_db.open();

            // When no bill is current, a new one is inserted and its id is stored in state and
            // saved at once. The caller's afterAddBillAction then runs, before the item is added.
            if (id_bill == 0) { // bill does not exist yet

                bill = m_db.addRecord(new RecordBill(
                        state.getId_bill(),
                        state.getId_firm(),
                        state.getId_location(),
                        0,
                        todayDate,
                        rs.get_id(),
                        type,
                        0,
                        state.getId_lTag(),
                        state.getId_operator(),
                        state.isTest_mode() ? 1 : 0,
                        state.isANYNofiscal_mode() ? 1 : 0,
                        0
                ));
                state.setId_bill(bill.get_id());
                saveState();

                if (act != null) { act.afterAddBillAction(); }
            }

            if (state.getId_bill() > 0) { // bill was created, add item to bill

                // With netPrice set, the given price is converted to net using the item's tax
                // before it is stored.
                if (netPrice) price = MyUtils.calcNetPrice(price, item.getTax());

                DataSourceBillB db = new DataSourceBillB(this);
                db.open();
                db.addOrIncrementRecord(new RecordBillB(
                        item,
                        state.getId_bill(),
                        quantity,
                        discount,
                        price,
                        note
                ), merge);

                db.close();
                // afterAddItemAction runs only after the line has been written and its data source
                // closed, so the callback sees the new line.
                if (act != null) {
                    act.afterAddItemAction();
                }

                // The toast recomputes the gross price from the stored price, or uses the item's
                // gross price when price is null. It appends the discount only when the discount
                // is non-zero; a discount of 10.0 appends [-10.0%].
                if (displayAdded) {
                    String msg = getString(
                            R.string.added_format,
                            String.valueOf(quantity),
                            item.getName(),
                            (numberFormat.format((price != null? MyUtils.calcGrossPrice(price, item.getTax()): item.getBrutoPrice())))
                                + ((discount == 0)? "": " [-" + discount + "%]")
                    );
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }

            } else {
                new Exception("nebi smelo zgoditi 001");
            }

            m_db.close();

        } else {
            Toast.makeText(getApplicationContext(), R.string.enter_settings_first, Toast.LENGTH_LONG).show();
        }

        return 1;

    }

    /**
     * No current bill (id 0) counts as open, so callers may start a new sale.
     */
    public boolean isCurrentBillClosed() {
        long id_bill = this.state.getId_bill();

        if (id_bill == 0) {
            return false;
        }

        boolean isBillClosed = isBillClosed(id_bill);
        return isBillClosed;
    }

    /**
     * A bill counts as closed once its document number is above 0; id 0 returns false without a
     * database read.
     */
    public boolean isBillClosed(long id_bill) {

        if (id_bill == 0) {
            return false;
        }

        DataSourceBill dsBill = new DataSourceBill(this) {
            @Override
            public RecordBill withOpenDbRecord() {
                return getRecord(id_bill);
            }
        };

        RecordBill bill = dsBill.goGetRecord();

        boolean isBillClosed = bill.getDoc_num() > 0;
        return isBillClosed;
    }

    public void setAppTitle(Activity activity, int status) {
        /* status -1 use current printer status
                   1 not connected
                   2 connecting
                   3 connected
         */

        String msg_mode = "";
        String msg_status = "";

        // The title is the app name, a test-mode suffix and the printer status text. Status -1
        // takes the stored printer status, and any status other than 1 to 3 leaves the status text
        // empty.
        if (state.isTest_mode()) msg_mode = " - " + getString(R.string.test_mode);

        if (status == -1) status = getPrinterStatus();

        switch (status) {
            case 2: msg_status = getString(R.string.title_connecting);
                break;
            case 1: msg_status = getString(R.string.title_not_connected);
                break;
            case 3: msg_status = getString(R.string.title_connected_to);
                break;
        }

        if (activity == null) return;

        activity.setTitle(getString(R.string.app_name) + msg_mode + " " + msg_status);
        // Activities without a framework action bar get only the launcher icon and the up button,
        // on their support action bar. They return before the dark background and zero elevation
        // applied below.
        if (activity.getActionBar() == null) {
            if (activity instanceof AppCompatActivity) {
                if (((AppCompatActivity) activity).getSupportActionBar() != null) {
                    ((AppCompatActivity) activity).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_launcher);
                    ((AppCompatActivity) activity).getSupportActionBar().setHomeButtonEnabled(true);
                    ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
            return;
        }
        ActionBar bar = activity.getActionBar();
        bar.setHomeAsUpIndicator(R.drawable.ic_launcher_2);
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setBackgroundDrawable( new ColorDrawable(Color.parseColor("#ff2e2e2e")) );
        bar.setElevation(0F);
    }

    /**
     * Splits the trimmed input on the letter T, counts the tokens that are exactly two digits, and
     * returns the most frequent one: 12T34T12 yields 12 with a count of 2. Ties go to whichever
     * key the HashMap yields first, and input with no two-digit token returns -1.
     */
    public static int parseUsbInput(String input) {
        String trimmed = input.trim();
        String[] tokens = trimmed.split("T");
        int winner = 0;

        HashMap<Integer, Integer> scoreMap = new HashMap<Integer, Integer>();
        for(String token: tokens) {
            if (token.matches("\\d\\d")) {
                int intToken = Integer.parseInt(token);
                Integer currentVal = scoreMap.get(intToken);
                scoreMap.put(intToken, (currentVal == null? 0: currentVal) + 1);
            }
        }

        int winnerValue = -1;
        for(Integer i: scoreMap.keySet()) {
            if (winner < scoreMap.get(i)) {
                winner = scoreMap.get(i);
                winnerValue = i;
            }
        }

        // winner holds the highest count, which is at least 1 whenever any token matched.
        return (winner >= 1)? winnerValue: -1;
    }

    /**
     * True only when the static API_TOKEN is non-null and non-empty after TaskApiCall.getApiToken
     * has been called with this application.
     */
    public static boolean areWeLinkedToServer(ApplicationMy my) {
        TaskApiCall.getApiToken(my);
        if (API_TOKEN != null && !API_TOKEN.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * Loads the client certificate stream for the chosen mode into a PKCS12 store with the given
     * password and caches it. The cache is keyed only by the test flag, so a different password
     * with the same flag still gets the cached store. Each caught failure is printed, null is
     * returned, and nothing is cached.
     */
    public KeyStore getClientKeystore(boolean useTestCerticate, String certPwd) {

        // Let's cache keystore until user changes it.
        if (clientKeyStore != null && clientKeyStoreTestMode == useTestCerticate) {
            return clientKeyStore;
        }

        try {
            // 1. First, you want to import your certificate which also holds the private key for client authentication
            Log.i("cebmobi", "CERT: #1");
            InputStream in = CertTools.getMyClientCert(getApplicationContext(), useTestCerticate);
            try {
                Log.i("cebmobi", "CERT: #2");

                Log.i("cebmobi", "CERT: #3");
                KeyStore keystore = KeyStore.getInstance("PKCS12");
                Log.i("cebmobi", "CERT: #4");
                // A null certPwd throws NullPointerException here, and the catch below turns that
                // into a null result.
                keystore.load(in, certPwd.toCharArray());

                // Cached for use across the app
                clientKeyStore = keystore;
                clientKeyStoreTestMode = useTestCerticate;

                return keystore;
            } finally {
                // The stream is closed whether loading succeeds or throws; a failure while closing
                // falls into the IOException handler below.
                if (in != null) in.close();
            }
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

            if (e.getMessage() != null && e.getMessage().indexOf("keystore password was incorrect") > -1) {
                // Bad password
            } else if (e.getMessage() != null && e.getMessage().indexOf("Detect premature EOF") > -1) {
            } else if (e.getMessage() != null && e.getMessage().indexOf("stream does not represent a PKCS12 key store") > -1) {
            }
            e.printStackTrace();

        } catch (NullPointerException e) {
            e.printStackTrace();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }
}
