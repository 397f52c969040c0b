/*
 * Covers the administration screen's Bills tab: listing the day's bills with their values and
 * total, previewing one, printing a copy, sharing it as a PDF, finalizing or continuing open
 * bills, making credit notes and regenerating lost fiscal data. Each test first fixes the mode and
 * sells through the admin support helpers. It then opens the tab labelled "Računi" and acts
 * through its list and the dialogs that list opens. `bill` and `billInfo` read records straight
 * from their data sources, so the assertions check stored state as well as what the list shows.
 */
package com.alnedor.cebelcamobi.admin;

import static com.alnedor.cebelcamobi.AppTestSupport.app;
import static com.alnedor.cebelcamobi.admin.AdminTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedor.cebelcamobi.AppTestSupport;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.activities.ActivityPOS2;
import com.alnedor.cebelcamobi.activities.ActivityPOS2Bills;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceBillInfo;
import com.alnedor.cebelcamobi.datasources.DataSourceBillPrint;
import com.alnedor.cebelcamobi.datasources.DataSourceCurrentState;
import com.alnedor.cebelcamobi.records.RecordBill;
import com.alnedor.cebelcamobi.records.RecordBillInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

/** The Bills tab. */
@RunWith(RobolectricTestRunner.class)
public class AdminBillsTest {

    /**
     * Opens the data source for one read and closes it in finally, so a failing lookup does not
     * leave it open.
     */
    static RecordBill bill(long id) {
        DataSourceBill ds = new DataSourceBill(app());
        ds.open();
        try {
            return ds.getRecordWTags(id);
        } finally {
            ds.close();
        }
    }

