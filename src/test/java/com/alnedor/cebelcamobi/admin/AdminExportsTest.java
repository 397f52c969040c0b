/*
 * Drives the reports tab of the administration screen under Robolectric. Each test rings up bills
 * through the shared support helpers, opens the admin screen, long-presses the first report row
 * and picks an export from its dialog. It then reads the written spreadsheet, XML or text file
 * back from the Downloads store and checks it cell by cell. The expected figures come from gross
 * prices split into net and VAT, so a change in rounding, column order or file naming in the
 * exporter shows up here. The fixed-width grad export is called directly on the exporter rather
 * than through a dialog.
 */
package com.alnedor.cebelcamobi.admin;

import static com.alnedor.cebelcamobi.AppTestSupport.app;
import static com.alnedor.cebelcamobi.admin.AdminTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.alnedor.cebelcamobi.AppTestSupport;
import com.alnedor.cebelcamobi.DataExporter;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.activities.ActivityPOS2Days;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.datasources.DataSourceCompany;
import com.alnedor.cebelcamobi.records.RecordCompany;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The report exports and the files they write. */
@RunWith(RobolectricTestRunner.class)
public class AdminExportsTest {

    /**
     * Computed once when the class loads, in the default time zone. The exporter's file names and
     * date cells must produce the same local date, so a run that crosses midnight would compare
     * against the wrong day.
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    /**
     * The first seven characters (yyyy-MM), used in the month export file names.
     */
    static final String MONTH = TODAY.substring(0, 7);
    /**
     * Header row shared by the day and month bill exports. The cells() lookups below rely on these
     * positions: index 1 is the bill number, 2 the issue time, 4 the value, 17 cash and 18 card.
     */
    static final List<String> BILL_COLUMNS = Arrays.asList("Prost.-Blag.", "Zap.Št.", "Izdano", "Stranka", "Vrednost", "Osn9.5", "DDV9.5", "Osn22", "DDV22", "Osn0",
            "Oper", "Oper d.s.", "Zoi", "Eor", "Miza", "Naziv Stranke", "Darilni bon", "Gotovina", "Kartica");

    /**
     * The dialog the app opened most recently. The cast fails if that dialog is not an
     * AlertDialog, so call this only right after a step that opens one.
     */
    static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Cuts the issue-time cell (index 2) to its first ten characters, the yyyy-MM-dd date, so rows
     * compare against TODAY whatever the clock time. It changes the given list in place and
     * returns that same list.
     */
    static List<String> withoutTime(List<String> billRow) {
        billRow.set(2, billRow.get(2).substring(0, 10));
        return billRow;
    }

