/*
 * Drives the administration Reports tab under Robolectric. Each test makes bills through the
 * shared helpers, opens Administration from the front screen, picks the "Poročila" tab and checks
 * the day list, the month list, the line chart and the dialogs opened by a long press on a day
 * row. Report dialogs are read through their R.id.text view with shownText. Day-finals are read
 * back from their data source to count what finalizing stored. Printed output is matched against
 * the bytes the connected shadow printer collects. All dates are compared with today's date,
 * formatted once when the class loads.
 */
package com.alnedor.cebelcamobi.admin;

import static com.alnedor.cebelcamobi.AppTestSupport.app;
import static com.alnedor.cebelcamobi.admin.AdminTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.activities.ActivityPOS2Days;
import com.alnedor.cebelcamobi.datasources.DataSourceDayFinal;
import com.alnedor.cebelcamobi.datasources.DataSourceInvtdoc;
import com.alnedor.cebelcamobi.records.RecordDayFinal;
import com.alnedor.cebelcamobi.records.RecordInvtdoc;

import org.eazegraph.lib.charts.ValueLineChart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The Reports tab. */
@RunWith(RobolectricTestRunner.class)
public class AdminReportsTest {

    /**
     * Today in the yyyy-MM-dd form used to look up day-finals and to build the warehouse record.
     * It is computed once at class load, so every test in a run compares against the same day.
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    /**
     * The same day in the dd.MM.yyyy form that the list rows and report texts show.
     */
    static final String TODAY_SHOWN = new SimpleDateFormat("dd.MM.yyyy").format(new Date());

    /** Two bills a second apart, as two sales are: 6,00 € cash and 21,80 € by card. */
    static void twoSales() throws InterruptedException {
        // No-fiscal mode lets sell finalize each bill without waiting for a fiscal answer.
        noFiscalMode();
        sell(1, "toast", 2);
        // Sleeping just over a second puts the second bill's creation time more than a second
        // after the first.
        Thread.sleep(1100);
        // Payment method 1 takes the cash part (2 × toast = 6,00) and method 2 the card part
        // (12,00 + 9,80 = 21,80), for a day total of 27,80.
        sell(2, "paintball", 1, "zip-line", 1);
    }