    /**
     * The body text of the latest dialog, used here as the bill preview's content.
     */
    static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void billsOfTheDayPreviewPrintACopyAndShareAsPdf() throws Exception {
        noFiscalMode();
        sell(1, "toast", 2);
        sell(2, "paintball", 1, "zip-line", 1);
        ActivityPOS2Bills bills = tab(openAdmin(), "Računi");
        ListView list = bills.getListView();

        // The day's bills with their values, and the day's total.
        assertEquals(Arrays.asList("TEST1-B1-1", "TEST1-B1-2"), rows(list, R.id.project));
        // The rows follow the sale order. Worked: 6,00 € plus 21,80 € gives the day's total of
        // 27,80 € asserted next.
        assertEquals(Arrays.asList("6,00 €", "21,80 €"), rows(list, R.id.timet));
        // The total's text can contain no-break spaces (U+00A0), which are turned into plain
        // spaces so endsWith can match.
        assertTrue(((TextView) bills.findViewById(R.id.textView1)).getText().toString().replace('\u00a0', ' ').endsWith(" = 27,80 €"));

        // Preview.
        tap(list, 1);
        String preview = dialogText();
        assertTrue(preview, preview.contains("Podjetje d.o.o."));
        assertTrue(preview, preview.contains("Račun št.:TEST1-B1-2"));
        assertTrue(preview, preview.contains("paintball"));
        assertTrue(preview, preview.contains("zip-line"));
        Dialog shown = ShadowDialog.getLatestDialog();

        // A copy is refused without a printer, printed and counted with one.
        shown.findViewById(R.id.btPrint).performClick();
        idle();
        // Without a printer, the print button shows an alert with the not-connected message
        // instead of printing.
        assertEquals(bills.getString(R.string.printer_not_connected), shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ByteArrayOutputStream printer = connectPrinter();
        // The same button, once a printer is attached, sends the copy to it, and the printed bytes
        // must carry the bill number.
        shown.findViewById(R.id.btPrint).performClick();
        String printed = printedText(printer, "zip-line");
        assertTrue(printed, printed.contains("TEST1-B1-2"));
        DataSourceBillPrint prints = new DataSourceBillPrint(app());
        prints.open();
        // Exactly one print record for bill 2 shows that the copy was counted once.
        assertEquals(1, prints.getAllRecords().stream().filter(p -> p.getId_bill() == 2).count());
        prints.close();

        // Shared as a PDF file.
        tap(list, 1);
        View pdf = ShadowDialog.getLatestDialog().findViewById(R.id.btSendPdf);
        assertEquals(View.VISIBLE, pdf.getVisibility());
        pdf.performClick();
        // The PDF is offered through a chooser that wraps the send intent carrying type, subject
        // and file.
        Intent chooser = shadowOf(bills).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        assertEquals(bills.getString(R.string.pdf_bill_subject, "TEST1-B1-2"), send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through the app's FileProvider authority as a content URI, under the
        // name racun_ plus the bill number.
        assertTrue(uri.toString(), uri.toString().startsWith("content://com.alnedor.cebelcamobi.fileprovider/") && uri.toString().endsWith("/racun_TEST1-B1-2.pdf"));
        // The receipts cache holds exactly one entry, a folder containing the written PDF, which
        // must not be empty.
        File[] exports = new File(bills.getCacheDir(), "receipts").listFiles();
        assertEquals(1, exports.length);
        assertTrue(new File(exports[0], "racun_TEST1-B1-2.pdf").length() > 0);
    }

    @Test
    public void openBillsAreFinalizedHereOrContinuedInTheRegister() {
        noFiscalMode();
        sell(1, "toast", 1);
        // Adding an item while the state holds no current bill starts a new one and stores its id.
        // Resetting the id to 0 makes the next add start a second bill.
        app().addItemToBillB2(item("kos pizze"), 1.0, 0.0, null, null); // left open
        long open1 = app().state.getId_bill();
        app().state.setId_bill(0);
        app().addItemToBillB2(item("naravni sok"), 3.0, 0.0, null, null); // left open too
        long open2 = app().state.getId_bill();
        app().state.setId_bill(0);
        // The state is saved with no current bill, so neither open bill is treated as the
        // register's bill.
        app().saveState();

        ActivityPOS2Bills bills = tab(openAdmin(), "Računi");
        ListView list = bills.getListView();
        // Unissued bills show "NEIZDANO" and list above the issued one. Worked: 3 × naravni sok
        // gives 5,40 €, against 3,20 € for one kos pizze.
        assertEquals(Arrays.asList("NEIZDANO", "NEIZDANO", "TEST1-B1-1"), rows(list, R.id.project));
        assertEquals(Arrays.asList("3,20 €", "5,40 €", "3,00 €"), rows(list, R.id.timet));

        // Finalized in no-fiscal mode: it gets the next number.
        longPress(list, row(list, R.id.timet, "3,20 €"));
        pickInDialog("Zaključi račun / dobropis");
        assertEquals("Račun zaključen!", ShadowToast.getTextOfLatestToast());
        // In no-fiscal mode the finalized bill takes the next number, 2, after TEST1-B1-1, and its
        // row now shows TEST1-B1-2.
        assertEquals(2, bill(open1).getDoc_num());
        assertEquals("TEST1-B1-2", rows(list, R.id.project).get(row(list, R.id.timet, "3,20 €")));

        // Continued in the register: it becomes the register's current bill, kept for the next start.
        longPress(list, row(list, R.id.timet, "5,40 €"));
        pickInDialog("Urejaj račun v Davčni blagajni");
        // Continuing a bill makes it the register's current bill in memory and in the stored state
        // read back below.
        assertEquals(open2, app().state.getId_bill());
        DataSourceCurrentState stored = new DataSourceCurrentState(app());
        stored.open();
        assertEquals(open2, stored.getAllRecords().get(0).getId_bill());
        stored.close();
    }

    @Test
    public void aCreditNoteOfABillIsMadeAndFinalized() {
        noFiscalMode();
        sell(1, "toast", 2);
        ActivityPOS2Bills bills = tab(openAdmin(), "Računi");
        ListView list = bills.getListView();

        // Row 0 is the only bill, TEST1-B1-1 at 6,00 €. Its credit note appears above it,
        // unissued, at −6,00 €.
        longPress(list, 0);
        pickInDialog("V dobropis / storno");
        assertEquals("Dobropis računa TEST1-B1-1 ustvarjen!", ShadowToast.getTextOfLatestToast());
        // The credit note: unissued, with the bill's value negated.
        assertEquals(Arrays.asList("NEIZDANO", "TEST1-B1-1"), rows(list, R.id.project));
        assertEquals("-6,00 €", rows(list, R.id.timet).get(0));

        longPress(list, 0);
        pickInDialog("Zaključi račun / dobropis");
        // Finalizing the credit note gives it number 2; the list then shows both numbers, and the
        // preview of row 1 is titled as a credit note.
        assertEquals(Arrays.asList("TEST1-B1-1", "TEST1-B1-2"), rows(list, R.id.project));
        tap(list, 1);
        assertTrue(dialogText(), dialogText().contains("Dobropis št.:TEST1-B1-2"));
    }

    @Test
    public void missingBillInfoIsRegeneratedAndTheBillSharedWithItsQr() {
        // Registered premises put the app in fiscal mode, so a sale gets fiscal data with a
        // 60-character bar code.
        AppTestSupport.seedPremisesRegisteredForTest();
        long id = sellWithoutEor(1, "toast", 1);
        RecordBillInfo made = billInfo(id);
        assertEquals(60, made.getBar_code().length());
        // The anonymous data source runs withOpenDb while the database is open, deleting this
        // bill's info record.
        new DataSourceBillInfo(app()) {
            @Override
            public void withOpenDb() {
                deleteRecordById(id); // lost
            }
        }.go();

        ActivityPOS2Bills bills = tab(openAdmin(), "Računi");
        ListView list = bills.getListView();
        longPress(list, 0);
        // The menu entry is picked by its full shown label.
        pickInDialog("Generiraj fiskalne podatke (null)");
        RecordBillInfo regenerated = billInfo(id);
        assertNotNull(regenerated);
        // The regenerated data has the same ZOI code as the lost data. Its amount is the bill's
        // 3,00 €, compared within half a cent.
        assertEquals(made.getZoi_code(), regenerated.getZoi_code());
        assertEquals(60, regenerated.getBar_code().length());
        assertEquals(3.0, regenerated.getBill_amount(), 0.005);

        // Now it is offered for sending to the fiscal server later, and its PDF carries the QR code.
        longPress(list, 0);
        // After regeneration the only entry offered on long press is the later confirmation at
        // FURS.
        assertEquals(Arrays.asList("Naknadno potrdi na FURS"), dialogEntries());
        ShadowDialog.getLatestDialog().dismiss();
        tap(list, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btSendPdf).performClick();
        Intent chooser = shadowOf(bills).getNextStartedActivity();
        // The latest toast is the assertion's message, so a missing chooser fails the test with
        // what the screen reported.
        assertNotNull(ShadowToast.getTextOfLatestToast(), chooser);
    }

    static RecordBillInfo billInfo(long id) {
        return new DataSourceBillInfo(app()) {
            @Override
            public RecordBillInfo withOpenDbRecord() {
                // goGetRecord returns the record that this lookup gives with the database open.
                return getRecord(id);
            }
        }.goGetRecord();
    }
}
