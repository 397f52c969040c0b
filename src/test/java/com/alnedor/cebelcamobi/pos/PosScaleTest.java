package com.alnedor.cebelcamobi.pos;

import static com.alnedor.cebelcamobi.pos.PosScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.widget.ListView;

import com.alnedor.cebelcamobi.AppTestSupport;
import com.alnedor.cebelcamobi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PosScaleTest extends PosTestBase {

    @Test
    public void weighedItemAddedWithTheScalesAnswer() throws Exception {
        sql("update setup set scale_mode = 1");
        sql("update item set weighted = 1 where name = 'toast'");
        BluetoothDevice scale = pairedDevice("Libela");
        PosScreen s = open(false);
        ListView shop = s.tab(0).findViewById(R.id.list1);
        tap(shop, indexOf(shop, R.id.project, "toast"));
        assertEquals("Poveži Libela tehtnico.", ShadowToast.getTextOfLatestToast());

        assertTrue(shadowOf(s.pos).getOptionsMenu().findItem(R.id.connect_scale).isVisible());
        s.menu(R.id.connect_scale);
        s.pickDeviceInList();
        AppTestSupport.idleUntil(() -> app().blueToothWrap.isConnected(), 5000);
        ByteArrayOutputStream sent = AppTestSupport.socketOutput(scale);

        tap(shop, indexOf(shop, R.id.project, "toast"));
        AppTestSupport.idleUntil(() -> text(sent, StandardCharsets.US_ASCII).endsWith("\r\n"), 5000);
        assertEquals("98003002\r\n", text(sent, StandardCharsets.US_ASCII)); // price 3,00 and its checksum
        assertEquals(0, app().state.getId_bill());

        // the scale answers: stable, 1,234 kg, amount 3,70, checksum
        OutputStream scaleAnswers = shadowOf(scale.createRfcommSocketToServiceRecord(SPP)).getInputStreamFeeder();
        scaleAnswers.write("9900123410003701\r\n".getBytes(StandardCharsets.US_ASCII));
        scaleAnswers.flush();
        AppTestSupport.idleUntil(() -> app().state.getId_bill() > 0, 5000);
        assertEquals(Arrays.asList("toast:1.234"), column("select name || ':' || qty from bill_b"));
    }
}
