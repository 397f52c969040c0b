/*
 * Drives the Administration menu's daily report, item export, database import and orphan cleanup
 * under Robolectric. It also calls the certificate importer directly. Each test seeds data through
 * helpers or data sources and picks the menu entry and dialog item by their shown text. It then
 * checks the result in the dialog, the toast, the Downloads file or the database itself. The
 * import test makes its backup first and wipes the items before reading that backup back, so every
 * item found afterwards comes from the file.
 */
package com.alnedor.cebelcamobi.admin;

import static com.alnedor.cebelcamobi.AppTestSupport.app;
import static com.alnedor.cebelcamobi.admin.AdminTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.alnedor.cebelcamobi.DataExporter;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.activities.ActivityPOS2;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceBillP;
import com.alnedor.cebelcamobi.datasources.DataSourceItem;
import com.alnedor.cebelcamobi.generators.FixedFileImporter;
import com.alnedor.cebelcamobi.records.RecordBillB;
import com.alnedor.cebelcamobi.records.RecordBillP;
import com.alnedor.cebelcamobi.utils.CertTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Administration menu. */
@RunWith(RobolectricTestRunner.class)
public class AdminMenuTest {

    static List<String> itemNames() {
        // Opens its own data source and closes it again after collecting the names, so it can be
        // called between any two steps.
        DataSourceItem ds = new DataSourceItem(app());
        ds.open();
        List<String> names = new ArrayList<>();
        ds.getAllRecords().forEach(i -> names.add(i.getName()));
        ds.close();
        return names;
    }

    @Test
    public void dailyReportAndItemExportFromTheMenu() throws Exception {
        noFiscalMode();
        sell(2, "paintball", 1, "zip-line", 1);
        Downloads downloads = new Downloads();
        ActivityPOS2 admin = openAdmin();

        selectMenu(admin, "Dnevno poročilo");
        String report = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
        // Both items were paid by card: 12 + 9.80 = 21,80, split into 17,87 net and 3,93 VAT.
        assertTrue(report, report.contains("Kartica                    21,80"));
        assertTrue(report, report.contains("Sum.:    17,87     3,93    21,80"));

        selectMenu(admin, "Uvoz/Izvoz podatkov");
        pickInDialog("Dropbox: Izvozi artikle");
        assertEquals("Datoteka shranjena v Downloads: artikli.xls", ShadowToast.getTextOfLatestToast());
        List<List<String>> rows = xlsRows(downloads.file("artikli.xls"));
        assertEquals(Arrays.asList("Naziv", "DDV", "Bruto Cena", "Skupina"), rows.get(0));
        // The export holds a header plus the eight seeded items.
        assertEquals(9, rows.size());
        // The item export lists gross prices, for example paintball at 12 with 22 % and toast at 3
        // with 9.5 %.
        assertTrue(rows.toString(), rows.contains(Arrays.asList("paintball", "22", "12", "vstopnice")));
        assertTrue(rows.toString(), rows.contains(Arrays.asList("toast", "9.5", "3", "hrana")));
    }

    @Test
    public void aDatabaseIsImportedFromAFileOnlyWithItsCode() throws Exception {
        Downloads downloads = new Downloads();
        // The backup lands in Downloads under a name carrying today's date.
        DataExporter.exportDatabaseToLocalStorage(app()); // the backup, as the front screen makes it
        // The backup is copied to a plain temp file, so the picker result can be handed over as a
        // file URI.
        File backup = File.createTempFile("backup", ".mkv");
        Files.write(backup.toPath(), downloads.file("varnostna_kopija_" + app().getCurrentDateString() + ".mkv"));

        ActivityPOS2 admin = openAdmin();
        selectMenu(admin, "Uvoz/Izvoz podatkov");
        pickInDialog("[POZOR] Pobriši artikle");
        // The items are wiped first, so any item seen later must have come from the backup.
        pressLatest(AlertDialog.BUTTON_POSITIVE);
        assertEquals(new ArrayList<String>(), itemNames());

        // The file picker, then the code.
        selectMenu(admin, "Uvoz/Izvoz podatkov");
        pickInDialog("Pomnilnik: Prevzemi bazo");
        Intent pick = shadowOf(admin).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("*/*", pick.getType());
        // Hands a result back to the admin screen as if the user had picked the backup file.
        shadowOf(admin).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        idle();
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(admin.getString(R.string.confirm_import_database), shadowOf(asked).getMessage().toString());
        EditText code = (EditText) shadowOf(asked).getView();
        code.setText("111111");
        // A wrong code is refused with a toast, and nothing is imported.
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(admin.getString(R.string.incorrect_code), ShadowToast.getTextOfLatestToast());
        assertEquals(new ArrayList<String>(), itemNames());

        code.setText("135246");
        // This code is accepted, and idling lets the import finish before the restart message is
        // checked.
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(admin.getString(R.string.database_imported_restart), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The database file is opened read-only and queried directly to count what the import
        // wrote. The eight items are the ones the backup held.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(app().getDatabaseName()).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select count(*) from item", null)) {
            c.moveToFirst();
            assertEquals(8, c.getInt(0));
        }
        db.close();
    }

    @Test
    public void orphanBillLinesAreDeletedAndBillsKept() {
        noFiscalMode();
        long bill = sell(1, "toast", 1);
        // Lines and a payment that belong to no bill.
        DataSourceBillB lines = new DataSourceBillB(app());
        lines.open();
        // These lines carry bill id 0, which no bill has.
        lines.addRecord(new RecordBillB(0, 0, item("toast").get_id(), "toast", 1, 2.73973, 9.5, 0));
        DataSourceBillP payments = new DataSourceBillP(app());
        payments.open();
        payments.addRecord(new RecordBillP(0, 0, 1, 3.0, ""));

        ActivityPOS2 admin = openAdmin();
        selectMenu(admin, "Uvoz/Izvoz podatkov");
        pickInDialog("[POZOR] Pobriši postavke brez rač.");
        assertEquals(admin.getString(R.string.confirm_delete_orphan_items), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        pressLatest(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Zapisi brez računa so bili izbrisani"));
        // Only the orphans go: the real bill keeps its line and its 3.00 payment.
        assertEquals(0, lines.getRecordsOf(0).size());
        assertEquals(1, lines.getRecordsOf(bill).size());
        assertEquals(0.0, payments.getPaidSum(0), 0);
        assertEquals(3.0, payments.getPaidSum(bill), 0);
        lines.close();
        payments.close();
    }

    @Test
    public void anImportedFiscalCertificateIsWhereCertToolsReadsIt() throws Exception {
        File chosen = File.createTempFile("cert", ".p12");
        // The bundled test certificate is copied out of the assets, so the importer gets a real
        // file path.
        try (InputStream in = app().getAssets().open("testcert.p12")) {
            Files.copy(in, chosen.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        FixedFileImporter.importFiscalCert(app(), chosen.getPath());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = CertTools.getMyClientCert(app(), false)) {
            assertNotNull(in);
            // The key store is loaded with the password from getCertPassword(true). Loading fails
            // if the stored file or that password does not match.
            keyStore.load(in, app().getCertPassword(true).toCharArray());
        }
        // The first alias must hold a private key, not just a certificate.
        assertTrue(keyStore.isKeyEntry(CertTools.getFirstAlias(keyStore)));
    }
}