    @Test
    public void dayExportsHoldTheDaysBillsAndOfferToShareThem() throws Exception {
        // With fiscal mode off, each bill export ends with the test-mode note row that the
        // assertions below expect.
        noFiscalMode();
        sell(1, "toast", 2);
        // Keeps more than a second between the two sales, so the two bills' issue times differ.
        Thread.sleep(1100);
        sell(2, "paintball", 1, "zip-line", 1);
        openBill("kos pizze", 1); // left open in the register: no bill yet
        Downloads downloads = new Downloads();
        ActivityPOS2Days reports = tab(openAdmin(), "Poročila");
        ListView list = reports.getListView();

        // Row 0 of the reports list is the period under test: today here, or the current month
        // after the date toggle in the month test.
        longPress(list, 0);
        pickInDialog("Izvoz poročil na Dropbox");
        // Lets queued work run for 500 ms so the file is written before the test reads it.
        idleFor(500);
        String name = "prodaja_racuni_TEST1_B1_" + TODAY + ".xls";
        List<List<String>> rows = xlsRows(downloads.file(name));
        assertEquals(BILL_COLUMNS, rows.get(0));
        // Bill 1 is two toasts at 3.00 gross, which makes 6. At 9.5 % that splits into 6 / 1.095 =
        // 5.48 net and 0.52 VAT, all of it paid in cash.
        assertEquals(Arrays.asList("TEST1-B1", "1", TODAY, "", "6", "5.48", "0.52", "0", "0", "0", "PRODAJALEC1", "12345678", "", "", "", "", "0", "6", "0"), withoutTime(rows.get(1)));
        assertEquals(Arrays.asList("TEST1-B1", "2", TODAY, "", "21.8", "0", "0", "17.87", "3.93", "0", "PRODAJALEC1", "12345678", "", "", "", "", "0", "0", "21.8"), withoutTime(rows.get(2)));
        assertEquals(Arrays.asList("PREIZKUSNI NAČIN DELOVANJA"), rows.get(3));
        // The file holds a header, the two bills and the note. The pizza bill left open in the
        // register is not exported.
        assertEquals(4, rows.size());

        // Saved in Downloads, with the offer to share it.
        assertEquals("Shranjeno v Downloads:\n" + name + "\n", shadowOf(latest()).getMessage().toString());
        // The neutral button shares the file. The started activity is a chooser, and its
        // EXTRA_INTENT carries the actual send intent, which is read next.
        pressLatest(AlertDialog.BUTTON_NEUTRAL);
        Intent send = shadowOf(reports).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.ms-excel", send.getType());
        // The shared stream points into the media store's downloads collection rather than at a
        // file path.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://media/external/downloads/"));

        // The extra four: the bills' lines, items, salespeople and item groups.
        longPress(list, 0);
        pickInDialog("Izvoz dodatnih poročil na Dropbox");
        idleFor(500);
        List<List<String>> lines = xlsRows(downloads.file("prodaja_racuni_vsebina_TEST1_B1_" + TODAY + ".xls"));
        assertEquals(Arrays.asList("id", "Id_bill", "Id_item", "Name", "Price", "Qty", "Tax", "Discount", "Doc_num"), lines.get(0));
        // Columns 3, 5 and 8 are the name, the quantity and Doc_num, so each line shows the number
        // of the bill it belongs to.
        assertEquals(Arrays.asList("toast|2|1", "paintball|1|2", "zip-line|1|2"), Arrays.asList(cells(lines, 1, 3, 5, 8), cells(lines, 2, 3, 5, 8), cells(lines, 3, 3, 5, 8)));
        assertEquals(4, lines.size());
        List<List<String>> items = xlsRows(downloads.file("prodaja_artikli_TEST1_B1_" + TODAY + ".xls"));
        assertEquals(Arrays.asList("id", "name", "tag", "price", "qty_out", "val_out", "disct_out"), items.get(0));
        // The items export has a header plus one row for each of the three items sold.
        assertEquals(4, items.size());
        List<List<String>> sellers = xlsRows(downloads.file("prodaja_prodajalci_TEST1_B1_" + TODAY + ".xls"));
        // There is a single salesperson, credited with 2 + 1 + 1 = 4 units.
        assertEquals("PRODAJALEC1|4", cells(sellers, 1, 1, 2));
        List<List<String>> groups = xlsRows(downloads.file("prodaja_skupine_TEST1_B1_" + TODAY + ".xls"));
        // The two toasts fall under hrana, and the paintball and zip-line tickets together under
        // vstopnice.
        assertEquals(Arrays.asList("hrana|2", "vstopnice|2"), Arrays.asList(cells(groups, 1, 1, 2), cells(groups, 2, 1, 2)));
    }

    /**
     * Joins the chosen columns of one row with a bar. For example, row 1 with columns 3, 5 and 8
     * gives "toast|2|1". A row or column past the end throws IndexOutOfBoundsException.
     */
    static String cells(List<List<String>> rows, int row, int... columns) {
        StringBuilder s = new StringBuilder();
        for (int c : columns) s.append(s.length() > 0 ? "|" : "").append(rows.get(row).get(c));
        return s.toString();
    }

