/*
 * Shows sales totals per day, or per month when monthMode is set, as a list with a sum line and a
 * line chart, all built from the bill data source for the current location and test mode. Tapping
 * a month row switches to that month's days, tapping a day row hands the day to the parent
 * ActivityPOS2, and Back from the day view returns to the months. A long press opens a menu of
 * printed reports, Dropbox and VOD exports, day finals and warehouse transfers for the pressed
 * row's date. Each export first passes checkStoragePermissionsForExport, which either runs it at
 * once or parks its date and type in the pending fields. performPendingExport later replays the
 * parked export from the permission result, the rationale dialog or a three second timer.
 * dataSource is opened in onResume and closed in onPause, while dataSourceB and dataSourceP stay
 * open from onCreate to onDestroy.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.DataExporter;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.adapters.AdapterBillDays;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceBillP;
import com.alnedor.cebelcamobi.datasources.DataSourceDayFinal;
import com.alnedor.cebelcamobi.datasources.DataSourceInvtdoc;
import com.alnedor.cebelcamobi.datasources.DataSourceSalesReport;
import com.alnedor.cebelcamobi.export.VodMonthlyExportAction;
import com.alnedor.cebelcamobi.records.RecordDayFinal;
import com.alnedor.cebelcamobi.records.RecordInvtdoc;
import com.alnedor.cebelcamobi.records.RecordSalesReportLine;
import com.alnedor.cebelcamobi.utils.HelpDialog;
import com.alnedor.cebelcamobi.utils.MyDropboxClient;
import com.alnedor.cebelcamobi.utils.MyGraph;
import com.alnedor.cebelcamobi.utils.MyUtils;
import com.alnedor.cebelcamobi.utils.ReportActionType;
import com.alnedor.cebelcamobi.utils.Reporting;
import com.alnedor.cebelcamobi.utils.StoragePermissionHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.eazegraph.lib.charts.ValueLineChart;

/**
 * Every list, sum and graph query is keyed by dateStr and monthMode together, so any change to
 * either must be followed by refreshMainList or addItemsToList to keep the screen consistent.
 */
public class ActivityPOS2Days extends TwoThemeListActivity {


    /**
     * Open only between onResume and onPause, so list cursors, sums, the graph and every
     * ReportingContext built here must be used inside that window.
     */
    private DataSourceBill dataSource;
    /**
     * Opened in onCreate and closed in onDestroy, unlike dataSource, which follows the resume and
     * pause cycle.
     */
    private DataSourceBillB dataSourceB;
    private DataSourceBillP dataSourceP;
    /**
     * Starts as today in yyyy-MM-dd form; Back cuts it to yyyy-MM, and tapping a month row sets it
     * to that month key plus "-01".
     */
    String dateStr;

    ApplicationMy myApp;

    /**
     * False lists days and true lists months; it selects the query, the menu entries, the dialog
     * title, the sum line's visibility and the report mode.
     */
    boolean monthMode = false;
    boolean adapterSet = false;

    /**
     * Records the row last long-pressed.
     */
    int selectedPosition = -1;

    // New-style runtime permission state
    private String pendingExportDate = null;
    /**
     * Set and cleared together with pendingExportDate; a non-null pair means an export is waiting
     * for a permission outcome.
     */
    private String pendingExportType = null; // "day", "day_more", "month", "month_more"

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        myApp = ((ApplicationMy) this.getApplication());
        super.onCreate(savedInstanceState);

        // The layout must supply btnFinalize, btChangeDate, textView1, barchart and the empty view
        // that the methods below look up.
        setContentView(R.layout.activity_pos2_reports);

        setRightTitle();

        // Not opened here; onResume opens it before addItemsToList issues the first query.
        dataSource = new DataSourceBill(this);

        dataSourceB = new DataSourceBillB(this);
        dataSourceB.open();

        dataSourceP = new DataSourceBillP(this);
        dataSourceP.open();
        final ListView listView = getListView();

        // fix date format to use:
        String pattern = "yyyy-MM-dd";
        SimpleDateFormat format = new SimpleDateFormat(pattern);

        Calendar cal = Calendar.getInstance();
        // The initial view is day mode keyed by today's date.
        dateStr = format.format(cal.getTime());

        getListView().setLongClickable(true);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
                selectedPosition = position;