    /**
     * Assumes the latest dialog is a report dialog that holds an R.id.text view.
     */
    static String shownText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
    }

    /**
     * The data source is closed in finally, so its database handle is released even when the query
     * throws.
     */
    static List<RecordDayFinal> dayFinals() {
        DataSourceDayFinal ds = new DataSourceDayFinal(app());
        ds.open();
        try {
            return ds.getForDate(TODAY, true);
        } finally {
            ds.close();
        }
    }

    /**
     * After the two sales there is one day row: gross 27,80 and net 23,35 (5,48 + 17,87). The
     * chart's points add up to the gross total. The month view has 12 points, tapping a month
     * opens that month's days, and Back returns to the months with btChangeDate hidden.
     */
    @Test
    public void dayAndMonthListsWithTheirChart() throws Exception {
        twoSales();
        ActivityPOS2Days reports = tab(openAdmin(), "Poročila");
        ListView list = reports.getListView();
        ValueLineChart chart = reports.findViewById(R.id.barchart);

        assertEquals(Collections.singletonList(TODAY_SHOWN), rows(list, R.id.name));
        assertEquals(Collections.singletonList("27,80 €"), rows(list, R.id.price));
        assertEquals(Collections.singletonList("23,35 €"), rows(list, R.id.tax));
        // Non-breaking spaces are swapped for plain ones, because the formatted sum may use them
        // before the currency sign. Only the tail " = 27,80 €" of the sum line is checked.
        assertTrue(((TextView) reports.findViewById(R.id.textView1)).getText().toString().replace('\u00a0', ' ').endsWith(" = 27,80 €"));
        assertEquals(View.VISIBLE, chart.getVisibility());
        // Adds every point of the first series. The chart holds floats, so the result is compared
        // within 0.01.
        assertEquals(27.8f, chart.getDataSeries().get(0).getSeries().stream().map(p -> p.getValue()).reduce(0f, Float::sum), 0.01f);

        // Months, then back into the month's days by a tap, and out to the months by Back.
        reports.findViewById(R.id.btChangeDate).performClick();
        assertEquals(Collections.singletonList("27,80 €"), rows(list, R.id.price));
        // One point for each month of the year.
        assertEquals(12, chart.getDataSeries().get(0).getSeries().size());
        tap(list, 0);
        assertEquals(Collections.singletonList(TODAY_SHOWN), rows(list, R.id.name));
        // Back from a month's days returns to the month list instead of closing the screen.
        reports.onBackPressed();
        assertEquals(Collections.singletonList("27,80 €"), rows(list, R.id.price));
        assertEquals(View.GONE, reports.findViewById(R.id.btChangeDate).getVisibility());
    }

    /**
     * The report totals each tax rate: 9.5 % gives 5,48 + 0,52 = 6,00, and 22 % gives 17,87 + 3,93
     * = 21,80, for a sum of 23,35 + 4,45 = 27,80. Bills run from 1 to 2. Finalizing twice must
     * still leave a single day-final.
     */
    @Test
    public void dailyReportHoldsTheBillsTotalsPrintsAndFinalizesOnce() throws Exception {
        twoSales();
        ActivityPOS2Days reports = tab(openAdmin(), "Poročila");
        ListView list = reports.getListView();

        longPress(list, 0);
        // Before any day-final exists, the long-press list has exactly these six entries; "Prikaži
        // dnevni zaključek" is checked further on, once one is stored.
        assertEquals(Arrays.asList("Poročilo prodaje", "Prodaja po artiklih", "Prodaja po prodajalcih", "Izvoz poročil na Dropbox", "Izvoz dodatnih poročil na Dropbox", "Navodila ..."), dialogEntries());
        pickInDialog("Poročilo prodaje");
        Dialog report = ShadowDialog.getLatestDialog();
        String text = shownText();
        assertTrue(text, text.contains("Za dan:               " + TODAY_SHOWN));
        assertTrue(text, text.contains("Gotovina                    6,00"));
        assertTrue(text, text.contains("Kartica                    21,80"));
        assertTrue(text, text.contains("9.5       5,48     0,52     6,00"));
        assertTrue(text, text.contains("22       17,87     3,93    21,80"));
        assertTrue(text, text.contains("Sum.:    23,35     4,45    27,80"));
        assertTrue(text, text.contains("Računi: 1") && text.contains("do: 2"));

        // Finalized without a printer after the question: the day-final is stored once.
        report.findViewById(R.id.btPrint).performClick();
        // Without a printer, Print only shows a toast.
        assertEquals("Tiskalnik ni povezan.", ShadowToast.getTextOfLatestToast());
        report.findViewById(R.id.btFinalize).performClick();
        // Without a printer, Finalize first asks whether to go on anyway.
        assertEquals("Tiskalnik ni povezan. Vseeno zaključim?", org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        pressLatest(AlertDialog.BUTTON_POSITIVE);
        List<RecordDayFinal> finals = dayFinals();
        assertEquals(1, finals.size());
        // The stored value is the day's gross total, compared within half a cent.
        assertEquals(27.80, finals.get(0).getValue(), 0.005);
        // Runs of spaces are collapsed because the stored content is padded into columns; the
        // finalization counter must read 1.
        assertTrue(finals.get(0).getContent(), finals.get(0).getContent().replaceAll(" +", " ").contains("Zaključek blag.: 1\n"));
        // The open report is refreshed with the finalization line.
        assertTrue(((TextView) report.findViewById(R.id.text)).getText().toString().contains("Zaključek blag.:"));
        // A second finalization is confirmed again but then refused, because every bill of the day
        // is already finalized; the record count stays at 1.
        report.findViewById(R.id.btFinalize).performClick();
        pressLatest(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Na ta dan ni računov, ki nebi bili že zaključeni!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, dayFinals().size());

        // The day row tells of it, and it can be shown.
        reports = tab(openAdmin(), "Poročila");
        list = reports.getListView();
        assertEquals(Collections.singletonList("1"), rows(list, R.id.dayfinal));
        longPress(list, 0);
        pickInDialog("Prikaži dnevni zaključek");
        assertEquals(finals.get(0).getContent(), shownText());

        // Printed on the printer.
        ByteArrayOutputStream printer = connectPrinter();
        longPress(list, 0);
        pickInDialog("Poročilo prodaje");
        ShadowDialog.getLatestDialog().findViewById(R.id.btPrint).performClick();
        String printed = printedText(printer, "Sum.:");
        assertTrue(printed, printed.contains("Kartica                    21,80"));
    }

    @Test
    public void itemAndOperatorReportsPreviewAndPrint() throws Exception {
        twoSales();
        ActivityPOS2Days reports = tab(openAdmin(), "Poročila");
        ListView list = reports.getListView();

        longPress(list, 0);
        pickInDialog("Prodaja po artiklih");
        String items = shownText();
        assertTrue(items, items.contains("paintball             1    12,00"));
        assertTrue(items, items.contains("toast                 2     6,00"));
        assertTrue(items, items.contains("zip-line              1     9,80"));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btFinalize).getVisibility());

        longPress(list, 0);
        pickInDialog("Prodaja po prodajalcih");
        // shownText is read twice, and both reads come from the same latest dialog.
        assertTrue(shownText(), shownText().contains("PRODAJALEC1           4    27,80"));

        // The printer is connected while the operator report is open, and that dialog's Print
        // button is used.
        ByteArrayOutputStream printer = connectPrinter();
        ShadowDialog.getLatestDialog().findViewById(R.id.btPrint).performClick();
        assertTrue(printedText(printer, "PRODAJALEC1").contains("27,80"));
    }

    /**
     * A warehouse document stored for today marks the day row with "Z". The entry in the
     * long-press list carries the document count in brackets, and its dialog shows the number,
     * date, warehouse id and checksum.
     */
    @Test
    public void warehouseDocumentsOfADayAreShown() throws Exception {
        noFiscalMode();
        // A single sale; the list is then expected to hold exactly one row.
        sell(1, "toast", 1);
        // Stored as the server's answer to "Odpiši zalogo" is stored.
        DataSourceInvtdoc docs = new DataSourceInvtdoc(app());
        docs.open();
        // Warehouse id 3 and checksum "ab12" are what the dialog must show. Both dates are today,
        // so the transfer date is shown as TODAY_SHOWN.
        docs.addRecord(new RecordInvtdoc(0, 501, "PS-2026-7", TODAY, TODAY + " 10:15:00", 3, "ab12"));
        docs.close();

        ActivityPOS2Days reports = tab(openAdmin(), "Poročila");
        ListView list = reports.getListView();
        assertEquals(Collections.singletonList("Z"), rows(list, R.id.invtdoc));
        longPress(list, 0);
        pickInDialog("Prenosi v skladišče (1)");
        String shown = shownText();
        assertTrue(shown, shown.contains("Dokument:        PS-2026-7"));
        assertTrue(shown, shown.contains("Datum prenosa:   " + TODAY_SHOWN));
        assertTrue(shown, shown.contains("ID skladišča:    3"));
        assertTrue(shown, shown.contains("Kontrolna vsota: ab12"));
    }
}
