/*
 * Shows bill totals per day or per month for the current location as a list with a line chart. It
 * lets the user drill from a month into its days, open a day's bills through the hosting activity,
 * or pick a report action with a long press. The view state is dateStr plus monthMode: row clicks,
 * the months button and back presses change them and then call refreshMainList, which fetches the
 * list cursor and a separate chart cursor from the bill data source. That source is opened in
 * onResume and closed in onPause after the adapter lets go of its cursor, and refreshMainList
 * queries only while the fragment is resumed. Both state fields survive recreation through the
 * saved-instance bundle.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.adapters.AdapterBillDays;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.datasources.DataSourceDayFinal;
import com.alnedor.cebelcamobi.datasources.DataSourceInvtdoc;
import com.alnedor.cebelcamobi.datasources.DataSourceSalesReport;
import com.alnedor.cebelcamobi.export.VodMonthlyExportAction;
import com.alnedor.cebelcamobi.records.RecordDayFinal;
import com.alnedor.cebelcamobi.records.RecordInvtdoc;
import com.alnedor.cebelcamobi.records.RecordSalesReportLine;
import com.alnedor.cebelcamobi.utils.HelpDialog;
import com.alnedor.cebelcamobi.utils.MyGraph;
import com.alnedor.cebelcamobi.utils.MyUtils;
import com.alnedor.cebelcamobi.utils.ReportActionType;
import com.alnedor.cebelcamobi.utils.Reporting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.eazegraph.lib.charts.ValueLineChart;

/**
 * The reports tab of the POS2 main screen, as a fragment. Shows a day-by-day
 * (or month-by-month) list of bill sums with a chart above it; tapping a day
 * opens the bills of that day (via the activity), tapping a month drills down
 * to its days, and a long press opens the report actions for that row.
 */
public class FragmentPos2Reports extends ListFragment implements FragmentWithBackPressDetection {

    /** the date (day or month) the report list currently shows */
    private String dateStr;
    /** month list is shown, otherwise day list */
    private boolean monthMode;
    /**
     * Opened in onResume and closed in onPause; set to null in onDestroyView, which
     * refreshMainList checks before querying.
     */
    private DataSourceBill bills;
    /**
     * Supplies the location id and the test-mode flag passed to the bill queries and day-final
     * lookup.
     */
    @Nullable private ApplicationMy app;
    /** our root view */
    @Nullable private View root;
    /** Dropbox CSV/XLS exports from the report actions menu */
    @Nullable private Pos2ReportExports exports;

    /**
     * Bundle keys under which onSaveInstanceState stores dateStr and monthMode and onViewCreated
     * reads them back.
     */
    private static final String KEY_DATE = "reports_date";
    private static final String KEY_MONTH = "reports_month";

