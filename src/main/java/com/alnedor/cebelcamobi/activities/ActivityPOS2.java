/*
 * Hosts the point-of-sale admin screen: a TabHost whose tabs are separate activities run through a
 * LocalActivityManager, plus an options menu for daily reports, inventory write-off documents,
 * data import/export and help. Whether the admin-only tabs and menu entries appear depends on one
 * test repeated throughout: the app is in admin mode or no admin code is set. The inventory flow
 * runs makeDailySalesDoc, then an optional missing-items warning, then a preview, optional
 * details, and finally sendInventoryDocToServer. One opened DataSourceBillB is handed along that
 * chain and closed by whichever dialog path ends it. Database import starts a document picker and
 * continues in onActivityResult, which gates the import behind a typed code.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.BuildConfig;
import com.alnedor.cebelcamobi.ClockerToServer;
import com.alnedor.cebelcamobi.DataExporter;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.TaskApiCall;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceItem;
import com.alnedor.cebelcamobi.generators.FixedFileImporter;
import com.alnedor.cebelcamobi.records.RecordSetup;
import com.alnedor.cebelcamobi.utils.Command;
import com.alnedor.cebelcamobi.utils.HelpDialog;
import com.alnedor.cebelcamobi.utils.MyDropboxClient;
import com.alnedor.cebelcamobi.utils.Reporting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity result codes, menu ids and the embedded Bills and Items tab activities are held here so
 * the menu handlers and onActivityResult can reach them.
 */
public class ActivityPOS2 extends TwoThemeActivity implements ActivityWithAsyncTask {

    private static String ACCESS_TOKEN = "";

    /**
     * Request code for the path-based database import, whose result carries the file path in a
     * "result" string extra.
     */
    static final int RESULT_DB_IMPORT_FILE_CHOOSEN = 9843;
    /**
     * Request code for the items import result, whose staged file is only deleted because item
     * import is switched off.
     */
    static final int RESULT_ITEMS_IMPORT_FILE_CHOOSEN = 23452;
    /**
     * Request code for the system document picker started in retrieveDatabaseFromSDCardStart; its
     * result is a content Uri, not a path.
     */
    static final int REQUEST_CODE_PICK_FILE = 34583;
    private SharedPreferences mPrefs;
    private String mDbxAcctMgr;

    // activity result ids
    private static final int IMAGE_REQUEST_CODE = 101;

    // Menu Constants
    private static final int MENU_DAILY_REPORT = 1;
    /**
     * These ids are passed to menu.add in onPrepareOptionsMenu and matched in
     * onOptionsItemSelected, so each value must stay unique among the added items.
     */
    private static final int MENU_MAKE_INVT_DOC = 2;
    private static final int MENU_IMPORT_EXPORT = 3;
    private static final int MENU_HELP = 4;
    private static final int MENU_BACK = 5;
    private static final int MENU_MIGRATION_PREVIEW = 6;

    /**
     * These are looked up by tab tag at the end of onCreate and later used by showBillsOfDay and
     * the menu actions, which read the bills tab's current date and data source.
     */
    private ActivityPOS2Bills activityPOS2Bills;
    private ActivityPOS2Item activityPOS2Items;
    /**
     * Created in singleMode, it runs the tab activities; the lifecycle overrides below forward
     * resume, pause and destroy to it.
     */
    private LocalActivityManager mlam;
    private static TextView mTitle;


    final static int THEME_DARK = 0;
    final static int THEME_LITE = 1;

    /**
     * Only THEME_DARK is ever assigned in this class, and the value is read solely when choosing
     * the tab selector drawables.
     */
    int theme = THEME_DARK;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        // The manager must be created and given the saved state before tabHost.setup(mlam),
        // because tabs with intent content need a LocalActivityManager to start their activities.
        mlam = new LocalActivityManager(this, true);
        mlam.dispatchCreate(savedInstanceState);

        TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
        tabHost.setup(mlam);

        // Must be set before the admin checks below and before any menu callback, which reads this
        // field without a null check.
        myApp = (ApplicationMy) getApplication();

        // Because the Reports tab is added first only in this case, every later tab index is one
        // higher in the admin layout than in the restricted one.
        if(myApp.isInAdminMode()  || myApp.getAdminCode().isEmpty()) {
            Intent intent = new Intent().setClass(this, ActivityPOS2Days.class);
            TabHost.TabSpec tab0 = tabHost.newTabSpec("Poročila").setIndicator(getString(R.string.tab_reports), null).setContent(intent);
            tabHost.addTab(tab0);
        }

