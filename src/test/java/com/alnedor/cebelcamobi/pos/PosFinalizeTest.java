/*
 * Drives the register screen through finalizing a bill and checks the result in three places: the
 * bill rows read back with SQL, the dialogs and toasts shown, and what left the app (bytes on the
 * shadow Bluetooth socket, a share intent carrying a PDF, a QR code read from a dialog's bitmap).
 * Each test sets the app state and tables first, then opens the register, taps items and a payment
 * method, and presses Finalize or a menu item. idle runs the main looper after each tap so that
 * posted dialogs appear. The printer checks use idleUntil because the socket's bytes arrive on a
 * reader thread.
 */
package com.alnedor.cebelcamobi.pos;

import com.alnedor.cebelcamobi.RecordingPdf;

import static com.alnedor.cebelcamobi.pos.PosScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedor.cebelcamobi.AppTestSupport;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.activities.ActivityPOS1DeviceList;
import com.alnedor.cebelcamobi.activities.ActivityPOS2;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class PosFinalizeTest extends PosTestBase {

    @Test
    public void noFiscalFinalizeWithoutPrinterShowsTheReceiptOrSharesItsPdf() {
        // RecordingPdf.drawn is a static list that every test adds to, so it is emptied here
        // before the PDF check at the end reads it.
        RecordingPdf.drawn.clear();
        app().state.setNofiscal_mode(true);
        app().saveState();
        // With receipts printed by groups, the shown receipt gets a delivery section for each item
        // group.
        sql("update setup set print_delivery_receipts_by_groups = 1");
        // Blank tags put both items into the single untagged group that the regex below expects.
        sql("update item set tag = '' where name in ('toast', 'kos pizze')");
        PosScreen s = open(false);
        ListView shop = s.tab(0).findViewById(R.id.list1);
        // kos pizze is added first, so sellToastForCash adds toast to the same open bill and pays
        // in cash.
        tap(shop, indexOf(shop, R.id.project, "kos pizze"));
        long bill = sellToastForCash(s);
        View payTab = s.tab(2);
        payTab.findViewById(R.id.btFinalize).performClick();
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(s.pos.getString(R.string.printer_not_connected_finalize), shadowOf(ask).getMessage().toString());
        // Accepting the no-printer prompt finalizes the bill anyway and shows the receipt as a
        // dialog.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Document number 1 and the no-fiscal flag mark the bill as finalized in no-fiscal mode.
        assertEquals(Arrays.asList("1|1"), column("select doc_num || '|' || nofiscal_mode from bill where _id = ?", "" + bill));
        // coalesce turns a null code into an empty string, so a single empty result means the bill
        // has neither ZOI nor EOR.
        assertEquals(Arrays.asList(""), column("select coalesce(zoi_code, '') || coalesce(eor_code, '') from bill_info where _id = ?", "" + bill));
        // The current-bill id is reset to 0, so the next tap starts a new bill.
        assertEquals(0, app().state.getId_bill());
        Dialog receipt = ShadowDialog.getLatestDialog();
        String text = ((TextView) receipt.findViewById(R.id.text)).getText().toString();
        assertTrue(text, text.contains("Podjetje d.o.o.") && text.contains("TEST1-B1-1") && text.contains("toast") && text.contains("Gotovina"));
        // delivery receipts by groups: the untagged items make one group, with one footer
        assertTrue(text, text.matches("(?s).*DOBAVNICA - Brez skupine\n.*\nkos pizze +1,00\ntoast +1,00\n\n-+ +[0-9.]+ [0-9:]+\n.*"));

        // the next bill, sent as a PDF instead
        tap(shop, indexOf(shop, R.id.project, "kos pizze"));
        // The payments tab is fetched again for the second bill rather than reusing the earlier
        // view reference.
        payTab = s.tab(2);
        ListView methods = payTab.findViewById(android.R.id.list);
        tap(methods, indexOf(methods, R.id.project, "Kartica"));
        payTab.findViewById(R.id.btFinalize).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // The chooser wraps the real ACTION_SEND intent, which is read back from EXTRA_INTENT.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.alnedor.cebelcamobi.fileprovider", pdf.getAuthority());
        // The second finalized bill takes the next number, so its file name ends in -2.
        assertTrue(pdf.getPath(), pdf.getPath().endsWith("/racun_TEST1-B1-2.pdf"));
        // The URI path begins with /receipts/, which maps onto the receipts folder of the cache
        // dir; the file has to exist and be non-empty.
        File file = new File(app().getCacheDir(), pdf.getPath().replaceFirst("^/receipts/", "receipts/"));
        assertTrue(file.getPath(), file.length() > 0);
        // The recorded page text must include an item name, which shows the PDF was drawn from the
        // bill.
        assertTrue(RecordingPdf.drawn.toString(), RecordingPdf.drawn.stream().anyMatch(l -> l.contains("kos pizze")));
    }

    @Test
    public void receiptPrintedOnTheBluetoothPrinter() throws Exception {
        app().state.setNofiscal_mode(true);
        app().saveState();
        BluetoothDevice printer = pairedDevice("Tiskalnik");
        PosScreen s = open(true);
        // the picker's "Zapri" closes it without a choice
        s.menu(R.id.connect);
        // The picker is built from the intent that the connect menu started for a result, so its
        // buttons can be tested directly.
        ActivityPOS1DeviceList closed = Robolectric.buildActivity(ActivityPOS1DeviceList.class, shadowOf(s.pos).getNextStartedActivityForResult().intent).setup().get();
        closed.findViewById(R.id.close_device_picker).performClick();
        assertTrue(closed.isFinishing());
        // Closing the picker without a choice returns RESULT_CANCELED, and no connection is
        // attempted.
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
        s.menu(R.id.connect);
        s.pickDeviceInList();
        // Status 3 is the state in which bytes can be written, so the socket output is attached
        // only after it is reached.
        AppTestSupport.idleUntil(() -> app().getPrinterStatus() == 3, 5000); // connected, not only connecting
        ByteArrayOutputStream paper = AppTestSupport.socketOutput(printer);

        ListView shop = s.find(R.id.list1);
        tap(shop, indexOf(shop, R.id.project, "toast"));
        tap(shop, indexOf(shop, R.id.project, "kos pizze"));
        ViewGroup methods = s.find(R.id.lyPaymentButtons);
        // Payment buttons are matched by their text, so the click does not depend on button order.
        for (int i = 0; i < methods.getChildCount(); i++) {
            if (((TextView) methods.getChildAt(i)).getText().toString().equals("Gotovina")) methods.getChildAt(i).performClick();
        }
        s.find(R.id.btFinalize).performClick();
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(s.pos.getString(R.string.printer_connected_finalize), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Charset cp1250 = Charset.forName("windows-1250");
        // The reader thread collects bytes in pieces, so the test waits for this line before it
        // reads the whole receipt once.
        AppTestSupport.idleUntil(() -> text(paper, cp1250).contains("Hvala za nakup!"), 5000);
        String receipt = text(paper, cp1250);
        assertTrue(receipt, receipt.startsWith("         Podjetje d.o.o.\n")); // centred on the 32 columns

        assertTrue(receipt, receipt.contains("Račun št.:TEST1-B1-1") && receipt.contains("toast") && receipt.contains("kos pizze"));
        // toast and kos pizze add up to 6,20, and the receipt shows that amount both as the sum to
        // pay and as the cash payment.
        assertTrue(receipt, receipt.matches("(?s).*Za plačilo +6,20\n.*Gotovina +6,20\n.*"));
        // The query has no where clause, because this test's bill is the only one with a payment
        // row.
        assertEquals(Arrays.asList("Gotovina:6.2"), column("select m.name || ':' || round(p.amount, 2) from bill_p p join payment_method m on m._id = p.id_payment_method"));
    }

    @Test
    public void menuNewBillTemplatesBuyerAndAdministration() {
        // A single template exists, so item 0 of the template dialog below is this one.
        sql("insert into template (name, content) values ('Rok', 'Plačilo v 8 dneh')");
        // An admin code with level 2 makes the Administration menu refuse entry until admin mode
        // is on.
        app().getSharedPreferences("AppPref", 0).edit().putString("admin_code", "1234").putInt("admin_level", 2).commit();
        app().state.setNofiscal_mode(true);
        app().saveState();
        PosScreen s = open(false);
        s.menu(R.id.add_template);
        // With no open bill there is nothing to attach a template to, so only a toast is shown.
        assertEquals("Dodaj artikle, računa še ni.", ShadowToast.getTextOfLatestToast());

        ListView shop = s.tab(0).findViewById(R.id.list1);
        tap(shop, indexOf(shop, R.id.project, "toast"));
        long first = app().state.getId_bill();
        s.menu(R.id.new_document);
        // New document drops the current bill (id 0) and empties the bill tab's list, while the
        // first bill stays in the table.
        assertEquals(0, app().state.getId_bill());
        assertEquals(0, s.tab(1).<ListView>findViewById(R.id.list1).getAdapter().getCount());
        // Java evaluates arguments left to right, so shop is reassigned to the refreshed list
        // before indexOf reads it.
        tap(shop = s.tab(0).findViewById(R.id.list1), indexOf(shop, R.id.project, "kos pizze"));
        long second = app().state.getId_bill();
        assertNotEquals(first, second);

        s.menu(R.id.add_template);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        s.menu(R.id.set_company);
        AlertDialog companies = (AlertDialog) ShadowDialog.getLatestDialog();
        // The company is picked by its position among the dialog's items, found by name.
        shadowOf(companies).clickOnItem(Arrays.asList(shadowOf(companies).getItems()).indexOf("Partner d.o.o."));
        idle();
        assertEquals(Arrays.asList("Partner d.o.o."), column("select c.name from bill b join company_variant c on c._id = b.id_company where b._id = ?", "" + second));

        View payTab = s.tab(2);
        ListView methods = payTab.findViewById(android.R.id.list);
        tap(methods, indexOf(methods, R.id.project, "Gotovina"));
        payTab.findViewById(R.id.btFinalize).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String receipt = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
        // The receipt must carry the buyer block with the chosen company and its tax number, then
        // the template text.
        assertTrue(receipt, receipt.matches("(?s).*Kupec:\n *Partner d.o.o.\n.*SI12345678\n.*Plačilo v 8 dneh\n.*"));

        // Administration: refused while an admin code of level 2 is set and admin mode is off
        s.menu(R.id.admin);
        assertEquals("Omogoči upravljalski dostop na prvi strani.", ShadowToast.getTextOfLatestToast());
        // The refused menu item starts no activity.
        assertNull(shadowOf(s.pos).getNextStartedActivity());
        app().setInAdminMode(true);
        s.menu(R.id.admin);
        // Once admin mode is on, the same menu item opens Administration.
        assertEquals(ActivityPOS2.class.getName(), shadowOf(s.pos).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void billShownAsQrOrderThenTransferred() throws Exception {
        app().state.setQr_orders(true);
        app().saveState();
        PosScreen s = open(false);
        long bill = sellToastForCash(s);
        View payTab = s.tab(2);
        Button finalize = payTab.findViewById(R.id.btFinalize);
        // With QR orders on, the Finalize button is relabelled to transfer the order by QR code.
        assertEquals(s.pos.getString(R.string.transfer_order_qr), finalize.getText().toString());
        finalize.performClick();
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.imageViewQRCode)).getDrawable()).getBitmap();
        // The expected payload ends with the item's row id, which is read from the table rather
        // than assumed.
        long item = Long.parseLong(column("select _id from item where name = 'toast'").get(0));
        assertEquals("order:,TEST1,B1|toast;2.73973;1.0;9.5;0.0;" + item, decode(qr));
        // While the QR code is shown the bill is not yet finalized: its document number is still
        // 0.
        assertEquals(Arrays.asList("0"), column("select doc_num from bill where _id = ?", "" + bill));

        dialog.findViewById(R.id.buttonTransferred).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Pressing Transferred finalizes the bill (number 1, no-fiscal) and closes the dialog.
        assertEquals(Arrays.asList("1|1"), column("select doc_num || '|' || nofiscal_mode from bill where _id = ?", "" + bill));
        assertEquals(0, app().state.getId_bill());
    }

    /**
     * Reads the QR code in a bitmap with ZXing: ARGB pixels become a luminance source, the hybrid
     * binarizer makes it black and white, and the reader returns the text. An image without a
     * readable code throws, which fails the test.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void deliveryDocumentButton() throws Exception {
        PosScreen plain = open(false);
        // Without a delivery document name set, the delivery button is hidden.
        assertEquals(View.GONE, plain.tab(2).findViewById(R.id.btInvtDoc).getVisibility());
        // The first screen is destroyed before a second one is opened against the same app state.
        plain.controller.pause().stop().destroy();

        app().setInvtDocName("Dobavnica");
        BluetoothDevice printer = pairedDevice("Tiskalnik");
        PosScreen s = open(false);
        ListView shop = s.tab(0).findViewById(R.id.list1);
        tap(shop, indexOf(shop, R.id.project, "toast"));
        long bill = app().state.getId_bill();
        // An old creation date makes it easy to see when the bill row is rewritten.
        sql("update bill set date_created = '2020-01-01' where _id = ?", bill);
        View delivery = s.tab(2).findViewById(R.id.btInvtDoc);
        assertEquals(View.VISIBLE, delivery.getVisibility());

        // without a printer it only says so
        delivery.performClick();
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(s.pos.getString(R.string.printer_not_connected_create_delivery), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Without a printer, accepting the prompt changes nothing: the date is still the one set
        // above.
        assertEquals(Arrays.asList("2020-01-01"), column("select date_created from bill where _id = ?", "" + bill));

        // with the printer the bill row is rewritten for today, still open and current
        s.menu(R.id.connect);
        s.pickDeviceInList();
        AppTestSupport.idleUntil(() -> app().getPrinterStatus() == 3, 5000); // connected, not only connecting
        delivery.performClick();
        idle();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // With the printer connected, the bill's date becomes today and it stays unnumbered
        // (doc_num 0).
        assertEquals(Arrays.asList(today + "|0"), column("select date_created || '|' || doc_num from bill where _id = ?", "" + bill));
        // The bill stays the current one, so items can still be added to it.
        assertEquals(bill, app().state.getId_bill());
    }

    @Test
    public void withoutPrinterTheFiscalReceiptIsShownWithItsQr() throws Exception {
        // production mode with the firm's own certificate (made here: OU = the firm's tax number)
        sql("update location set registered = 1");
        sql("update operator set tax_id = '87654321'");
        app().state.setTest_mode(false);
        app().state.setOperator_tax_id("87654321");
        app().saveState();
        writeClientCertificate("10217177", "geslo");
        PosScreen s = open(true);
        ListView shop = s.find(R.id.list1);
        tap(shop, indexOf(shop, R.id.project, "toast"));
        long bill = app().state.getId_bill();
        ViewGroup methods = s.find(R.id.lyPaymentButtons);
        methods.getChildAt(0).performClick();

        // finalize without EOR (long press): no call to FURS, the printer is not connected
        s.find(R.id.btFinalize).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog noPrinter = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(s.pos.getString(R.string.printer_not_connected_finalize), shadowOf(noPrinter).getMessage().toString());
        noPrinter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        List<String> info = column("select b.doc_num || '|' || b.nofiscal_mode || '|' || i.zoi_code || '|' || i.bar_code from bill b join bill_info i on i._id = b._id where b._id = ?", "" + bill);
        // Expected: number 1, fiscal (0), a ZOI of 32 lowercase hex digits and a bar code of at
        // least 50 digits.
        assertTrue(info.toString(), info.get(0).matches("1\\|0\\|[0-9a-f]{32}\\|\\d{50,}"));
        String zoi = info.get(0).split("\\|")[2];
        Dialog receipt = ShadowDialog.getLatestDialog();
        assertTrue(receipt.isShowing());
        Bitmap qr = ((BitmapDrawable) ((ImageView) receipt.findViewById(R.id.image)).getDrawable()).getBitmap();
        // The QR image in the receipt dialog decodes to exactly the bar code stored for the bill.
        assertEquals(info.get(0).split("\\|")[3], decode(qr));
        String above = ((TextView) receipt.findViewById(R.id.text)).getText().toString();
        String below = ((TextView) receipt.findViewById(R.id.text2)).getText().toString();
        // The text above the image ends with the ZOI followed by two line breaks.
        assertTrue(above, above.contains("Podjetje d.o.o.") && above.contains("toast") && above.endsWith(zoi + "\n\n"));
        // The text below carries the seller, and no QR placeholder is left in it because the image
        // shows the code.
        assertTrue(below, below.contains("Prodajalec: PRODAJALEC1") && !below.contains("[QR"));
    }

    /**
     * Writes a self-signed RSA key and certificate (issuer equals subject) to cert.p12 in the
     * app's private files under the password, and stores the password in the cert_pwd preference.
     */
    private static void writeClientCertificate(String taxNumber, String password) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Principal subject = new X500Principal("CN=Blagajna, OU=" + taxNumber + ", O=Podjetje, C=SI");
        X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
        // The current time in milliseconds gives each generated certificate a distinct serial
        // number.
        cert.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        cert.setIssuerDN(subject);
        cert.setSubjectDN(subject);
        cert.setNotBefore(new Date(System.currentTimeMillis() - 86_400_000L));
        // The L suffix keeps the product in long: 365 × 86,400,000 = 31,536,000,000, which is more
        // than an int can hold.
        cert.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86_400_000L));
        cert.setPublicKey(keys.getPublic());
        cert.setSignatureAlgorithm("SHA256withRSA");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The private key is saved with its one-certificate chain under the alias blagajna,
        // protected by the same password as the store.
        store.setKeyEntry("blagajna", keys.getPrivate(), password.toCharArray(), new Certificate[]{cert.generate(keys.getPrivate())});
        try (OutputStream out = app().openFileOutput("cert.p12", 0)) {
            store.store(out, password.toCharArray());
        }
        app().getSharedPreferences("AppPref", 0).edit().putString("cert_pwd", password).commit();
    }

    /** Tabbed register: a toast tapped onto a new bill and paid in cash on the Payments tab; the bill's id. */
    private static long sellToastForCash(PosScreen s) {
        ListView shop = s.tab(0).findViewById(R.id.list1);
        tap(shop, indexOf(shop, R.id.project, "toast"));
        // The Payments tab is tab 2; tapping Gotovina adds a cash payment to the bill that the
        // toast tap created.
        ListView methods = s.tab(2).findViewById(android.R.id.list);
        tap(methods, indexOf(methods, R.id.project, "Gotovina"));
        return app().state.getId_bill();
    }
}
