/*
 * Runs report exports for a date, first getting storage permission when needed. export picks one
 * of four types and either performs it at once or parks the date and type as pending, sometimes
 * after a rationale dialog. The permission result, or an immediate completion on newer Android
 * versions, then calls complete, which clears the pair and performs it. The pair is saved to and
 * restored from the state bundle so it outlives recreation.
 */
package com.alnedor.cebelcamobi.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.DataExporter;
import com.alnedor.cebelcamobi.records.RecordSetup;
import com.alnedor.cebelcamobi.utils.StoragePermissionHelper;

/** Owns the asynchronous reports-export permission flow. */
final class Pos2ReportExports {
    private static final String KEY_DATE = "reports_export_date";
    private static final String KEY_TYPE = "reports_export_type";

    private final FragmentPos2Reports fragment;
    private String pendingDate;
    private String pendingType;

    Pos2ReportExports(FragmentPos2Reports fragment, Bundle state) {
        this.fragment = fragment;
        if (state != null) {
            pendingDate = state.getString(KEY_DATE);
            pendingType = state.getString(KEY_TYPE);
        }
    }

    void export(String date, boolean monthly, boolean dividedByEats) {
        // Drops the call while an earlier export still waits for permission, so at most one export
        // is pending.
        if (pendingType != null) return;
        // Example: monthly true and dividedByEats false gives month, and both false give day.
        String type = monthly
                ? (dividedByEats ? "month_more" : "month")
                : (dividedByEats ? "day_more" : "day");
        FragmentActivity activity = fragment.requireActivity();
        Toast.makeText(activity, monthly
                        ? (dividedByEats ? "Začenjam izvoz dodatnih mesečnih poročil..." : "Začenjam izvoz mesečnega poročila...")
                        : (dividedByEats ? "Začenjam izvoz dodatnih dnevnih poročil..." : "Začenjam izvoz dnevnega poročila..."),
                Toast.LENGTH_SHORT).show();
        if (StoragePermissionHelper.hasStoragePermissions(activity)) {
            perform(date, type);
            return;
        }
        // Stored before asking because the answer arrives later through onPermissionResult.
        pendingDate = date;
        pendingType = type;
        if (StoragePermissionHelper.shouldShowRationale(fragment.requireActivity())) {
            // Cancelling or dismissing the dialog clears the pending pair, so later exports are no
            // longer blocked.
            new AlertDialog.Builder(activity)
                    .setTitle("Dovoljenje za dostop do shrambe")
                    .setMessage("Za izvoz datotek v mapo Downloads potrebujete dovoljenje za dostop do zunanje shrambe. To omogoča shranjevanje Excel datotek, ki jih lahko enostavno dostopate preko upravljalca datotek.")
                    .setPositiveButton("Dovoli", (dialog, which) -> requestPermissions())
                    .setNegativeButton("Prekliči", (dialog, which) -> clear())
                    .setOnCancelListener(dialog -> clear())
                    .show();
        } else {
            requestPermissions();
        }
    }

    private void requestPermissions() {
        // Below Android 10 the runtime storage permissions are requested with code 1001; from
        // Android 10 on nothing is requested and the pending export runs right away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            fragment.requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 1001);
        } else {
            complete();
        }
    }

    void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores other request codes and results that arrive with nothing pending, for example
        // after the dialog was cancelled.
        if (requestCode != 1001 || pendingType == null) return;
        // A denial only adds a warning toast, and the export still runs.
        if (!StoragePermissionHelper.handlePermissionResult(requestCode, permissions, grantResults)) {
            Toast.makeText(fragment.requireContext(),
                    "Dovoljenje zavrnjeno. Datoteke bodo shranjene v aplikacijski mapi.",
                    Toast.LENGTH_LONG).show();
        }
        complete();
    }

    private void complete() {
        // The pair is copied and cleared before performing, so the next export is accepted even if
        // perform throws; isAdded skips the export when the fragment detached while waiting, since
        // perform calls requireActivity.
        String date = pendingDate;
        String type = pendingType;
        clear();
        if (date != null && type != null && fragment.isAdded()) {
            perform(date, type);
        }
    }

    void save(Bundle state) {
        state.putString(KEY_DATE, pendingDate);
        state.putString(KEY_TYPE, pendingType);
    }

    private void clear() { pendingDate = null; pendingType = null; }

    private void perform(String date, String type) {
        FragmentActivity a = fragment.requireActivity();
        ApplicationMy application = (ApplicationMy) fragment.requireActivity().getApplication();
        // Without a last setup, the user is told to enter settings first and nothing is exported.
        RecordSetup setup = application.getLastSetup();
        if (setup == null) { Toast.makeText(a, "Najprej vnesite nastavitve.", Toast.LENGTH_LONG).show(); return; }
        DataExporter exporter = new DataExporter();
        // File names start with the normalized location and register, each followed by an
        // underscore, after a report-specific prefix.
        String prefix = application.normalize4Filename(application.state.getLocation()) + "_"
                + application.normalize4Filename(application.state.getRegister()) + "_";
        long idLocation = application.state.getId_location();
        boolean test = application.state.isTest_mode();
        // Day writes one file, month two, and each more variant four; an unknown type writes
        // nothing. The monthly calls pass true where the daily ones pass false.
        switch (type) {
            case "day":
                exporter.exportBillsToExternalCSV(a, "prodaja_racuni_" + prefix + date + ".csv", date, idLocation, test, false, false);
                break;
            case "month":
                // The month part of file names is the first seven characters of date, while the
                // exporter still gets the full date; a date shorter than seven characters throws.
                String month = date.substring(0, 7);
                exporter.exportMonthlyReportWithPaymentsToExternalXLSX(a, "prodaja_mesec_" + prefix + month + ".csv", date, idLocation, test);
                exporter.exportBillsToExternalCSV(a, "prodaja_racuni_mesec_" + prefix + month + ".csv", date, idLocation, test, true, false);
                break;
            case "day_more":
                exporter.exportBodiesToExternalCSV(a, "prodaja_racuni_vsebina_" + prefix + date + ".csv", date, idLocation, test, false);
                exporter.exportItemsSoldToExternalCSV(a, "prodaja_artikli_" + prefix + date + ".csv", date, idLocation, test, false);
                exporter.exportSoldByOperatorsToExternalCSV(a, "prodaja_prodajalci_" + prefix + date + ".csv", date, idLocation, test, false);
                exporter.exportSoldByGroupsToExternalCSV(a, "prodaja_skupine_" + prefix + date + ".csv", date, idLocation, test, false);
                break;
            case "month_more":
                String m = date.substring(0, 7);
                exporter.exportBodiesToExternalCSV(a, "prodaja_racuni_vsebina_" + prefix + m + ".csv", date, idLocation, test, true);
                exporter.exportItemsSoldToExternalCSV(a, "prodaja_artikli_" + prefix + m + ".csv", date, idLocation, test, true);
                exporter.exportSoldByOperatorsToExternalCSV(a, "prodaja_prodajalci_" + prefix + m + ".csv", date, idLocation, test, true);
                exporter.exportSoldByGroupsToExternalCSV(a, "prodaja_skupine_" + prefix + m + ".csv", date, idLocation, test, true);
                break;
        }
    }
}