        Intent intent = new Intent().setClass(this, ActivityPOS2Bills.class);
        TabHost.TabSpec tab1 = tabHost.newTabSpec("Računi").setIndicator(getString(R.string.tab_bills), null).setContent(intent);

        Intent intent2 = new Intent().setClass(this, ActivityPOS2Item.class);
        TabHost.TabSpec tab2 = tabHost.newTabSpec("Artikli").setIndicator(getString(R.string.tab_items), null).setContent(intent2);

        Intent intent3 = new Intent().setClass(this, ActivityPOS2TaxiRate.class);
        TabHost.TabSpec tab3 = tabHost.newTabSpec("Tarife").setIndicator(getString(R.string.tab_rates), null).setContent(intent3);

        Intent intent4 = new Intent().setClass(this, ActivityPOS2Company.class);
        TabHost.TabSpec tab4 = tabHost.newTabSpec("Stranke").setIndicator(getString(R.string.tab_customers), null).setContent(intent4);


        tabHost.addTab(tab1);
        tabHost.addTab(tab2);
        tabHost.addTab(tab3); // Tarife tab
        tabHost.addTab(tab4); // Stranke tab

        if(myApp.isInAdminMode()  || myApp.getAdminCode().isEmpty()) {
            Intent intent5 = new Intent().setClass(this, ActivityPOS2PaymentMethod.class);
            TabHost.TabSpec tab5 = tabHost.newTabSpec("Nač. Plač.").setIndicator(getString(R.string.tab_payment_methods), null).setContent(intent5);
            
            Intent intent6 = new Intent().setClass(this, ActivityPOS2Tag.class);
            TabHost.TabSpec tab6 = tabHost.newTabSpec("Mize").setIndicator(getString(R.string.tab_tables), null).setContent(intent6);
            
            Intent intent7 = new Intent().setClass(this, ActivityPOS2Template.class);
            TabHost.TabSpec tab7 = tabHost.newTabSpec("Besedila").setIndicator(getString(R.string.tab_texts), null).setContent(intent7);
            
            Intent intent8 = new Intent().setClass(this, ActivityPOS2Setup.class);
            TabHost.TabSpec tab8 = tabHost.newTabSpec("Možnosti").setIndicator(getString(R.string.tab_options), null).setContent(intent8);

            tabHost.addTab(tab5);
            tabHost.addTab(tab6);
            tabHost.addTab(tab7);
            tabHost.addTab(tab8);
        }

        TabWidget tabWidget = tabHost.getTabWidget();
        View view = tabWidget.getChildAt(0);
        view.setBackgroundResource(theme == THEME_DARK ? R.drawable.tab_firm_selector_dark : R.drawable.tab_firm_selector_lite);

        // Children 0 to 3 exist in both layouts, since the restricted layout has exactly four tabs
        // (Bills, Items, Rates, Customers), so they are styled unconditionally; children 4 to 8
        // exist only when the admin-only tabs were added.
        tabHost.getTabWidget().getChildAt(0).setBackgroundResource(theme == THEME_DARK ? R.drawable.tab_firm_selector_dark : R.drawable.tab_firm_selector_lite);
        tabHost.getTabWidget().getChildAt(1).setBackgroundResource(theme == THEME_DARK ? R.drawable.tab_firm_selector_dark : R.drawable.tab_firm_selector_lite);
        tabHost.getTabWidget().getChildAt(2).setBackgroundResource(theme == THEME_DARK ? R.drawable.tab_firm_selector_dark : R.drawable.tab_firm_selector_lite);
        tabHost.getTabWidget().getChildAt(3).setBackgroundResource(theme == THEME_DARK ? R.drawable.tab_firm_selector_dark : R.drawable.tab_firm_selector_lite);

        if(myApp.isInAdminMode() ||  myApp.getAdminCode().isEmpty()) {
            tabHost.getTabWidget().getChildAt(4).setBackgroundResource(theme == THEME_DARK ? R.drawable.tab_firm_selector_dark : R.drawable.tab_firm_selector_lite);
            tabHost.getTabWidget().getChildAt(5).setBackgroundResource(theme == THEME_DARK ? R.drawable.tab_firm_selector_dark : R.drawable.tab_firm_selector_lite);
            tabHost.getTabWidget().getChildAt(6).setBackgroundResource(theme == THEME_DARK ? R.drawable.tab_firm_selector_dark : R.drawable.tab_firm_selector_lite);
            tabHost.getTabWidget().getChildAt(7).setBackgroundResource(theme == THEME_DARK ? R.drawable.tab_firm_selector_dark : R.drawable.tab_firm_selector_lite);
            tabHost.getTabWidget().getChildAt(8).setBackgroundResource(theme == THEME_DARK ? R.drawable.tab_firm_selector_dark : R.drawable.tab_firm_selector_lite);
        }

