/*
 * Lists one day's bills for the current location with a header showing that day's total, lets the
 * user pick another day, opens a printable preview when a bill is tapped, and opens an action menu
 * when one is long-pressed. The day is kept in dateStr, which is restored from the saved bundle or
 * set to today in onViewCreated, replaced by the activity's date in onResume, and changed by the
 * date picker; every list refresh queries by it. The bills data source is opened in onResume and
 * closed in onPause, so refreshList works only while the fragment is resumed. A changedBills
 * signal from an activity-scoped view model triggers extra refreshes. Long-pressing an issued bill
 * (nonzero document number) only shows a notice, while an unissued one gets a three-item menu.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.ViewModelProvider;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.adapters.AdapterBill;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceBillInfo;
import com.alnedor.cebelcamobi.datasources.DataSourceBillP;
import com.alnedor.cebelcamobi.datasources.DataSourceBillPrint;
import com.alnedor.cebelcamobi.datasources.DataSourceCompany;
import com.alnedor.cebelcamobi.datasources.DataSourceFirm;
import com.alnedor.cebelcamobi.datasources.DataSourceSalesReport;
import com.alnedor.cebelcamobi.generators.GeneratorSmallBill;
import com.alnedor.cebelcamobi.pdf.PosPdf;
import com.alnedor.cebelcamobi.records.RecordBill;
import com.alnedor.cebelcamobi.records.RecordBillInfo;
import com.alnedor.cebelcamobi.records.RecordCompany;
import com.alnedor.cebelcamobi.records.RecordFirm;
import com.alnedor.cebelcamobi.records.RecordSalesReportLine;
import com.alnedor.cebelcamobi.utils.HelpDialog;
import com.alnedor.cebelcamobi.utils.MyUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FragmentPos2BillsPreview extends ListFragment {

    /**
     * Bundle key under which dateStr survives recreation; it is written in onSaveInstanceState and
     * read in onViewCreated.
     */
    private static final String KEY_DATE = "pos2_preview_date";

    private View root;
    private ApplicationMy app;
    private DataSourceBill bills;
    /**
     * The selected day formatted as yyyy-MM-dd with Locale.US, the form passed to the daily bill
     * and sum queries and parsed back by selectDate.
     */
    private String dateStr;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_pos2_bills_preview, container, false);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        app = (ApplicationMy) requireActivity().getApplication();
        bills = new DataSourceBill(requireContext());
        // A saved date takes precedence over today; a missing key yields null, which falls through
        // to today's date below.
        dateStr = savedInstanceState != null ? savedInstanceState.getString(KEY_DATE) : null;
        if (dateStr == null) {
            dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(Calendar.getInstance().getTime());
        }
        // The layout view with id empty is shown in place of the list whenever the adapter has no
        // rows.
        getListView().setEmptyView(view.findViewById(R.id.empty));

        // The view model is scoped to the activity, so other parts of the same activity can signal
        // bill changes here; observing with the view lifecycle owner stops delivery once this view
        // is destroyed.
        new ViewModelProvider(requireActivity()).get(Pos2BillRequestViewModel.class)
                .changedBills()
                .observe(getViewLifecycleOwner(), changed -> {
                    // The guard prevents a query on a closed data source: bills is open only
                    // between onResume and onPause, and it is set to null in onDestroyView.
                    if (isResumed() && bills != null && bills.isOpen()) {
                        refreshList();
                    }
                });

        view.findViewById(R.id.pos2_bills_date_button).setOnClickListener(v -> selectDate());
        // Returning true consumes the long press, so the same touch does not also reach
        // onListItemClick.
        getListView().setOnItemLongClickListener((parent, itemView, position, id) -> {
            // With a cursor-backed adapter, the item at a position is the adapter's cursor moved
            // to that row.
            Cursor cursor = (Cursor) parent.getItemAtPosition(position);
            if (cursor != null) {
                showBillActions(cursor);
            }
            return true;
        });
    }

    private void showBillActions(Cursor cursor) {
        // The current cursor row is read into a record; a nonzero doc_num marks an issued bill,
        // which gets only the pending-actions notice.
        final RecordBill bill = bills.cursorToRecordMore(cursor);
        if (bill.getDoc_num() != 0L) {
            showIssuanceNotice();
            return;
        }
        // The click handler below maps these entries by index: 0 to editing, 1 to the help text,
        // and any other index to the notice.
        String[] items = { "Urejaj račun v Davčni blagajni",
                "Kaj pomeni NEIZDANO?",
                getString(R.string.pos2_bills_more_actions_legacy) };
        new AlertDialog.Builder(requireActivity())
            .setTitle("Z računom naredi")
            .setAdapter(new ArrayAdapter<>(requireActivity(), android.R.layout.select_dialog_item, items),
                (dialog, which) -> {
                    if (which == 0) {
                        // The bill is reloaded by id, and if it is gone (null result) the handler
                        // stops without touching the shared state.
                        RecordBill stateBill = bills.getRecordWTags(bill.get_id());
                        if (stateBill == null) {
                            return;
                        }
                        // Storing the bill id and its tag in app.state and saving it makes this
                        // bill the current one in the register screen, which the dialog that
                        // follows explains.
                        app.state.setId_bill(bill.get_id());
                        app.state.setId_lTag(bill.getId_tag());
                        app.saveState();
                        new AlertDialog.Builder(requireActivity())
                            .setTitle("Urejaj račun v Davčni blagajni")
                            .setMessage("Račun je postavljen kot aktualni račun v Davčni blagajni. Vrnite se v blagajno, kjer ga lahko uredite, dodate plačilo in zaključite. Če ga želite pustiti kot je, v Davčni blagajni kliknite »Nov račun«.")
                            .setPositiveButton(R.string.alert_dialog_ok, null)
                            .show();
                    }
                    else if (which == 1) {
                        // Shows static help text about unissued records and how to finish them;
                        // nothing else changes.
                        HelpDialog.show(requireActivity(), "Kaj pomeni NEIZDANO?",
                            "<p><b>NEIZDANO</b> pomeni, da račun ali storno še ni bil zaključen: nima številke dokumenta in še ni potrjen na FURS.</p>" +
                            "<p>Če ste na primer začeli delati račun in postopek prekinili, storitev ni bila opravljena, tak zapis le pustite in ni nič narobe. NEIZDANO še ni račun in se nikjer ne upošteva.</p>" +
                            "<p>Če ste naredili storno, ste dobili NEIZADNO z negativnim zneskom računa, ki ste ga stornirali. Tak storno morate <b>Zaključiti in poslati na FURS</b>, da bo upoštevan." +
                            "<p>Če želite izdati NEIZDANI račun, lahko kliknete <b>Urejaj račun v Davčni blagajni</b>, po potrebi dodajte plačilo in ga zaključite v blagajni. Če je že plačan, ga lahko zaključite v običajnem Upravljanju z možnostjo <b>Zaključi neizdani račun in potrdi na FURS</b>.</p>" +
                            "<p>Negativni dobropis/storno zaključite brez dodajanja plačila.</p>");
                    }
                    else {
                        showIssuanceNotice();
                    }
                })
            .show();
    }

    /**
     * Used both for issued bills and for the third menu entry; it only displays a message from a
     * string resource.
     */
    private void showIssuanceNotice() {
        new AlertDialog.Builder(requireActivity())
            .setMessage(R.string.pos2_bills_actions_pending)
            .setPositiveButton(R.string.alert_dialog_ok, null)
            .show();
    }

    private void selectDate() {
        // The picker opens at dateStr; if parsing fails, the exception is ignored and the calendar
        // stays at today.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateStr));
        } catch (ParseException ignored) {}
        new DatePickerDialog(requireActivity(),
                (dp, year, month, day) -> {
                    Calendar selected = Calendar.getInstance();
                    // Months are zero-based in both the picker callback and Calendar.set, so the
                    // month passes through unchanged.
                    selected.set(year, month, day);
                    // The picked day is formatted in the same pattern used throughout this class,
                    // handed to the hosting activity, and then used to requery the list.
                    dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(selected.getTime());
                    ((ActivityPOS2Fragments) requireActivity()).showBillsOfDay(dateStr);
                    refreshList();
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH))
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-null date from the activity replaces the restored or picked one each time the
        // fragment resumes.
        String selectedDate = ((ActivityPOS2Fragments) requireActivity()).getBillsDate();
        if (selectedDate != null) {
            dateStr = selectedDate;
        }
        // Opening here and closing in onPause limits the open period of the data source to the
        // resumed state that refreshList checks.
        bills.open();
        refreshList();
    }

    @Override
    public void onPause() {
        // The cursor is detached before the data source closes, and dropping the adapter makes
        // refreshList create a new one on the next resume.
        AdapterBill adapter = (AdapterBill) getListAdapter();
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        setListAdapter(null);
        bills.close();
        super.onPause();
    }

    private void refreshList() {
        // Calls can arrive from the date picker or the view model at any time, but bills is open
        // only while resumed, so other calls do nothing.
        if (!isResumed()) {
            return;
        }
        // Fetches the selected day's bills for the current location, honouring the test-mode flag
        // from app.state.
        Cursor cursor = bills.getDailyCurWTags(app.state.getId_location(),
                dateStr, app.state.isTest_mode(), false, false);
        AdapterBill adapter = (AdapterBill) getListAdapter();
        // The first refresh after a resume creates the adapter; later refreshes swap in the new
        // cursor.
        if (adapter == null) {
            setListAdapter(new AdapterBill(requireContext(),
                    R.layout.view_bills, cursor, 0));
        } else {
            adapter.changeCursor(cursor);
        }
        // The header shows the day as a local date, followed by the net value plus tax; for
        // example, a value of 100.00 and tax of 22.00 give 122.0, which is then formatted with
        // numberFormat.
        RecordSalesReportLine sum = bills.getDailySum(app.state.getId_location(),
                dateStr, new DataSourceSalesReport(requireContext()), app.state.isTest_mode(), false);
        ((TextView) root.findViewById(R.id.textView1)).setText(
                ApplicationMy.formatSQLiteDateToLocal(dateStr, 2) + " = " +
                ApplicationMy.numberFormat.format(sum.getValue().doubleValue() +
                        sum.getTax_value().doubleValue()));
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v,
                                int position, long id) {
        // Only the row id is taken from the cursor; showSavedBill reloads the full bill from the
        // database.
        Cursor cursor = (Cursor) l.getItemAtPosition(position);
        if (cursor != null) {
            showSavedBill(cursor.getLong(cursor.getColumnIndex("_id")));
        }
    }

    private void showSavedBill(final long id) {
        // If the bill can no longer be loaded, no preview is shown.
        final RecordBill bill = bills.getRecordWTags(id);
        if (bill == null) {
            return;
        }
        // Each anonymous data source subclass supplies its query in withOpenDbRecord, and
        // goGetRecord runs it and returns the record; the company lookup is skipped when the bill
        // has no positive company id.
        final RecordCompany company = bill.getId_company() > 0 ? new DataSourceCompany(requireContext()) {
            @Override
            public RecordCompany withOpenDbRecord() {
                return getVariant(bill.getId_company());
            }
        }.goGetRecord() : null;
        // Extra bill info is loaded by the same id and may be null; the PDF button below is set up
        // only when it is non-null.
        RecordBillInfo info = new DataSourceBillInfo(requireContext()) {
            @Override
            public RecordBillInfo withOpenDbRecord() {
                return getRecord(id);
            }
        }.goGetRecord();
        // The firm comes from the one selected in app.state, not from a field on the bill.
        final RecordFirm firm = new DataSourceFirm(requireContext()) {
            @Override
            public RecordFirm withOpenDbRecord() {
                return getRecord(FragmentPos2BillsPreview.this.app.state.getId_firm());
            }
        }.goGetRecord();
        // The item and payment sources are closed in nested finally blocks in reverse order of
        // opening, so each opened source is closed even if generation throws.
        DataSourceBillB billb = new DataSourceBillB(requireContext());
        DataSourceBillP billp = new DataSourceBillP(requireContext());
        billb.open();
        String output;
        try {
            billp.open();
            try {
                // getOutput supplies the text for the preview dialog; the print path below
                // constructs the generator with true and a print count instead.
                output = new GeneratorSmallBill(requireActivity(), app, bill,
                        info, company, billb, billp, false, 0, firm).getOutput();
            } finally {
                billp.close();
            }
        } finally {
            billb.close();
        }
        // The dialog layout supplies the print, finalize and PDF buttons that are configured
        // below.
        Dialog dialog = MyUtils.showTextPrintInDialog(requireActivity(),
                "Prikaz računa", output, R.layout.dialog_view_bill_print);
        Button btPrint = dialog.findViewById(R.id.btPrint);
        btPrint.setText(R.string.print_copy);
        btPrint.setOnClickListener(v -> {
            // Without a connected printer, only a yes/no dialog appears; both answers just close
            // it, and nothing is printed.
            if (!app.isPrinterConnected()) {
                new AlertDialog.Builder(requireActivity())
                        .setMessage(R.string.printer_not_connected)
                        .setPositiveButton(R.string.yes,
                                (d, w) -> d.dismiss())
                        .setNegativeButton(R.string.no, null)
                        .show();
                return;
            }
            // The preview dialog closes first, and fresh data sources are opened because the ones
            // used for the preview were already closed.
            dialog.dismiss();
            DataSourceBillB printBills = new DataSourceBillB(requireContext());
            DataSourceBillP printPayments = new DataSourceBillP(requireContext());
            printBills.open();
            try {
                printPayments.open();
                try {
                    // A new print is recorded for this bill and the returned count is passed, with
                    // the print flag true, to a generator whose output is not read here.
                    int printCount = new DataSourceBillPrint(requireContext()) {
                        @Override
                        public int withOpenDbInt() {
                            return addNewPrint(id);
                        }
                    }.goGetInt();
                    new GeneratorSmallBill(requireActivity(), app, bill, info, company,
                            printBills, printPayments, true, printCount, firm);
                } finally {
                    printPayments.close();
                }
            } finally {
                printBills.close();
            }
        });
        // Saved bills are only viewed here, so the finalize button is hidden.
        dialog.findViewById(R.id.btFinalize).setVisibility(View.GONE);
        Button sendPdf = dialog.findViewById(R.id.btSendPdf);
        // The PDF option is offered only for issued bills (positive doc_num) that have bill info.
        if (bill.getDoc_num() > 0 && info != null) {
            sendPdf.setVisibility(View.VISIBLE);
            sendPdf.setOnClickListener(v -> {
                Bitmap qr = null;
                try {
                    String barCode = info.getBar_code();
                    // A 440-pixel QR code is drawn from the bar code only when nofiscal_mode is
                    // not 1 and the bar code is non-empty; otherwise the PDF receives a null
                    // image.
                    if (bill.getNofiscal_mode() != 1
                            && barCode != null && !barCode.isEmpty()) {
                        QRGEncoder qrg = new QRGEncoder(barCode, null, "TEXT_TYPE", 440);
                        qrg.setColorBlack(Color.BLACK);
                        qrg.setColorWhite(Color.WHITE);
                        qr = qrg.getBitmap(0);
                    }
                    PosPdf.share(requireActivity(), output, qr, bill, info);
                } catch (Exception e) {
                    // Any failure while encoding or sharing is logged and shown to the user as a
                    // toast instead of propagating.
                    Log.e("cebelcamobi",
                            "Unable to share saved bill PDF", e);
                    Toast.makeText(requireContext(),
                            R.string.pdf_share_failed,
                            Toast.LENGTH_LONG).show();
                } finally {
                    // The bitmap is recycled after sharing whether or not it succeeded, so share
                    // must be finished with it by the time it returns.
                    if (qr != null) {
                        qr.recycle();
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the current day so onViewCreated can restore it after the fragment is recreated.
        outState.putString(KEY_DATE, dateStr);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing bills also makes the observer guard in onViewCreated fail if a late signal
        // arrives.
        root = null;
        bills = null;
    }
}