                Cursor cur = (Cursor) listView.getItemAtPosition(position);
                return true;
            }
        });

        Button swb = (Button) findViewById(R.id.btnFinalize);
        // Finalizing is not offered from this screen.
        swb.setVisibility(View.GONE);

        // The button is visible only in day mode, so a click always goes from days to months, and
        // the refresh hides it again.
        Button rswb = setRightButton();
        rswb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                monthMode = !monthMode;
                refreshMainList();
            }
        });

        // Inner listeners need the activity itself as the Context for dialogs, adapters and data
        // sources.
        final ActivityPOS2Days pthis = this;

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View v, final int position, long id) {

                selectedPosition = position;

                Cursor cur = (Cursor) listView.getItemAtPosition(position);
                // In month mode the day column holds the month key, which is why the export
                // methods below accept both 7 and 10 character dates.
                final String dd = cur.getString(cur.getColumnIndex("day"));
                final int df_count = cur.getInt(cur.getColumnIndex("df_count"));
                final int invtd_count = cur.getInt(cur.getColumnIndex("invtd_count"));
                // menu and menuItemActions are parallel lists: the dialog reports a position, and
                // the action at that same index decides what runs, so entries must always be added
                // in pairs.
                final ArrayList<String> menu = new ArrayList<String>();
                final ArrayList<ReportActionType> menuItemActions = new ArrayList<ReportActionType>();
                menu.add("Poročilo prodaje");
                menuItemActions.add(ReportActionType.PRINT_SALES_REPORT);
                menu.add("Prodaja po artiklih");
                menuItemActions.add(ReportActionType.PRINT_ITEM_REPORT);
                menu.add("Prodaja po prodajalcih");
                menuItemActions.add(ReportActionType.PRINT_OPERATOR_REPORT);
                menu.add("Izvoz poročil na Dropbox");
                menuItemActions.add(ReportActionType.EXPORT_TO_DROPBOX);
                menu.add("Izvoz dodatnih poročil na Dropbox");
                menuItemActions.add(ReportActionType.EXPORT_TO_DROPBOX_MORE);

                // The VOD XML export is offered only for month rows.
                if (monthMode){
                    menu.add("Izvoz VOD XML v Downloads");
                    menuItemActions.add(ReportActionType.EXPORT_VOD_XML);
                }

                // The day-final and transfer entries appear only when the row's counts show there
                // is something to show.
                if (df_count > 0){
                    menu.add("Prikaži dnevni zaključek");
                    menuItemActions.add(ReportActionType.SHOW_DAY_FINAL);
                }
                if (invtd_count > 0){
                    menu.add("Prenosi v skladišče (" + invtd_count + ")");
                    menuItemActions.add(ReportActionType.SHOW_INVTDOC);
                }
                menu.add("Navodila ...");
                menuItemActions.add(ReportActionType.REPORTS_HELP);

                String[] arr= new String[menu.size()];
                // The String array gives the adapter a fixed snapshot of the labels built above.
                ArrayAdapter<String> adapters = new ArrayAdapter<String>(pthis, R.layout.dialog_list_item, menu.toArray(arr));

                final AlertDialog.Builder builder = new AlertDialog.Builder(pthis);
                builder.setTitle("Izberi " + (monthMode ? "mesečno" : "dnevno") + " poročilo");
                builder.setAdapter(adapters, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (menuItemActions.get(which)) {
                            case PRINT_SALES_REPORT:
                                // The ReportingContext carries the pressed date and the current
                                // mode, so the same date is read as a day or a month depending on
                                // monthMode.
                                Reporting.showPrintDailyReport(
                                        false,
                                        false,
                                        new Reporting.ReportingContext(myApp, pthis, dd, dataSource,
                                                (monthMode ? Reporting.mode.MONTH_MODE : Reporting.mode.DAY_MODE)));
                                break;
                            case PRINT_ITEM_REPORT:
                                // The item, operator and group reports share one method and differ
                                // only in the flag pattern: all false, last true, or middle true.
                                Reporting.showPrintDailyItemReport(false, false, false,
                                        new Reporting.ReportingContext(myApp, pthis, dd, dataSource,
                                                (monthMode ? Reporting.mode.MONTH_MODE : Reporting.mode.DAY_MODE)));
                                break;
                            case PRINT_OPERATOR_REPORT:
                                Reporting.showPrintDailyItemReport(false, false, true,
                                        new Reporting.ReportingContext(myApp, pthis, dd, dataSource,
                                                (monthMode ? Reporting.mode.MONTH_MODE : Reporting.mode.DAY_MODE)));
                                break;
                            case PRINT_GROUP_REPORT:
                                Reporting.showPrintDailyItemReport(false, true, false,
                                        new Reporting.ReportingContext(myApp, pthis, dd, dataSource,
                                                (monthMode ? Reporting.mode.MONTH_MODE : Reporting.mode.DAY_MODE)));
                                break;
                            case EXPORT_VOD_XML:
                                // Matches the condition under which the entry was added, so it
                                // runs only for month rows.
                                if (monthMode) {
                                    VodMonthlyExportAction.show(ActivityPOS2Days.this, myApp, dd);
                                }
                                break;
                            case EXPORT_TO_DROPBOX:
                                // Month rows export the whole month and day rows a single day,
                                // each through the permission gate.
                                if (monthMode) {
                                    exportBillsForMonth(dd);
                                } else {
                                    exportBillsForDay(dd);
                                }
                                break;
                            case EXPORT_TO_DROPBOX_MORE:
                                if (monthMode) {
                                    exportBillsForMonthMore(dd);
                                } else {
                                    exportBillsForDayMore(dd);
                                }
                                break;
                            case REPORTS_HELP:
                                // Help text is built here in HTML and shown by HelpDialog.
                                final ArrayList<HelpDialog.HelpSection> options = new ArrayList<HelpDialog.HelpSection>();
                                options.add(new HelpDialog.HelpSection("Tiskanje poročil na tiskalnik", "", "<p>Program vam omogoča, da na mesečnem ali dnevnem nivoju pogledate ali natisnete na POS tiskalnik splošno poročilo o prodaj, poročilo po artikli, skupinah artiklov in prodajalcih.</p>", ""));
                                options.add(new HelpDialog.HelpSection("Izvoz poročil na Dropbox", "", "<p>Če želite zgoraj opisane podatke v elektronski obliki potem jih izvozite na Dropbox. Na dropbox-u se vam lahko kreira CSV ali oblikovana Excel datoteka.</p><p>CSV je bolj primerna za nadaljno programsko obdelavo, za osebni vpogled vas ali računovodstva pa je veliko bolj prijetno uporabljati Excel (.xls) datoteko. Program va spremeni .csv v .xls, če si namestite dodaten programček <b>Čebelca Vx Cel</b>.</p>", ""));
                                HelpDialog.showMenu(pthis, options);
                                break;
                            case SHOW_DAY_FINAL:
                                // The data source is opened, queried once and closed before any
                                // dialog is shown.
                                DataSourceDayFinal dsdf = new DataSourceDayFinal(pthis);
                                dsdf.open();
                                ArrayList<RecordDayFinal> dfs = dsdf.getForDate(dd, myApp.state.isTest_mode());
                                dsdf.close();
                                // The row's df_count chooses the path: above one opens a selector,
                                // exactly one shows the text directly, and if the query then
                                // returns other than one record nothing is shown.
                                if (df_count > 1) {
                                    showDayFinalSelector(dfs);
                                } else if (df_count > 0 && dfs.size() == 1) {
                                    String res = dfs.get(0).getContent();
                                    // Print and finalize buttons are hidden so the dialog only
                                    // displays the stored report text.
                                    final Dialog dialogDayFinal = MyUtils.showTextPrintInDialog(pthis, "Dnevno poročilo", res, R.layout.dialog_view_bill_print);
                                    Button btPrint = (Button) dialogDayFinal.findViewById(R.id.btPrint);
                                    btPrint.setVisibility(View.GONE);
                                    Button btClose = (Button) dialogDayFinal.findViewById(R.id.btFinalize);
                                    btClose.setVisibility(View.GONE);
                                }
                                break;
                            case SHOW_INVTDOC:
                                DataSourceInvtdoc dsinv = new DataSourceInvtdoc(pthis);
                                dsinv.open();
                                ArrayList<RecordInvtdoc> invtdocs = dsinv.getForDate(dd);
                                dsinv.close();
                                // No transfers for the date shows nothing, one opens its detail,
                                // and several open a selector first.
                                if (invtdocs.size() == 1) {
                                    showInvtdocDetail(invtdocs.get(0));
                                } else if (invtdocs.size() > 1) {
                                    showInvtdocSelector(invtdocs);
                                }
                                break;
                        }
                    }
                });
                AlertDialog dialog = builder.create();

                dialog.show();

                return true;
            }
        });

    }

    /**
     * In day view Back goes up to the month view instead of leaving; only in month view does it
     * close the activity.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // override BACK key behavior to set on months view if in days view.
        if (! monthMode)
        {
            monthMode = true;
            try {
                // A yyyy-MM-dd value becomes yyyy-MM; shorter values are left unchanged.
                if (dateStr != null && dateStr.length() >= 7) {
                    dateStr = dateStr.substring(0, 7);
                }
            }catch(Exception e){
                // do nothing
            }
            refreshMainList();
        }
        else
        {
            super.onBackPressed();
        }

    }

    /**
     * Labels each day final by its document number; the dialog position indexes straight into dfs.
     */
    void showDayFinalSelector(final ArrayList<RecordDayFinal> dfs){
        final ArrayList<String> menu = new ArrayList<String>();
        final ArrayList<Long> ids = new ArrayList<Long>();

        for (RecordDayFinal rdf : dfs) {
            menu.add(rdf.getDoc_num() + "");
            ids.add(Long.valueOf(rdf.get_id()));
        }
        ArrayAdapter<String> dialogAdapter =
                new ArrayAdapter<String>(this, R.layout.dialog_list_item, menu);

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setTitle("Izberi zaključek");
        // With an empty list the dialog is shown with only its title and no items.
        if (menu.size() > 0) {
            final ActivityPOS2Days pthis = this;
            builder.setAdapter(dialogAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // ids grows in step with dfs, so this size check also bounds the index into
                    // dfs.
                    if (ids.size() > which) {
                        String res = dfs.get(which).getContent();
                        final Dialog dialog1 = MyUtils.showTextPrintInDialog(pthis, "Dnevno poročilo", res, R.layout.dialog_view_bill_print);
                        Button btPrint = (Button) dialog1.findViewById(R.id.btPrint);
                        btPrint.setVisibility(View.GONE);
                        Button btClose = (Button) dialog1.findViewById(R.id.btFinalize);
                        btClose.setVisibility(View.GONE);
                    }
                }
            });
        }
        AlertDialog dialogSelector = builder.create();
        dialogSelector.show();

    }

    /**
     * Builds a plain-text summary of one warehouse transfer; the transfer date is reformatted with
     * mode 2, while the creation time is shown as stored.
     */
    void showInvtdocDetail(RecordInvtdoc doc){
        StringBuilder sb = new StringBuilder();
        sb.append("PRENOS V SKLADIŠČE\n");
        sb.append("==================\n\n");
        sb.append("Dokument:        ").append(doc.getDocnum()).append("\n");
        sb.append("Datum prenosa:   ").append(ApplicationMy.formatSQLiteDateToLocal(doc.getDate_of(), 2)).append("\n");
        sb.append("Ustvarjeno:      ").append(doc.getDate_created()).append("\n");
        sb.append("ID dokumenta:    ").append(doc.getDocid()).append("\n");
        sb.append("ID skladišča:    ").append(doc.getWarehouse_id()).append("\n");
        // The checksum line appears only when a non-empty checksum exists.
        if (doc.getChecksum() != null && !doc.getChecksum().isEmpty())
            sb.append("Kontrolna vsota: ").append(doc.getChecksum()).append("\n");

        Dialog dialog = MyUtils.showTextPrintInDialog(this, "Prenos v skladišče",
                sb.toString(), R.layout.dialog_view_bill_print);
        ((Button)dialog.findViewById(R.id.btPrint)).setVisibility(View.GONE);
        ((Button)dialog.findViewById(R.id.btFinalize)).setVisibility(View.GONE);
    }

    /**
     * Labels each transfer by document number and creation time; picking one opens its detail
     * through showInvtdocDetail.
     */
    void showInvtdocSelector(final ArrayList<RecordInvtdoc> docs){
        ArrayList<String> menu = new ArrayList<String>();
        for (RecordInvtdoc d : docs)
            menu.add(d.getDocnum() + "  (" + d.getDate_created() + ")");
        ArrayAdapter<String> dialogAdapter = new ArrayAdapter<String>(this, R.layout.dialog_list_item, menu);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Izberi prenos v skladišče");
        builder.setAdapter(dialogAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The bound check keeps an out-of-range position from reaching docs.get.
                if (which < docs.size()) showInvtdocDetail(docs.get(which));
            }
        });
        builder.create().show();
    }

    /**
     * True when Dropbox credentials are saved; exportBillsForYear requires this before exporting.
     */
    public boolean isLinkedToDropbox() {
        return MyDropboxClient.isCredentialSaved(this);
    }

    /**
     * Shows a start toast, then runs the export now only if storage permission is already granted;
     * otherwise the permission flow runs it later.
     */
    public void exportBillsForDay(String dateStr){

        Toast.makeText(this, "Začenjam izvoz dnevnega poročila...", Toast.LENGTH_SHORT).show();
        
        // Check storage permissions for new-style saving
        if (checkStoragePermissionsForExport(dateStr, "day")) {
            performExportBillsForDay(dateStr);
        }

    }

    /**
     * Same gate as exportBillsForDay, but on success the four additional day reports are written.
     */
    public void exportBillsForDayMore(String dateStr){
        Toast.makeText(this, "Začenjam izvoz dodatnih dnevnih poročil...", Toast.LENGTH_SHORT).show();
        if (checkStoragePermissionsForExport(dateStr, "day_more")) {
            performExportBillsForDayMore(dateStr);
        }
    }

    /**
     * Same gate, exporting the month summary and the month bill list.
     */
    public void exportBillsForMonth(String dateStr){
        Toast.makeText(this, "Začenjam izvoz mesečnega poročila...", Toast.LENGTH_SHORT).show();
        if (checkStoragePermissionsForExport(dateStr, "month")) {
            performExportBillsForMonth(dateStr);
        }
    }

    /**
     * Same gate, exporting the four additional reports for the whole month.
     */
    public void exportBillsForMonthMore(String dateStr){
        Toast.makeText(this, "Začenjam izvoz dodatnih mesečnih poročil...", Toast.LENGTH_SHORT).show();
        if (checkStoragePermissionsForExport(dateStr, "month_more")) {
            performExportBillsForMonthMore(dateStr);
        }
    }

    /**
     * Unlike the other exports, this one skips the permission gate and instead requires saved
     * Dropbox credentials as well as a setup.
     */
    public void exportBillsForYear(String dateStr){
        // The year is the first four characters, so dateStr needs at least four.
        String year = dateStr.substring(0, 4);

        ApplicationMy app = (ApplicationMy) getApplication();

        if (app.getLastSetup() != null) {
            
            if(isLinkedToDropbox())
            {

                DataExporter dataExporter = new DataExporter();
                // The last two flags are false and true here, against false and false for a day
                // and true and false for a month.
                dataExporter.exportBillsToExternalCSV(this, "prodaja_racuni_leto_" + app.normalize4Filename(app.state.getLocation()) + "_" + app.normalize4Filename(app.state.getRegister()) + "_" + year + ".csv", dateStr, app.state.getId_location(), app.state.isTest_mode(), false, true);

            }
            else
            {
                Toast.makeText(getApplicationContext(), "Najprej povežite Dropbox.", Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(getApplicationContext(), "Najprej vnesite nastavitve.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Visibility follows monthMode, so every refresh that calls this hides the button in month
     * view and shows it in day view.
     */
    protected Button setRightButton(){
        Button res = (Button) findViewById(R.id.btChangeDate);
        res.setVisibility((monthMode ? View.GONE : View.VISIBLE));
        res.setText(getString(R.string.months));
        return res;
    }

    /**
     * Called on create and on every refresh; it does nothing in this class.
     */
    protected void setRightTitle(){
    }

    public void selectAnotherDate(){
    }

    /**
     * A month row opens that month's day list, while a day row is passed to the parent activity.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        Cursor cur = (Cursor) l.getItemAtPosition(position);
        final String dd = cur.getString(cur.getColumnIndex("day"));

        if (monthMode){

            monthMode = false;
            // Turns the month key into the first day of that month, so dateStr keeps a full day
            // form in day mode.
            dateStr = dd + "-01";
            refreshMainList();

        }else{
            super.onListItemClick(l, v, position, id);
            // If the parent is missing or not an ActivityPOS2, the exception is swallowed and the
            // tap does nothing more.
            try {
                ((ActivityPOS2)getParent()).showBillsOfDay(dd);
            }catch(ClassCastException e){

            }catch(NullPointerException e){

            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening here pairs with the close in onPause, and the list is rebuilt on every resume to
        // pick up new bills.
        dataSource.open();
        addItemsToList();

    }

    @Override
    protected void onPause() {
        dataSource.close();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        dataSourceB.close();
        dataSourceP.close();
        super.onDestroy();
    }

    /**
     * Builds a new adapter on a fresh cursor, then updates the sum line and the graph.
     */
    public void addItemsToList() {
        Cursor cur = dataSource.getDaysCurNew(myApp.state.getId_location(), dateStr, myApp.state.isTest_mode(), monthMode);
        AdapterBillDays adapter = new AdapterBillDays(this, R.layout.view_days_row, cur, 0);
        AdapterBillDays oldAdapter = (AdapterBillDays) getListAdapter();
        // The new adapter is installed before the old one is released, so the list never holds a
        // closed cursor.
        setListAdapter(adapter);
        if (oldAdapter != null) {
            // changeCursor(null) closes the old adapter's cursor, releasing it after the swap.
            oldAdapter.changeCursor(null);
        }
        setSumField(null, dateStr);
        redrawGraph();
    }

    /**
     * In month mode the sum line is hidden; in day mode it shows a label and the total sales for
     * the period.
     */
    public void setSumField(Date d, String month){
        TextView tv = (TextView) findViewById(R.id.textView1);
        if (monthMode){
            tv.setVisibility(View.GONE);
        }else {
            tv.setVisibility(View.VISIBLE);
            // Callers here pass null, so the label comes from the month string formatted with mode
            // 4.
            String date = (d != null ?
                    new SimpleDateFormat("MM.yyyy").format(d) :
                    ApplicationMy.formatSQLiteDateToLocal(month, 4));
            DataSourceSalesReport dsSR = new DataSourceSalesReport(this);
            RecordSalesReportLine rsrl = dataSource.getDailySum(myApp.state.getId_location(), month, dsSR, myApp.state.isTest_mode(), true);
            // The total shown is the net value plus the tax value of the returned sum line.
            tv.setText(date + " = " + ApplicationMy.numberFormat.format(rsrl.getValue().doubleValue() + rsrl.getTax_value().doubleValue()));
        }
    }

    /**
     * Reuses the current adapter and only swaps its cursor, so it relies on addItemsToList having
     * set an adapter in onResume.
     */
    private void refreshMainList(){
        Button rsb = setRightButton();
        setRightTitle();
        AdapterBillDays adapter = (AdapterBillDays) getListAdapter();
        Cursor cur = dataSource.getDaysCurNew(myApp.state.getId_location(), dateStr, myApp.state.isTest_mode(), monthMode);
        // changeCursor closes the previous cursor, so nothing else may still be reading it.
        adapter.changeCursor(cur);
        adapter.notifyDataSetChanged();
        setSumField(null, dateStr);
        redrawGraph();
    }

    private void redrawGraph(){
        // The chart uses a separate cursor from getDaysCur, not the list's cursor, and
        // MyGraph.draw receives the mode and key to lay it out.
        Cursor cur = dataSource.getDaysCur(myApp.state.getId_location(), dateStr, myApp.state.isTest_mode(), monthMode, false);
        ValueLineChart mCubicLineChart = (ValueLineChart) findViewById(R.id.barchart);
        MyGraph.draw(mCubicLineChart, monthMode, dateStr, cur);
    }

    @Override
    public void onContentChanged() {
          // The framework calls this after setContentView, which makes it the point where the
          // empty view can be attached.
          super.onContentChanged();

        View emptyView = findViewById(R.id.empty);
        ListView list = getListView();
        list.setEmptyView(emptyView);
     }

    // ========================================================================
    // New-Style Runtime Permission Handling for Storage Export
    // ========================================================================

    /**
     * Check storage permissions before starting export
     * @param dateStr The date string for the export
     * @param exportType The type of export ("day", "day_more", "month", "month_more")
     * @return true if permissions are already granted, false if we need to request them
     */
    private boolean checkStoragePermissionsForExport(String dateStr, String exportType) {
        // Returns true only when permission is already granted; otherwise it parks the export in
        // the pending fields and returns false, leaving the export to one of the paths below.
        Toast.makeText(this, "Preverjam dovoljenja...", Toast.LENGTH_SHORT).show();
        
        if (StoragePermissionHelper.hasStoragePermissions(this)) {
            Toast.makeText(this, "Dovoljenja so odobrena, nadaljujem z izvozom...", Toast.LENGTH_SHORT).show();
            return true;
        }
        
        Toast.makeText(this, "Potrebujem dovoljenja za shranjevanje...", Toast.LENGTH_SHORT).show();
        
        // Store pending export info
        pendingExportDate = dateStr;
        pendingExportType = exportType;
        
        // Check if we should show rationale
        if (StoragePermissionHelper.shouldShowRationale(this)) {
            // Show rationale and request permissions
            Toast.makeText(this, "Prikazujem pojasnilo za dovoljenja...", Toast.LENGTH_SHORT).show();
            new AlertDialog.Builder(this)
                .setTitle("Dovoljenje za dostop do shrambe")
                .setMessage("Za izvoz datotek v mapo Downloads potrebujete dovoljenje za dostop do zunanje shrambe. " +
                           "To omogoča shranjevanje Excel datotek, ki jih lahko enostavno dostopate preko upravljalca datotek.")
                .setPositiveButton("Dovoli", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If no request was started, the export runs immediately; if one was
                        // started, onRequestPermissionsResult runs it instead.
                        if (!StoragePermissionHelper.requestStoragePermissionsIfNeeded(ActivityPOS2Days.this)) {
                            // No permission request was started, proceed with export
                            Toast.makeText(ActivityPOS2Days.this, "Nadaljujem z izvozom z uporabo rezervnih map...", Toast.LENGTH_SHORT).show();
                            performPendingExport();
                            clearPendingExport();
                        }
                    }
                })
                .setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling drops the parked export, so a later permission result finds
                        // nothing to run.
                        clearPendingExport();
                        Toast.makeText(ActivityPOS2Days.this, "Izvoz preklican.", Toast.LENGTH_LONG).show();
                    }
                })
                .show();
        } else {
            // Request permissions directly
            Toast.makeText(this, "Zahtevam dovoljenja direktno...", Toast.LENGTH_SHORT).show();
            // Same rule as in the rationale dialog: with no request started, the export runs at
            // once.
            if (!StoragePermissionHelper.requestStoragePermissionsIfNeeded(this)) {
                // No permission request was started, proceed with export
                Toast.makeText(this, "Nadaljujem z izvozom...", Toast.LENGTH_SHORT).show();
                performPendingExport();
                clearPendingExport();
            } else {
                // Export anyway if no permission result has arrived within 3 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Whichever comes first runs the export and clears the pair: if the result
                        // arrives first, this check finds nulls and does nothing; if this fires
                        // first, the later result finds nothing pending.
                        if (pendingExportDate != null && pendingExportType != null) {
                            Toast.makeText(ActivityPOS2Days.this, "Nadaljujem z izvozom z uporabo rezervnih map...", Toast.LENGTH_SHORT).show();
                            performPendingExport();
                            clearPendingExport();
                        }
                    }
                }, 3000); // 3 second timeout
            }
        }
        
        // Every path other than the already-granted case ends here.
        return false; // Export is handled here, the caller must not start it
    }
    
    // ========================================================================
    // Permission Result Handling
    // ========================================================================

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Only results for request code 1001 are handled; other codes pass through with only the
        // superclass handling.
        if (requestCode == 1001) {
            // Both outcomes run the export and differ only in the message; on denial the export
            // helpers save into the app's folder.
            if (StoragePermissionHelper.handlePermissionResult(requestCode, permissions, grantResults)) {
                // Permissions granted, proceed with export
                if (pendingExportDate != null && pendingExportType != null) {
                    Toast.makeText(this, "Dovoljenje odobreno. Izvažam datoteke...", Toast.LENGTH_SHORT).show();
                    performPendingExport();
                }
            } else {
                // Permissions denied, proceed with fallback directories
                Toast.makeText(this, "Dovoljenje zavrnjeno. Datoteke bodo shranjene v aplikacijski mapi.", Toast.LENGTH_LONG).show();
                if (pendingExportDate != null && pendingExportType != null) {
                    performPendingExport();
                }
            }
            
            // Cleared in both branches, so one result never triggers the export twice.
            clearPendingExport();
        }
    }
    
    // ========================================================================
    // Export Methods
    // ========================================================================
    
    private void performPendingExport() {
        // Does nothing after the pending pair has been cleared by another path.
        if (pendingExportDate == null || pendingExportType == null) {
            return;
        }
        
        // The type strings must match those passed to checkStoragePermissionsForExport; an unknown
        // type exports nothing.
        switch (pendingExportType) {
            case "day":
                performExportBillsForDay(pendingExportDate);
                break;
            case "day_more":
                performExportBillsForDayMore(pendingExportDate);
                break;
            case "month":
                performExportBillsForMonth(pendingExportDate);
                break;
            case "month_more":
                performExportBillsForMonthMore(pendingExportDate);
                break;
        }
    }
    
    private void clearPendingExport() {
        pendingExportDate = null;
        pendingExportType = null;
    }
    
    // ========================================================================
    // Actual Export Implementation Methods
    // ========================================================================
    
    private void performExportBillsForDay(String dateStr){
        // A month key such as yyyy-MM becomes yyyy-MM-01, so the exporter always receives a full
        // day string.
        if (dateStr.length() == 7){
            dateStr = dateStr + "-01";
        }

        ApplicationMy app = (ApplicationMy) getApplication();

        // Every export needs a saved setup, because the file name uses the location and register
        // from app state.
        if (app.getLastSetup() != null) {
            
            {

                DataExporter dataExporter = new DataExporter();
                // The file name joins the normalized location, register and date; the flags false
                // and false select a single day of bills.
                dataExporter.exportBillsToExternalCSV(this, "prodaja_racuni_" + app.normalize4Filename(app.state.getLocation()) + "_" + app.normalize4Filename(app.state.getRegister()) + "_" + dateStr + ".csv", dateStr, app.state.getId_location(), app.state.isTest_mode(), false, false);

            }

        } else {
            Toast.makeText(getApplicationContext(), "Najprej vnesite nastavitve.", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Writes four CSV files for one day, for bill bodies, items sold, sales by operator and sales
     * by group, each with a last flag of false.
     */
    private void performExportBillsForDayMore(String dateStr){

        if (dateStr.length() == 7){
            dateStr  = dateStr + "-01";
        }

        ApplicationMy app = (ApplicationMy) getApplication();

        if (app.getLastSetup() != null) {

            {

                DataExporter dataExporter = new DataExporter();

                {
                    dataExporter.exportBodiesToExternalCSV(this, "prodaja_racuni_vsebina_" + app.normalize4Filename(app.state.getLocation()) + "_" + app.normalize4Filename(app.state.getRegister()) + "_" + dateStr + ".csv", dateStr, app.state.getId_location(), app.state.isTest_mode(), false);

                    dataExporter.exportItemsSoldToExternalCSV(this,"prodaja_artikli_" + app.normalize4Filename(app.state.getLocation()) + "_" + app.normalize4Filename(app.state.getRegister()) + "_" + dateStr + ".csv", dateStr,app.state.getId_location(), app.state.isTest_mode(), false);
                    dataExporter.exportSoldByOperatorsToExternalCSV(this,"prodaja_prodajalci_" + app.normalize4Filename(app.state.getLocation()) + "_" + app.normalize4Filename(app.state.getRegister()) + "_" + dateStr + ".csv", dateStr,app.state.getId_location(), app.state.isTest_mode(), false);
                    dataExporter.exportSoldByGroupsToExternalCSV(this,"prodaja_skupine_" + app.normalize4Filename(app.state.getLocation()) + "_" + app.normalize4Filename(app.state.getRegister()) + "_" + dateStr + ".csv", dateStr,app.state.getId_location(), app.state.isTest_mode(), false);

                }

            }

        } else {
            Toast.makeText(getApplicationContext(), "Najprej vnesite nastavitve.", Toast.LENGTH_LONG).show();
        }

    }


    private void performExportBillsForMonth(String dateStr){
        // dateStr needs at least seven characters; the month prefix is used only in file names,
        // while the full dateStr still goes to the exporter.
        String monthStr = dateStr.substring(0, 7);
        ApplicationMy app = (ApplicationMy) getApplication();

        if (app.getLastSetup() != null) {

            {

                DataExporter dataExporter = new DataExporter();

                {
                    // Writes the monthly summary that includes payments, named by month.
                    dataExporter.exportMonthlyReportWithPaymentsToExternalXLSX(this, "prodaja_mesec_" + app.normalize4Filename(app.state.getLocation()) + "_" + app.normalize4Filename(app.state.getRegister()) + "_" + monthStr + ".csv", dateStr,app.state.getId_location(), app.state.isTest_mode());

                    // The flags true and false select the whole month of bills.
                    dataExporter.exportBillsToExternalCSV(this, "prodaja_racuni_mesec_" + app.normalize4Filename(app.state.getLocation()) + "_" + app.normalize4Filename(app.state.getRegister()) + "_" + monthStr + ".csv", dateStr, app.state.getId_location(), app.state.isTest_mode(), true, false);
                }

            }

        } else {
            Toast.makeText(getApplicationContext(), "Najprej vnesite nastavitve.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The same four reports as performExportBillsForDayMore, but with the last flag true for month
     * scope and the month in the file names.
     */
    private void performExportBillsForMonthMore(String dateStr){
        String monthStr = dateStr.substring(0, 7);
        ApplicationMy app = (ApplicationMy) getApplication();

        if (app.getLastSetup() != null) {

            {

                DataExporter dataExporter = new DataExporter();

                {
                    dataExporter.exportBodiesToExternalCSV(this, "prodaja_racuni_vsebina_" + app.normalize4Filename(app.state.getLocation()) + "_" + app.normalize4Filename(app.state.getRegister()) + "_" + monthStr + ".csv", dateStr,app.state.getId_location(), app.state.isTest_mode(), true);
                    dataExporter.exportItemsSoldToExternalCSV(this, "prodaja_artikli_" + app.normalize4Filename(app.state.getLocation()) + "_" + app.normalize4Filename(app.state.getRegister()) + "_" + monthStr + ".csv", dateStr,app.state.getId_location(), app.state.isTest_mode(), true);
                    dataExporter.exportSoldByOperatorsToExternalCSV(this, "prodaja_prodajalci_" + app.normalize4Filename(app.state.getLocation()) + "_" + app.normalize4Filename(app.state.getRegister()) + "_" + monthStr + ".csv", dateStr,app.state.getId_location(), app.state.isTest_mode(), true);
                    dataExporter.exportSoldByGroupsToExternalCSV(this, "prodaja_skupine_" + app.normalize4Filename(app.state.getLocation()) + "_" + app.normalize4Filename(app.state.getRegister()) + "_" + monthStr + ".csv", dateStr,app.state.getId_location(), app.state.isTest_mode(), true);
                }

            }

        } else {
            Toast.makeText(getApplicationContext(), "Najprej vnesite nastavitve.", Toast.LENGTH_LONG).show();
        }

    }

}
