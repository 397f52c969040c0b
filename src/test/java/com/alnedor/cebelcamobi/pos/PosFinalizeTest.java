package com.alnedor.cebelcamobi.pos;

import static com.alnedor.cebelcamobi.pos.PosScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedor.cebelcamobi.AppTestSupport;
import com.alnedor.cebelcamobi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.Host.class, RealTabHost.Spec.class, RealTabHost.Tabs.class, RecordingPdf.class})
public class PosFinalizeTest {

    @Test
    public void noFiscalFinalizeWithoutPrinterShowsTheReceiptOrSharesItsPdf() {
        RecordingPdf.drawn.clear();
        app().state.setNofiscal_mode(true);
        app().saveState();
        PosScreen s = open(false);
        ListView shop = s.tab(0).findViewById(R.id.list1);
        tap(shop, indexOf(shop, R.id.project, "toast"));
        long bill = app().state.getId_bill();
        View payTab = s.tab(2);
        ListView methods = payTab.findViewById(android.R.id.list);
        tap(methods, indexOf(methods, R.id.project, "Gotovina"));
        payTab.findViewById(R.id.btFinalize).performClick();
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(s.pos.getString(R.string.printer_not_connected_finalize), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Arrays.asList("1|1"), column("select doc_num || '|' || nofiscal_mode from bill where _id = ?", "" + bill));
        assertEquals(Arrays.asList(""), column("select coalesce(zoi_code, '') || coalesce(eor_code, '') from bill_info where _id = ?", "" + bill));
        assertEquals(0, app().state.getId_bill());
        Dialog receipt = ShadowDialog.getLatestDialog();
        String text = ((TextView) receipt.findViewById(R.id.text)).getText().toString();
        assertTrue(text, text.contains("Podjetje d.o.o.") && text.contains("TEST1-B1-1") && text.contains("toast") && text.contains("Gotovina"));

        // the next bill, sent as a PDF instead
        tap(shop = s.tab(0).findViewById(R.id.list1), indexOf(shop, R.id.project, "kos pizze"));
        payTab = s.tab(2);
        tap(methods, indexOf(methods, R.id.project, "Kartica"));
        payTab.findViewById(R.id.btFinalize).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.alnedor.cebelcamobi.fileprovider", pdf.getAuthority());
        assertTrue(pdf.getPath(), pdf.getPath().endsWith("/racun_TEST1-B1-2.pdf"));
        File file = new File(app().getCacheDir(), pdf.getPath().replaceFirst("^/receipts/", "receipts/"));
        assertTrue(file.getPath(), file.length() > 0);
        assertTrue(RecordingPdf.drawn.toString(), RecordingPdf.drawn.stream().anyMatch(l -> l.contains("kos pizze")));
    }

    @Test
    public void receiptPrintedOnTheBluetoothPrinter() throws Exception {
        app().state.setNofiscal_mode(true);
        app().saveState();
        BluetoothDevice printer = pairedDevice("Tiskalnik");
        PosScreen s = open(true);
        s.menu(R.id.connect);
        s.pickDeviceInList();
        AppTestSupport.idleUntil(() -> app().isPrinterConnected(), 5000);
        ByteArrayOutputStream paper = socketOutput(printer);

        ListView shop = s.find(R.id.list1);
        tap(shop, indexOf(shop, R.id.project, "toast"));
        tap(shop, indexOf(shop, R.id.project, "kos pizze"));
        ViewGroup methods = s.find(R.id.lyPaymentButtons);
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
        AppTestSupport.idleUntil(() -> text(paper, cp1250).contains("Hvala za nakup!"), 5000);
        String receipt = text(paper, cp1250);
        assertTrue(receipt, receipt.startsWith("         Podjetje d.o.o.\n")); // centred on the 32 columns

        assertTrue(receipt, receipt.contains("Račun št.:TEST1-B1-1") && receipt.contains("toast") && receipt.contains("kos pizze"));
        assertTrue(receipt, receipt.matches("(?s).*Za plačilo +6,20\n.*Gotovina +6,20\n.*"));
        assertEquals(Arrays.asList("Gotovina:6.2"), column("select m.name || ':' || round(p.amount, 2) from bill_p p join payment_method m on m._id = p.id_payment_method"));
    }
}