        // TabHost makes the first added tab current, and its intent content is started when a tab
        // becomes current. Visiting tab 2 and then tab 1 therefore means that across tabs 0, 1 and
        // 2 both the "Računi" and "Artikli" activities have been started in either layout, so the
        // getActivity lookups below find them. Tab 1 is left showing.
        tabHost.setCurrentTab(2);
        tabHost.setCurrentTab(1);

        // These casts depend on the tab tags matching those used in newTabSpec above; a renamed
        // tag makes getActivity return null and later menu actions fail.
        activityPOS2Bills = (ActivityPOS2Bills) getLocalActivityManager().getActivity("Računi");
        activityPOS2Items = (ActivityPOS2Item) getLocalActivityManager().getActivity("Artikli");

        RecordSetup rs = ((ApplicationMy)getApplication()).getLastSetup();

        new BuildConfig();
        // The indices mean different tabs in each branch. In admin mode 2 is Items, 3 is Rates, 6
        // is Tables and 7 is Texts. Otherwise 1 is Items and 2 is Rates. Check the addTab order
        // above before changing any index.
        if (myApp.isInAdminMode() || myApp.getAdminCode().isEmpty()) {

            // In both branches the Items tab stays visible and the Rates tab is hidden.
            tabHost.getTabWidget().getChildAt(2).setVisibility(View.VISIBLE);
            tabHost.getTabWidget().getChildAt(3).setVisibility(View.GONE);

            // A missing setup hides both optional tabs. Otherwise Tables shows only when ltag_mode
            // is above 0 and Texts only when templates_mode is above 0.
            tabHost.getTabWidget().getChildAt(6).setVisibility(rs != null && rs.getLtag_mode() > 0 ? View.VISIBLE : View.GONE);
            tabHost.getTabWidget().getChildAt(7).setVisibility(rs != null && rs.getTemplates_mode() > 0 ? View.VISIBLE : View.GONE);

        } else {
            tabHost.getTabWidget().getChildAt(1).setVisibility(View.VISIBLE);
            tabHost.getTabWidget().getChildAt(2).setVisibility(View.GONE);
        }

    }

    /**
     * Switches to tab 1 and reloads the bills list for the given date. The date is set before
     * refreshMainList so that the reload uses it. Index 1 is the Bills tab only in the admin
     * layout, where the Reports tab sits at 0.
     */
    public void showBillsOfDay(String date_of_bills) {
        TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
        activityPOS2Bills.setDateStr(date_of_bills);
        tabHost.setCurrentTab(1);
        activityPOS2Bills.refreshMainList();
    }

    /**
     * Assigned in onCreate and read by onPrepareOptionsMenu and the item-sync button, so neither
     * may run before onCreate.
     */
    private ApplicationMy myApp;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The inflated entries do not last, because onPrepareOptionsMenu clears the menu and
        // rebuilds it before every display.
        inflater.inflate(R.menu.option_menu_bills, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops items from piling up, since this runs on every menu open.
        // Rebuilding each time also lets the import/export entry appear or vanish if admin mode
        // changes while the activity is alive.
        menu.clear();
        menu.add(0, MENU_DAILY_REPORT, 0, "Dnevno poročilo");
        menu.add(0, MENU_MAKE_INVT_DOC, 0, "Odpiši zalogo");
        if(myApp.isInAdminMode()  || myApp.getAdminCode().isEmpty()) {
            menu.add(0, MENU_IMPORT_EXPORT, 0, "Uvoz/Izvoz podatkov");
        }
        menu.add(0, MENU_HELP, 0, "Pomoč ...");
        menu.add(0, MENU_BACK, 0, "<- Nazaj");

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ApplicationMy applicationMy = (ApplicationMy)getApplication();
        // Ids not matched here return false, so the menu system keeps looking for a handler.
        switch (item.getItemId()) {
            case MENU_BACK:
                finish();
                return true;
            case MENU_DAILY_REPORT:
                // The report covers whatever date the bills tab currently shows, using that tab's
                // data source, in day mode; it therefore follows the last showBillsOfDay call.
                Reporting.showPrintDailyReport(false,false, new Reporting.ReportingContext(applicationMy, this, activityPOS2Bills.getDateStr(), activityPOS2Bills.getDataSource(), Reporting.mode.DAY_MODE));

                return true;
            case MENU_MAKE_INVT_DOC:
                // The write-off document is built for the same date the bills tab is showing.
                makeDailySalesDoc(activityPOS2Bills.getDateStr());
                return true;
            case MENU_IMPORT_EXPORT:
                showExportImportDialog();
                return true;
            case MENU_HELP:
                // Each HelpSection takes a title and an HTML body, and HelpDialog.showMenu
                // presents the sections built here.
                ArrayList<HelpDialog.HelpSection> sections = new ArrayList<>();
                sections.add(new HelpDialog.HelpSection("Kako do več poročil", "",
                                "<p>Obiščite zavihek <b>Poročila</b>. Če vas zanimajo dnevna poročila naredite dolgi pritisk na željeni dan ter izberete poročilo. Poročilo lahko pregledate na ekranu ter tudi natisnete.</p><p>Na voljo imate dnevno ali mesečno poročilo, prodajo po artiklih, skupinah artiklov, prodajalcih.</p><p>Če želite videti poročilo za določen mesec kliknete <b>Meseci</b> spodaj in potem naredite dolgi pritisk na željeni mesec. ",
                                ""));
                sections.add(new HelpDialog.HelpSection("Storno računa", "",
                                "<p>Račun stornirate tako, da naredite in izdate nov dokument, ki nosi negativno vrednost originalnega računa.</p><p>Na željeni račun na zavihku RAČUNI naredite dolgi pritisk, ter izberete <b>Storno / v dobropis</b>. Na današnji dan se vam pri RAČUNI ustvari nov zapis NEIZDANO, z negativno vrednostjo originalnega računa.</p><p>Na NEIZDANO naredite dolgi pritisk ter izberete <b>Zaključi neizdani račun in potrdi na FURS</b>. Dobropis bo dobil številko, kot drugi računi.</p>",
                                ""));
                sections.add(new HelpDialog.HelpSection("Račun brez EOR (rdeče barve)", "",
                                "<p>Račun, ki ga program v trenutnku izdaje ne uspe davčno potrditi na FURS. Razlog je lahko npr. slaba internet povezava, morate naknadno potrditi v 48 urah.</p><p>Tak račun je na seznamu pri zavihku RAČUNI rdeče barve. Nanj naredite dolgi pritisk in izberete <b>Naknadno potrdi na FURS</b></p>",
                                ""));
                HelpDialog.showMenu(this, sections);
                return true;
        }
        return false;
    }

    private void showExportImportDialog() {

        final ApplicationMy applicationMy = (ApplicationMy)getApplication();

        final AlertDialog.Builder alertMessage;

        // The click handler dispatches on the position in this array, so reordering, inserting or
        // removing an entry means renumbering the switch cases to match.
        final String[] items = {
                "Čebelca: Pridobi storitve", "Čebelca: Pridobi artikle", "Čebelca: Pridobi artikle z nazivom",
                "Dropbox: Izvozi artikle", "Dropbox: Izvozi Dig. potrdilo", "Pomnilnik: Prevzemi bazo",
                "[POZOR] Pobriši artikle",
                "[POZOR] Pobriši postavke brez rač."
        };


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, items);


        // Kept so the anonymous listeners can pass the activity itself, since "this" inside them
        // is the listener.
        final ActivityPOS2 pthis = this;

        alertMessage = new AlertDialog.Builder(this);
        alertMessage.setTitle("Izberi ukaz");
        alertMessage.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {


                // Only the three server-pull cases assign a value; the export, backup, import and
                // delete cases leave it empty, so no toast follows them.
                String errors = "";
                switch (item) {
                    case 0:
                        TaskApiCall taskApiCall = new TaskApiCall(applicationMy);
                        errors = taskApiCall.execute_pullServices(pthis);
                        break;
                    case 1:
                        taskApiCall = new TaskApiCall(applicationMy);
                        errors = taskApiCall.execute_pullItems(pthis, false);
                        break;
                    case 2:
                        taskApiCall = new TaskApiCall(applicationMy);
                        errors = taskApiCall.execute_pullItems(pthis, true);
                        break;
                    case 3:
                        DataExporter dataExporter = new DataExporter();
                        dataExporter.exportItemsAsCSV(getApplication(), "artikli.xls");
                        break;
                    case 4:
                        backupCertificateToDropbox();
                        break;
                    case 5:
                        retrieveDatabaseFromSDCardStart();
                        break;
                    case 6:
                        // Both delete commands pass null listeners to the builder and install the
                        // real listener after show(). getButton returns null before the dialog is
                        // shown, and the override runs the delete and then hides the dialog
                        // itself.
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(pthis);
                        builder1.setMessage(R.string.confirm_delete_all_items).setPositiveButton(R.string.yes, null).setNegativeButton(R.string.no, null);
                        final AlertDialog dialog2 = builder1.create();
                        dialog2.show();
                        dialog2.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens its own data source, removes every item record and closes
                                // it again; nothing is kept open after the button returns.
                                DataSourceItem dataSourceItem = new DataSourceItem(getApplicationContext());
                                dataSourceItem.open();
                                dataSourceItem.deleteAllRecordsIAmSure();
                                dataSourceItem.close();
                                dialog2.hide();
                            }
                        });
                        break;
                    case 7:
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(pthis);
                        builder2.setMessage(R.string.confirm_delete_orphan_items).setPositiveButton(R.string.yes, null).setNegativeButton(R.string.no, null);
                        final AlertDialog dialog3 = builder2.create();
                        dialog3.show();
                        dialog3.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Rows with id_bill 0 are the lines and prints not linked to any
                                // bill. Only the database handle of this data source is used, for
                                // raw DELETE statements.
                                DataSourceBillB dataSourceBillB = new DataSourceBillB(getApplicationContext());
                                dataSourceBillB.open();
                                dataSourceBillB.database.execSQL("DELETE FROM bill_b WHERE id_bill = 0");
                                dataSourceBillB.database.execSQL("DELETE FROM bill_p WHERE id_bill = 0");
                                dataSourceBillB.database.execSQL("DELETE FROM bill_print WHERE id_bill = 0");
                                // the payment tables may not exist
                                try {
                                    // Exceptions from the two payment-table deletes are swallowed,
                                    // so a failure there still lets the toast and hide run.
                                    dataSourceBillB.database.execSQL("DELETE FROM payment_request WHERE id_bill = 0");
                                } catch (Exception e) {}
                                try {
                                    dataSourceBillB.database.execSQL("DELETE FROM payment_response WHERE id_bill = 0");
                                } catch (Exception e) {}
                                dataSourceBillB.close();
                                Toast.makeText(getApplicationContext(),
                                        "Zapisi brez računa so bili izbrisani (bill_b, bill_p, bill_print, plačila kartic).",
                                        Toast.LENGTH_SHORT).show();
                                dialog3.hide();
                            }
                        });
                        break;
                    default:
                        break;
                }
                // Any non-empty result is shown, and a leading "ERR;" marker is removed first; for
                // example "ERR;Timeout" becomes the toast text "Timeout".
                if (!errors.isEmpty() || errors.startsWith("ERR;")) {
                    if(errors.startsWith("ERR;")) {
                        errors = errors.substring(4);
                    }
                    Toast.makeText(getApplicationContext(), errors, Toast.LENGTH_LONG).show();
                }
            }
        });

        AlertDialog alert = alertMessage.create();
        alert.show();

    }


    /**
     * Create inventory document for daily sales
     * @param date SQLite date string
     */
    private void makeDailySalesDoc(String date) {
        // Queries the sold items for the current location, the given date and the current
        // test-mode flag. The opened data source is then owned by whichever dialog opens next,
        // which must close it.
        ApplicationMy applicationMy = (ApplicationMy)getApplication();

        // Get inventory summary from bills
        DataSourceBillB dsBillB = new DataSourceBillB(getApplicationContext());
        dsBillB.open();
        DataSourceBillB.InventoryDocSummary summary = dsBillB.getInventoryDocSummary(
                applicationMy.state.getId_location(),
                date,
                applicationMy.state.isTest_mode()
        );

        // With nothing sold, the data source is closed here because no dialog will take it over,
        // and the date is shown in local form.
        if (summary.isEmpty()) {
            dsBillB.close();
            Toast.makeText(getApplicationContext(),
                    "Ni prodanih artiklov za izbrani datum (" + ApplicationMy.formatSQLiteDateToLocal(date, 2) + ")",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Show warning for missing items
        if (summary.hasMissingItems()) {
            // Returns at once; the warning dialog now owns dsBillB and can still move on to the
            // preview.
            showMissingItemsWarning(date, summary, dsBillB);
            return;
        }

        // Preview the document
        showInventoryPreviewDialog(date, summary, dsBillB);
    }

    /**
     * Show warning when some items are not synced to server
     */
    private void showMissingItemsWarning(String date, DataSourceBillB.InventoryDocSummary summary, DataSourceBillB dsBillB) {
        // Every exit closes dsBillB except "Vseeno nadaljuj", which passes it on to the preview
        // dialog. The Cancel button calls cancel(), which fires the cancel listener, and that
        // listener does the close.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("⚠️ Nesinhronizirani artikli");

        final ActivityPOS2 pthis = this;

        alertDialog.setMessage(summary.getMissingItemsWarning() + "\n\n" + summary.getFormattedSummary())
                .setPositiveButton("Sinhroniziraj artikle", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closed before the pull begins, because after syncing the user has to
                        // start the write-off again from the menu, which opens a new data source.
                        dsBillB.close();
                        // Pull items from server
                        TaskApiCall taskApiCall = new TaskApiCall(myApp);
                        // A non-empty return is an error message; an empty one only means the pull
                        // has started, so the user is told to retry afterwards.
                        String errors = taskApiCall.execute_pullItems(pthis, false);
                        if (!errors.isEmpty()) {
                            Toast.makeText(getApplicationContext(), errors, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    "Sinhronizacija artiklov... Po končanju poskusite znova.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setNeutralButton("Vseeno nadaljuj", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showInventoryPreviewDialog(date, summary, dsBillB);
                    }
                });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dsBillB.close();
            }
        });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Show preview of inventory document before creating
     */
    private void showInventoryPreviewDialog(String date, DataSourceBillB.InventoryDocSummary summary, DataSourceBillB dsBillB) {
        // Each exit closes dsBillB: create and details close it in their handlers, while Cancel
        // and a back-press go through the cancel listener.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Pregled dokumenta za " + ApplicationMy.formatSQLiteDateToLocal(date, 2));

        alertDialog.setMessage("Dokument bo vseboval prodane artikle:\n\n" + 
                summary.getFormattedSummary() + 
                "\n\nAli želite ustvariti skladiščni dokument?")
            .setPositiveButton("Ustvari dokument", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The document is sent before the close; only the item JSON and date are used,
                    // so the data source is not needed after this point.
                    sendInventoryDocToServer(date, summary.itemsJSON);
                    dsBillB.close();
                }
            })
            .setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            })
            .setNeutralButton("Podrobnosti", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Show detailed view
                    showInventoryItemDetails(date, summary);
                    dsBillB.close();
                }
            });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dsBillB.close();
            }
        });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Show detailed breakdown of items in inventory document
     */
    private void showInventoryItemDetails(String date, DataSourceBillB.InventoryDocSummary summary) {
        // Expects itemsJSON to be a JSON array of objects, each with title, qty, mu, price, vat
        // and discount. A missing key or malformed text throws JSONException and ends in the error
        // toast, with no dialog shown.
        try {
            JSONArray items = new JSONArray(summary.itemsJSON);
            StringBuilder details = new StringBuilder();
            details.append("Artikli za dokument:\n\n");

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Numbering starts at 1, so the item at index 0 appears as "1. <title>".
                details.append(String.format("%d. %s\n", i + 1, item.getString("title")));
                details.append(String.format("   Količina: %s %s\n", item.getString("qty"), item.getString("mu")));
                details.append(String.format("   Cena: %s € (DDV: %s%%)\n", item.getString("price"), item.getString("vat")));
                // The discount line is added only for a positive discount and uses one decimal
                // place, so 5 prints as "5.0%".
                if (item.getDouble("discount") > 0) {
                    details.append(String.format("   Popust: %.1f%%\n", item.getDouble("discount")));
                }
                details.append("\n");
            }

            details.append("\n" + summary.getFormattedSummary());

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Podrobnosti dokumenta");
            alertDialog.setMessage(details.toString());
            alertDialog.setPositiveButton("Ustvari dokument", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This is the second way to create the document; the preview dialog has
                    // already closed its data source, and none is used here.
                    sendInventoryDocToServer(date, summary.itemsJSON);
                }
            });
            alertDialog.setNegativeButton("Zapri", null);
            alertDialog.show();

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Napaka pri prikazu podrobnosti", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Send inventory document to server
     */
    private void sendInventoryDocToServer(String date, String itemsJSON) {
        ApplicationMy applicationMy = (ApplicationMy)getApplication();
        // The server gets the local date format produced by formatSQLiteDateToLocal(date, 2),
        // while the original SQLite date is also passed as the last argument.
        String date2 = ApplicationMy.formatSQLiteDateToLocal(date, 2);

        String mres = "Pošiljam dokument na strežnik...";
        Toast.makeText(getApplicationContext(), mres, Toast.LENGTH_SHORT).show();

        TaskApiCall taskApiCall = new TaskApiCall(applicationMy);
        // The parameters are joined as key=value pairs with "&". They name a new document (id 0,
        // doctype 1, empty docnum), the local date, the register as "location-register", and this
        // install's identifier as the device.
        taskApiCall.execute_makeDocumentInventorySale(
                this,
                "id=0&doctype=1&docnum=&date_created=" + date2 + "&id_contact_from=0&contact_to_reg=" + applicationMy.state.getLocation() + "-" + applicationMy.state.getRegister() + "&device=" + ClockerToServer.getInstallIdentifier(applicationMy),
                itemsJSON,
                date
        );
    }

    public void exportFiscalReport(String date) {
        ApplicationMy applicationMy = (ApplicationMy)getApplication();

        // Without a stored setup, nothing is exported and the user is asked to enter settings
        // first.
        if (applicationMy.getLastSetup() != null) {

            DataExporter dataExporter = new DataExporter();

            // Writes two files for the date, heads and bodies, each named with the normalized
            // location and register plus the date and scoped to the current location id and
            // test-mode flag.
            dataExporter.exportFiscalReportHeadsToExternalCSV(this, "IZPIS_RAČUNI_GLAVE_" + applicationMy.normalize4Filename(applicationMy.state.getLocation()) + "_" + applicationMy.normalize4Filename(applicationMy.state.getRegister()) + "_" + date + ".TXT", date, applicationMy.state.getId_location(), applicationMy.state.isTest_mode());
            dataExporter.exportFiscalReportBodiesToExternalCSV(this, "IZPIS_RAČUNI_POSTAVKE_" + applicationMy.normalize4Filename(applicationMy.state.getLocation()) + "_" + applicationMy.normalize4Filename(applicationMy.state.getRegister()) + "_" + date + ".TXT", date, applicationMy.state.getId_location(), applicationMy.state.isTest_mode());
        } else {
            Toast.makeText(getApplicationContext(), "Najprej vnesite nastavitve.", Toast.LENGTH_LONG).show();
        }

    }

    public void exportInvLog(String date) {
        ApplicationMy applicationMy = (ApplicationMy)getApplication();

        if (applicationMy.getLastSetup() != null) {

            new DataExporter();
        } else {
            Toast.makeText(getApplicationContext(), "Najprej vnesite nastavitve.", Toast.LENGTH_LONG).show();
        }

    }


    public void backupCertificateToDropbox() {
        // Reads the certificate from the app's internal files directory and uploads it under the
        // fixed name my_cert.p12.
        File certFile = new File(getApplicationContext().getFilesDir() + "/cert.p12");
        MyDropboxClient.upload(getApplicationContext(), "my_cert.p12", certFile);
    }


    public void retrieveDatabaseFromSDCardStart() {
        // The picked document comes back in onActivityResult under REQUEST_CODE_PICK_FILE and
        // continues in retrieveDatabaseFromSDCardNew.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Any type: a backup (.mkv) is stored in Downloads as application/octet-stream.
        intent.setType("*/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // setFlags replaces any flags already on the intent instead of adding to them, and it
            // is applied only on API level R and above.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
    }

    public void importItemsStart() {
        Toast.makeText(this, "Uvoz artiklov je začasno onemogočen.", Toast.LENGTH_LONG).show();
    }


    /**
     * Handles a file path returned under RESULT_DB_IMPORT_FILE_CHOOSEN. It checks that external
     * storage is readable and that the file exists before asking for the code, and shows a toast
     * in each failing case.
     */
    public void retrieveDatabaseFromSDCard(String filePath) {
        File file = new File(filePath);
        if(FixedFileImporter.isExternalStorageReadable()) { // check whether external storage can be read
            if(file.exists()) {
                final DataExporter dataExporter = new DataExporter();
                final EditText input = new EditText(this);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);

                builder.setMessage(R.string.confirm_import_database).setView(input).setPositiveButton(R.string.yes, null).setNegativeButton(R.string.no,null);
                final AlertDialog dialog = builder.create();

                dialog.show();

                final ActivityPOS2 pthis = this;

                // The positive-button listener is set after show() so that it replaces the default
                // dismiss. An empty or wrong code therefore leaves the dialog open for another
                // try.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String code = input.getText().toString();
                            // A blank or whitespace-only entry marks the field with an error and
                            // returns without importing.
                            if (code.trim().length() == 0) {
                                input.setError(getString(R.string.enter_code));
                                return;
                            } else if (code.equals("135246")) {
                                // getApplicationContext() is cast to ApplicationMy, so this relies
                                // on the application context being that Application subclass.
                                dataExporter.importDatabase(file.getAbsolutePath(), pthis, (ApplicationMy) getApplicationContext());
                                new AlertDialog.Builder((Context) pthis)
                                        .setTitle(R.string.notification)
                                        .setMessage(R.string.database_imported_restart)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirming the restart notice ends the app's
                                                // process right after the import.
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                                finishAffinity();
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.incorrect_code, Toast.LENGTH_LONG).show();
                            }
                        } catch (IOException e) {
                            Toast.makeText(getApplicationContext(), "Prišlo je do napake.", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                });
                } else {
                Toast.makeText(getApplicationContext(), "Ni datoteke " + file.toString(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "SD kartice se ne da brati", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same code-gated import as retrieveDatabaseFromSDCard, but it reads the picked content Uri
     * through importDatabaseNew instead of a file path. No file-existence or storage-readability
     * check is done here.
     */
    public void retrieveDatabaseFromSDCardNew(final Uri uri) throws FileNotFoundException {
        final DataExporter dataExporter = new DataExporter();
        final EditText input = new EditText(this);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        builder.setMessage(R.string.confirm_import_database).setView(input).setPositiveButton(R.string.yes, null).setNegativeButton(R.string.no,null);
        final AlertDialog dialog = builder.create();

        dialog.show();

        final ActivityPOS2 pthis = this;

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String code = input.getText().toString();
                    if (code.trim().length() == 0) {
                        input.setError(getString(R.string.enter_code));
                        return;
                    } else if (code.equals("135246")) {
                        dataExporter.importDatabaseNew(uri, pthis, (ApplicationMy)getApplicationContext());
                        new AlertDialog.Builder((Context) pthis)
                            .setTitle(R.string.notification)
                            .setMessage(R.string.database_imported_restart)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                    finishAffinity();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.incorrect_code, Toast.LENGTH_LONG).show();
                    }
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(), "Prišlo je do napake.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
    }

    public boolean isLinkedToDropbox() {
        return MyDropboxClient.isCredentialSaved(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // The legacy path picker is handled whatever the result code, while the document picker
        // below also requires RESULT_OK.
        if (requestCode == RESULT_DB_IMPORT_FILE_CHOOSEN) {
            if (result != null) {
                if (result.hasExtra("result")) {
                    String filePath = result.getStringExtra("result");

                    if(filePath != null && ! filePath.isEmpty()) {
                        retrieveDatabaseFromSDCard(filePath);
                    }
                }
            }
        } else if(requestCode == REQUEST_CODE_PICK_FILE && resultCode == RESULT_OK) {
            // Safe to dereference only because of RESULT_OK; a cancelled picker reports a
            // different code and never reaches this branch.
            android.net.Uri path = result.getData();
            if (path != null) {
                try {
                    retrieveDatabaseFromSDCardNew(path);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == RESULT_ITEMS_IMPORT_FILE_CHOOSEN) {
            if (result != null && result.hasExtra("result")) {
                String filePath = result.getStringExtra("result");
                if (filePath != null && !filePath.isEmpty()) {
                    // The staged file is removed because items import is disabled, so the file
                    // would otherwise be left unused.
                    ActivityChooserCert.deleteStagedFile(this, filePath);
                    Toast.makeText(this, "Uvoz artiklov je začasno onemogočen.", Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == 1001) {
            if(result != null && result.hasExtra("filename")) {
                String filePath = result.getStringExtra("filename");
                if (filePath != null && ! filePath.isEmpty()) {
                    MyDropboxClient.upload(this, filePath, DataExporter.getXlssFile(this, "temp1"));
                }
            }
        } else {
            // Any other request code goes to the superclass so the tab activities' results are
            // still delivered.
            super.onActivityResult(requestCode, resultCode, result);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null checks cover lifecycle calls that arrive before onCreate has created the
        // manager.
        if(mlam != null) {
            mlam.dispatchResume();
        }
        ((ApplicationMy)getApplication()).setAppTitle(this, -1);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mlam != null) {
            // isFinishing() tells the manager whether the embedded tab activities should be
            // finished together with this one.
            mlam.dispatchPause(isFinishing());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mlam != null) {
            mlam.dispatchDestroy(isFinishing());
        }
    }

    /**
     * Overrides the inherited accessor so that the getActivity lookups in onCreate use the manager
     * that actually hosts the tabs; it returns null before onCreate runs.
     */
    public LocalActivityManager getLocalActivityManager() { return mlam; }
    @Override
    public void afterTaskFinished(Command task, boolean result) {

    }
}