    /**
     * The inflated layout is kept in root because refreshMainList and updateMonthButton look their
     * views up through it.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.activity_pos2_reports, container, false);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity act = requireActivity();
        app = (ApplicationMy) act.getApplication();
        bills = new DataSourceBill(requireContext());
        // The exports helper receives the saved bundle, the same bundle that exports.save writes
        // into in onSaveInstanceState.
        exports = new Pos2ReportExports(this, savedInstanceState);

        // A restored date takes priority; otherwise today is formatted as a 10-character
        // yyyy-MM-dd string.
        dateStr = savedInstanceState != null ? savedInstanceState.getString(KEY_DATE) : null;
        if (dateStr == null) {
            // Locale.US keeps the digits ASCII regardless of the device locale, which matters
            // because the string goes into the bill queries and is later cut to its first 7
            // characters.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dateStr = sdf.format(Calendar.getInstance().getTime());
        }
        // Without a saved bundle the day list is shown first.
        monthMode = savedInstanceState != null && savedInstanceState.getBoolean(KEY_MONTH);

        // view shown when there are no days to list
        getListView().setEmptyView(view.findViewById(R.id.empty));

        // the finalize button is not used on this tab
        view.findViewById(R.id.btnFinalize).setVisibility(View.GONE);
        View btChangeDate = view.findViewById(R.id.btChangeDate);
        // The button is hidden whenever monthMode is true, so a click always switches from days to
        // months; unlike onBackPressed, dateStr keeps its full yyyy-MM-dd form here.
        btChangeDate.setOnClickListener(v -> {
            monthMode = !monthMode;
            refreshMainList();
        });
        updateMonthButton();

        // long press on a day opens the report actions menu for that day
        getListView().setLongClickable(true);
        // The row's cursor supplies the day key and the df_count and invtd_count columns, and
        // these counts decide which optional entries the actions menu offers.
        getListView().setOnItemLongClickListener((parent, view1, position, id) -> {
            Cursor c = (Cursor) parent.getItemAtPosition(position);
            // Returning true even for a null item marks the long press as handled.
            if (c == null) return true;
            String day = c.getString(c.getColumnIndex("day"));
            int dayFinalsCount = c.getInt(c.getColumnIndex("df_count"));
            int invtdocCount = c.getInt(c.getColumnIndex("invtd_count"));
            showReportActions(day, dayFinalsCount, invtdocCount);
            return true;
        });
    }

    /**
     * Reopens the data source closed in onPause before refreshing, so list and chart pick up
     * changes made while the fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        bills.open();
        refreshMainList();
    }

    @Override
    public void onPause() {
        // The cursor is detached and the adapter dropped before the data source closes, so the
        // list holds no cursor from a closed source; with the adapter now null, refreshMainList
        // builds a new one on the next resume.
        AdapterBillDays ad = (AdapterBillDays) getListAdapter();
        if (ad != null) ad.changeCursor(null);
        setListAdapter(null);
        bills.close();
        super.onPause();
    }

    /** the months button is hidden while the month list is shown */
    private void updateMonthButton() {
        // root is null before onCreateView and after onDestroyView, and calls made then do
        // nothing.
        if (root == null) return;
        Button btChangeDate = root.findViewById(R.id.btChangeDate);
        btChangeDate.setVisibility(monthMode ? View.GONE : View.VISIBLE);
        btChangeDate.setText(R.string.months);
    }

    /** refill the cursor for the list and the chart */
    private void refreshMainList() {
        // Runs before the guard so the button matches monthMode even when no query can run.
        updateMonthButton();
        // Skipped after onDestroyView (bills null) and outside the resumed state (source closed);
        // onResume calls this again.
        if (bills == null || !isResumed()) return;
        // Rows of this cursor must carry the day, df_count and invtd_count columns that the click
        // handlers read.
        Cursor c = bills.getDaysCurNew(app.state.getId_location(), dateStr, app.state.isTest_mode(), monthMode);
        ListAdapter ad = getListAdapter();
        // The first refresh after each resume creates the adapter, because onPause set it to null;
        // later refreshes only swap the cursor.
        if (ad == null) {
            ad = new AdapterBillDays(requireContext(), R.layout.view_days_row, c, 0);
            setListAdapter(ad);
        } else {
            ((AdapterBillDays) ad).changeCursor(c);
        }
        // day sum of the selected date in the heading (day mode only)
        TextView tvDay = root.findViewById(R.id.textView1);
        // The heading sum is value plus tax for dateStr; for example, value 100 and tax 22 show as
        // the formatted date, then = and 122 in numberFormat's style.
        if (monthMode) tvDay.setVisibility(View.GONE);
        else {
            tvDay.setVisibility(View.VISIBLE);
            RecordSalesReportLine sr = bills.getDailySum(app.state.getId_location(), dateStr, new DataSourceSalesReport(requireContext()), app.state.isTest_mode(), true);
            tvDay.setText(ApplicationMy.formatSQLiteDateToLocal(dateStr, 4) + " = " + ApplicationMy.numberFormat.format(sr.getValue().doubleValue() + sr.getTax_value().doubleValue()));
        }

        // The chart gets its own cursor from getDaysCur, not from the list's getDaysCurNew, with
        // the same location, date, test mode and monthMode.
        Cursor graphCur = bills.getDaysCur(app.state.getId_location(), dateStr, app.state.isTest_mode(), monthMode, false);
        ValueLineChart line = root.findViewById(R.id.barchart);
        MyGraph.draw(line, monthMode, dateStr, graphCur);
    }