    @Test
    public void monthExportsHoldTheMonthsSummaryWithPaymentsAndItsBills() throws Exception {
        noFiscalMode();
        sell(1, "toast", 2);
        Thread.sleep(1100);
        long split = openBill("kos pizze", 1); // 3,20 €: 1,00 € cash, the rest by card
        // Payment method 1 takes 1.00. Method 2 is then given no amount, and the bill's remaining
        // 2.20 goes to the card.
        pay(split, 1, 1.0);
        pay(split, 2, null);
        finalizeBill(split, false);
        Downloads downloads = new Downloads();
        ActivityPOS2Days reports = tab(openAdmin(), "Poročila");
        ListView list = reports.getListView();
        // Switches the reports list from days to months, so the exports below are named with MONTH
        // instead of TODAY.
        reports.findViewById(R.id.btChangeDate).performClick();

        longPress(list, 0);
        pickInDialog("Izvoz poročil na Dropbox");
        idleFor(500);
        List<List<String>> summary = xlsRows(downloads.file("prodaja_mesec_TEST1_B1_" + MONTH + ".xls"));
        assertEquals(Arrays.asList("Datum", "Vrednost", "Osnova9.5", "DDV9.5", "Osnova22", "DDV22", "Osnova0", "Darilni bon", "Gotovina", "Kartica"), summary.get(0));
        // Toast 6 plus pizza 3.20 makes 9.20, all at 9.5 %. That is 9.20 / 1.095 = 8.40 net and
        // 0.80 VAT, with cash 6 + 1 = 7 and card 2.20.
        assertEquals(Arrays.asList(TODAY, "9.2", "8.4", "0.8", "0", "0", "0", "0", "7", "2.2"), summary.get(1));
        List<List<String>> bills = xlsRows(downloads.file("prodaja_racuni_mesec_TEST1_B1_" + MONTH + ".xls"));
        assertEquals(BILL_COLUMNS, bills.get(0));
        // Columns 1, 4, 17 and 18 are the number, value, cash and card, so the split bill's two
        // payments are kept apart on its row.
        assertEquals(Arrays.asList("1|6|6|0", "2|3.2|1|2.2"), Arrays.asList(cells(bills, 1, 1, 4, 17, 18), cells(bills, 2, 1, 4, 17, 18)));
        // The closing dialog names the month's bill file.
        assertTrue(shadowOf(latest()).getMessage().toString().contains("prodaja_racuni_mesec_TEST1_B1_" + MONTH + ".xls"));

        longPress(list, 0);
        pickInDialog("Izvoz dodatnih poročil na Dropbox");
        idleFor(500);
        // For the extra month files, this checks only that each one holds data beyond its header.
        for (String kind : new String[]{"racuni_vsebina", "artikli", "prodajalci", "skupine"}) {
            assertTrue(kind, xlsRows(downloads.file("prodaja_" + kind + "_TEST1_B1_" + MONTH + ".xls")).size() > 1);
        }
    }

    @Test
    public void vodXmlOfAMonth() throws Exception {
        // The VOD export is run on registered premises, with bills sold without an EOR, instead of
        // switching fiscal mode off as the other tests do.
        AppTestSupport.seedPremisesRegisteredForTest();
        sellWithoutEor(1, "toast", 2);
        Thread.sleep(1100);
        sellWithoutEor(2, "paintball", 1, "zip-line", 1);
        Downloads downloads = new Downloads();
        ActivityPOS2Days reports = tab(openAdmin(), "Poročila");
        ListView list = reports.getListView();
        reports.findViewById(R.id.btChangeDate).performClick();

        longPress(list, 0);
        pickInDialog("Izvoz VOD XML v Downloads");
        // A confirmation titled with the chosen month comes first, and its positive button starts
        // the export.
        assertEquals("Izvoz VOD XML — " + MONTH, shadowOf(latest()).getTitle().toString());
        pressLatest(AlertDialog.BUTTON_POSITIVE);
        // The export runs in the background, so this idles until the result dialog titled VOD XML
        // replaces the confirmation, giving up after 10 s.
        AppTestSupport.idleUntil(() -> "VOD XML".contentEquals(shadowOf(latest()).getTitle()), 10000);
        String message = shadowOf(latest()).getMessage().toString();
        assertTrue(message, message.startsWith("Shranjeno v Downloads/VOD_TEST_1_1_" + MONTH + "_") && message.endsWith(".xml (1 dokumentov)."));
        // Part of the file name after the month is not predicted by the test, so the name is cut
        // out of the message, between the prefix and " (".
        String name = message.substring("Shranjeno v Downloads/".length(), message.indexOf(" ("));
        String xml = new String(downloads.file(name), StandardCharsets.UTF_8);
        // Both bills form one document worth 6.00 + 21.80 = 27.80. The cash and card sums appear
        // as separate debits, and the 22 % line carries 3.93 VAT on a 17.87 base.
        assertTrue(xml, xml.contains("<Znesek_dokumenta>27.80</Znesek_dokumenta>"));
        assertTrue(xml, xml.contains("<Konto>1000</Konto><Debet>6.00</Debet>"));
        assertTrue(xml, xml.contains("<Konto>1600</Konto><Debet>21.80</Debet>"));
        assertTrue(xml, xml.contains("<Kredit>3.93</Kredit><Osnova>17.87</Osnova>"));

        // As with the spreadsheets, the neutral button shares the file through a chooser.
        pressLatest(AlertDialog.BUTTON_NEUTRAL);
        Intent send = shadowOf(reports).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/xml", send.getType());
    }