    /** short tap: day row -> opens the day's bills (via the activity), month row -> drill down to its days */
    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        Cursor c = (Cursor) l.getItemAtPosition(position);
        if (c == null) return;
        String dayFromCur = c.getString(c.getColumnIndex("day"));
        // In month mode the row's day value is treated as a yyyy-MM key, and appending -01 gives
        // the first day of that month, so the list switches to that month's days.
        if (monthMode) {
            // The activity cast below requires this fragment to be hosted by
            // ActivityPOS2Fragments, or it throws ClassCastException.
            monthMode = false;
            dateStr = dayFromCur + "-01";
            refreshMainList();
        } else {
            // the activity shows the bills of that day
            ((ActivityPOS2Fragments) requireActivity()).showBillsOfDay(dayFromCur);
        }
    }

    /**
     * back in the day list switches to the month list (of the current month);
     * in the month list back is left to the activity.
     */
    @Override
    public boolean onBackPressed() {
        // Returning false hands the back press to the caller.
        if (monthMode) return false; // month list: let the activity handle back
        monthMode = true;
        // Cutting to 7 characters turns yyyy-MM-dd into yyyy-MM, the month form; a shorter dateStr
        // is left unchanged.
        if (dateStr.length() >= 7) dateStr = dateStr.substring(0, 7);
        refreshMainList();
        // Returning true reports the back press as consumed.
        return true;
    }

    /** popup menu with the report actions for the given day (or month) */
    private void showReportActions(final String day, int dayFinalsCount, int invtdocCount) {
        // items and reportActionsTypes are filled in lockstep, so the dialog's tapped index picks
        // the matching action; adding to one list without the other would shift every later
        // action.
        final ArrayList<String> items = new ArrayList<>();
        final ArrayList<ReportActionType> reportActionsTypes = new ArrayList<>();
        items.add("Poročilo prodaje");
        reportActionsTypes.add(ReportActionType.PRINT_SALES_REPORT);
        items.add("Prodaja po artiklih");
        reportActionsTypes.add(ReportActionType.PRINT_ITEM_REPORT);
        items.add("Prodaja po prodajalcih");
        reportActionsTypes.add(ReportActionType.PRINT_OPERATOR_REPORT);
        items.add("Izvoz poročil na Dropbox");
        reportActionsTypes.add(ReportActionType.EXPORT_TO_DROPBOX);
        items.add("Izvoz dodatnih poročil na Dropbox");
        reportActionsTypes.add(ReportActionType.EXPORT_TO_DROPBOX_MORE);
        // The XML export entry exists only in month mode, and performAction checks monthMode again
        // before running it.
        if (monthMode) {
            items.add("Izvoz VOD XML v Downloads");
            reportActionsTypes.add(ReportActionType.EXPORT_VOD_XML);
        }
        // Optional entries appear only when the row's counts are above zero.
        if (dayFinalsCount > 0) {
            items.add("Prikaži dnevni zaključek");
            reportActionsTypes.add(ReportActionType.SHOW_DAY_FINAL);
        }
        if (invtdocCount > 0) {
            // The label shows the count in brackets, so 3 documents give (3).
            items.add("Prenosi v skladišče (" + invtdocCount + ")");
            reportActionsTypes.add(ReportActionType.SHOW_INVTDOC);
        }
        final FragmentActivity act = requireActivity();
        items.add("Navodila ...");
        reportActionsTypes.add(ReportActionType.REPORTS_HELP);
        AlertDialog.Builder adb = new AlertDialog.Builder(act)
                .setTitle("Izberi " + (monthMode ? "mesečno" : "dnevno") + " poročilo")
                .setAdapter(new ArrayAdapter<>(act, R.layout.dialog_list_item, items), (dialog, which) -> performAction(reportActionsTypes.get(which), day, dayFinalsCount));
        adb.show();
    }

    private void performAction(ReportActionType type, String day, int dayFinalsCount) {
        final FragmentActivity act = requireActivity();
        // The context bundles the app, the activity, the row's day (a month key in month mode),
        // the open bill source and the current mode for the Reporting calls.
        final Reporting.ReportingContext rec = new Reporting.ReportingContext(app, act, day, bills, monthMode ? Reporting.mode.MONTH_MODE : Reporting.mode.DAY_MODE);
        switch (type) {
            case PRINT_SALES_REPORT:
                Reporting.showPrintDailyReport(false, false, rec);
                break;
            case PRINT_ITEM_REPORT:
                Reporting.showPrintDailyItemReport(false, false, false, rec);
                break;
            case PRINT_OPERATOR_REPORT:
                Reporting.showPrintDailyItemReport(false, false, true, rec);
                break;
            case SHOW_DAY_FINAL:
                DataSourceDayFinal dsdf = new DataSourceDayFinal(act);
                dsdf.open();
                ArrayList<RecordDayFinal> dayFinals;
                // The day-final source is closed in finally, so a failure in getForDate still
                // closes it.
                try {
                    dayFinals = dsdf.getForDate(day, app.state.isTest_mode());
                } finally {
                    dsdf.close();
                }
                // The choice uses the row's count, not the loaded list size: a count above 1 opens
                // a picker over whatever was loaded, and otherwise only exactly one loaded record
                // is displayed, so an empty result shows nothing.
                if (dayFinalsCount > 1) {
                    showDayFinalSelector(dayFinals);
                } else if (dayFinals.size() == 1) {
                    showReadOnlyText("Dnevno poročilo", dayFinals.get(0).getContent());
                }
                break;
            case SHOW_INVTDOC:
                DataSourceInvtdoc dsInvtdoc = new DataSourceInvtdoc(act);
                dsInvtdoc.open();
                ArrayList<RecordInvtdoc> docs;
                try {
                    docs = dsInvtdoc.getForDate(day);
                } finally {
                    dsInvtdoc.close();
                }
                // One document opens directly, several open a picker, and none shows nothing.
                if (docs.size() == 1) {
                    showInvtdocDetail(docs.get(0));
                } else if (docs.size() > 1) {
                    showInvtdocSelector(docs);
                }
                break;
            case EXPORT_VOD_XML:
                if (monthMode) {
                    VodMonthlyExportAction.show(requireActivity(), app, day);
                }
                break;
            case EXPORT_TO_DROPBOX:
                // The third argument selects the additional reports; the EXPORT_TO_DROPBOX_MORE
                // case passes true.
                exports.export(day, monthMode, false);
                break;
            case EXPORT_TO_DROPBOX_MORE:
                exports.export(day, monthMode, true);
                break;
            case REPORTS_HELP:
                ArrayList<HelpDialog.HelpSection> sections = new ArrayList<>();
                // The help sections carry fixed HTML bodies shown by HelpDialog.showMenu.
                sections.add(new HelpDialog.HelpSection("Tiskanje poročil na tiskalnik", "", "<p>Program vam omogoča, da na mesečnem ali dnevnem nivoju pogledate ali natisnete na POS tiskalnik splošno poročilo o prodaj, poročilo po artikli, skupinah artiklov in prodajalcih.</p>", ""));
                sections.add(new HelpDialog.HelpSection("Izvoz poročil na Dropbox", "", "<p>Če želite zgoraj opisane podatke v elektronski obliki potem jih izvozite na Dropbox. Na dropbox-u se vam lahko kreira CSV ali oblikovana Excel datoteka.</p><p>CSV je bolj primerna za nadaljno programsko obdelavo, za osebni vpogled vas ali računovodstva pa je veliko bolj prijetno uporabljati Excel (.xls) datoteko. Program va spremeni .csv v .xls, če si namestite dodaten programček <b>Čebelca Vx Cel</b>.</p>", ""));
                HelpDialog.showMenu(act, sections);
                break;
        }
    }

    /** simple read-only display of a long text (report content) in the print-preview dialog layout */
    private void showReadOnlyText(String title, String content) {
        Dialog dialog = MyUtils.showTextPrintInDialog(requireActivity(), title, content, R.layout.dialog_view_bill_print);
        // Reuses the bill print-preview layout and hides its print and finalize buttons, so the
        // dialog only displays text.
        dialog.findViewById(R.id.btPrint).setVisibility(View.GONE);
        dialog.findViewById(R.id.btFinalize).setVisibility(View.GONE);
    }

    /** several dnevni zaključek documents for one day -> pick one to read */
    private void showDayFinalSelector(final ArrayList<RecordDayFinal> dayFinals) {
        final ArrayList<String> items = new ArrayList<>();
        // Each entry shows a record's document number, and the chosen index selects the same
        // element of dayFinals.
        for (RecordDayFinal r : dayFinals) items.add("" + r.getDoc_num());
        new AlertDialog.Builder(requireActivity())
                .setTitle("Izberi zaključek")
                .setAdapter(new ArrayAdapter<>(requireActivity(), R.layout.dialog_list_item, items), (dialog, which) -> showReadOnlyText("Dnevno poročilo", dayFinals.get(which).getContent())).show();
    }

    /** prenos v skladišče (transfer to the warehouse) detail as read-only text */
    private void showInvtdocDetail(RecordInvtdoc r) {
        StringBuilder sb = new StringBuilder();
        sb.append("PRENOS V SKLADIŠČE\n==================\n\n");
        // The labels are padded with spaces to the same width so the values start in one column.
        sb.append("Dokument:        ").append(r.getDocnum()).append("\n");
        sb.append("Datum prenosa:   ").append(ApplicationMy.formatSQLiteDateToLocal(r.getDate_of(), 2)).append("\n");
        sb.append("Ustvarjeno:      ").append(r.getDate_created()).append("\n");
        sb.append("ID dokumenta:    ").append(r.getDocid()).append("\n");
        sb.append("ID skladišča:    ").append(r.getWarehouse_id()).append("\n");
        // The checksum line is left out when the checksum is null or empty.
        if (r.getChecksum() != null && !r.getChecksum().isEmpty()) {
            sb.append("Kontrolna vsota: ").append(r.getChecksum()).append("\n");
        }
        showReadOnlyText("Prenos v skladišče", sb.toString());
    }

    private void showInvtdocSelector(final ArrayList<RecordInvtdoc> docs) {
        final ArrayList<String> items = new ArrayList<>();
        // Entries show document number and creation time, and the chosen index selects the same
        // element of docs.
        for (RecordInvtdoc r : docs) items.add(r.getDocnum() + "  (" + r.getDate_created() + ")");
        new AlertDialog.Builder(requireActivity())
                .setTitle("Izberi prenos v skladišče")
                .setAdapter(new ArrayAdapter<>(requireActivity(), R.layout.dialog_list_item, items), (dialog, which) -> showInvtdocDetail(docs.get(which))).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // the exports continue once the permission they asked for is answered
        if (exports != null) exports.onPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString(KEY_DATE, dateStr);
        outState.putBoolean(KEY_MONTH, monthMode);
        // The exports helper writes its own state into this bundle, which it gets back in
        // onViewCreated.
        if (exports != null) exports.save(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // bills is not closed here because onPause has already closed it; nulling the references
        // lets refreshMainList and updateMonthButton detect the destroyed view.
        super.onDestroyView();
        root = null;
        bills = null;
        exports = null;
    }
}