    /** A buyer chosen for the bill as the register does it: a snapshot (variant) of the customer goes on the bill. */
    static void buyer(long idBill, String customer) {
        // Picks the customer by exact name. If several customers share the name, the last one in
        // the list wins.
        DataSourceCompany companies = new DataSourceCompany(app());
        companies.open();
        RecordCompany chosen = null;
        for (RecordCompany c : companies.getAllRecords()) if (c.getName().equals(customer)) chosen = c;
        // The bill is given the variant's id, as the register does, rather than the id of the
        // customer record itself.
        long variant = companies.assureVariant(chosen).get_id();
        companies.close();
        DataSourceBill bills = new DataSourceBill(app());
        bills.open();
        bills.setCompany(idBill, variant);
        bills.close();
    }

    @Test
    public void gradExportWritesAFixedWidthLinePerBillAndTaxRate() throws Exception {
        noFiscalMode();
        // Bill 1 mixes two rates (toast at 9.5 %, paintball at 22 %), so it yields two lines. Bill
        // 2 has a single rate and yields one line.
        long first = openBill("toast", 2, "paintball", 1);
        buyer(first, "Janez Novak");
        pay(first, 1, null);
        finalizeBill(first, false);
        long second = openBill("zip-line", 1);
        buyer(second, "Partner d.o.o.");
        pay(second, 1, null);
        finalizeBill(second, false);
        Downloads downloads = new Downloads();

        // Called directly for today and the current location, writing grad_dnevno.txt to
        // Downloads.
        new DataExporter().exportBillsToGradFixedWidth(app(), "grad_dnevno.txt", TODAY, app().state.getId_location(), true);
        String[] lines = new String(downloads.file("grad_dnevno.txt"), StandardCharsets.UTF_8).split("\n");
        // The file holds three bill-and-rate lines plus a trailing test-mode line.
        assertEquals(4, lines.length);
        // Builds the date as ddMMyyyy, the form used in the fixed-width date fields.
        // day.substring(2) gives the six-character MMyyyy period field.
        String day = TODAY.substring(8, 10) + TODAY.substring(5, 7) + TODAY.substring(0, 4);
        // stdok 12, date 8, buyer 8, term 3, kind 2, date 8, date 8, cost centre 10, period 6, item 15, text 40,
        // quantity 9, value 20, discount 20, VAT 7, cost centre 10, tariff 6, paid 20
        String[] expected = {
                "TEST1-B1-1  " + day + "        " + "  0" + "BV" + day + day + "1         " + day.substring(2) + "0              " + " ".repeat(40)
                        + "    2.000" + "          5.47946000" + "          0.00000000" + "   9.50" + "1         " + "321   " + "                6.00",
                "TEST1-B1-1  " + day + "        " + "  0" + "BV" + day + day + "1         " + day.substring(2) + "0              " + " ".repeat(40)
                        + "    1.000" + "          9.83606000" + "          0.00000000" + "  22.00" + "1         " + "321   " + "               12.00",
                "TEST1-B1-2  " + day + "SI123456" + "  0" + "BV" + day + day + "1         " + day.substring(2) + "0              " + " ".repeat(40)
                        + "    1.000" + "          8.03278000" + "          0.00000000" + "  22.00" + "1         " + "321   " + "                9.80"};
        // The line values are net: 6 / 1.095 = 5.47946, 12 / 1.22 = 9.83606 and 9.80 / 1.22 =
        // 8.03278. The last field keeps the gross amount paid, and only the second bill's buyer
        // field is filled.
        for (int i = 0; i < expected.length; i++) {
            // The field widths listed above add up to 12+8+8+3+2+8+8+10+6+15+40+9+20+20+7+10+6+20
            // = 212 characters.
            assertEquals(212, lines[i].length());
            assertEquals(expected[i], lines[i]);
        }
        // The test-mode note, cut to the twelve characters of the first field.
        assertEquals("PREIZKUSNI N", lines[3]);
    }
}
