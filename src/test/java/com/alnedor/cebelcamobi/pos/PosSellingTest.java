/*
 * Robolectric tests drive the register screen through its shop, cart and payment tabs, tapping
 * list rows and dialog buttons like a user would. After each step they check both what the screen
 * shows and the bill rows written to the database. Each test first changes setup or item rows with
 * SQL and only then opens the screen, so those settings are in place when the tabs load. After
 * every action that posts work, the test calls idle() before asserting.
 */
package com.alnedor.cebelcamobi.pos;

import static com.alnedor.cebelcamobi.pos.PosScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.utils.TableUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class PosSellingTest extends PosTestBase {

    @Test
    public void browseSearchAndFilterByGroup() {
        // Display mode 1 makes the shop list start on the bracketed group rows; tapping one lists
        // that group's items.
        sql("update setup set item_display_mode = 1");
        PosScreen s = open(false);
        View shop = s.tab(0);
        ListView list = shop.findViewById(R.id.list1);
        assertEquals(Arrays.asList("[ HRANA ]", "[ PIJAČA ]", "[ VSTOPNICE ]"), rows(list, R.id.project));

        tap(list, 0);
        assertEquals(Arrays.asList("kos pizze", "steak burger", "toast", "vegi-burger"), rows(list, R.id.project));
        Activity shopTab = (Activity) list.getContext();
        // Back on the shop tab returns from a group to the three group rows instead of finishing
        // the activity, which is why both the count and isFinishing are checked.
        shopTab.onBackPressed();
        assertEquals(3, list.getAdapter().getCount());
        assertFalse(shopTab.isFinishing());

        // A long press on the shop tab shows the search bar.
        s.longPressTab(0);
        assertEquals(View.VISIBLE, shop.findViewById(R.id.layout_search).getVisibility());
        ((EditText) shop.findViewById(R.id.etSearch)).setText("pi");
        shop.findViewById(R.id.btSearch).performClick();
        // The result shows that the search spans every group and matches inside names: "pi" finds
        // both "kos pizze" and "domače pivo".
        assertEquals(Arrays.asList("kos pizze", "domače pivo"), rows(list, R.id.project));
        shop.findViewById(R.id.btSearchReset).performClick();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void addItemByTapAndByDialog() {
        sql("update setup set change_price = 1");
        PosScreen s = open(true);
        ListView shop = s.find(R.id.list1);
        assertEquals(0, app().state.getId_bill());

        // The first tap opens a bill, so the bill id goes from 0 to a positive id, with one line
        // of quantity 1 and no discount.
        tap(shop, indexOf(shop, R.id.project, "toast"));
        long bill = app().state.getId_bill();
        assertTrue(bill > 0);
        assertEquals(Arrays.asList("toast|1.0|0.0"), column("select name || '|' || qty || '|' || discount from bill_b where id_bill = ?", "" + bill));

        longPress(shop, indexOf(shop, R.id.project, "kos pizze"));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Dodaj: kos pizze", ((TextView) d.findViewById(R.id.textView1)).getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.llPrice).getVisibility());
        // Starting from quantity 1, two increments give 3, and one discount increment gives the
        // 5.0 asserted below.
        d.findViewById(R.id.btnIncQty).performClick();
        d.findViewById(R.id.btnIncQty).performClick();
        d.findViewById(R.id.btnIncDisct).performClick();
        ((EditText) d.findViewById(R.id.txtPrice)).setText("4.38");
        d.findViewById(R.id.btnSave).performClick();
        idle();
        // The typed price 4.38 is compared with price * (1 + tax / 100) rounded to two places, so
        // the price entered in the dialog is taken as including tax.
        assertEquals(Arrays.asList("kos pizze|3.0|5.0|4.38"), column("select name || '|' || qty || '|' || discount || '|' || round(price * (1 + tax / 100), 2) from bill_b where id_bill = ? and name = 'kos pizze'", "" + bill));
        // Cart rows appear in the order the items were added.
        assertEquals(Arrays.asList("toast", "kos pizze"), rows(s.find(R.id.list2), R.id.name));
    }

    @Test
    public void tablesAskedForChosenAndAdded() {
        // With these flags the add-table button is shown and an item cannot be added until a table
        // is chosen.
        sql("update setup set ltag_mode = 1, enter_tags_directly = 1");
        PosScreen s = open(false);
        View shop = s.tab(0);
        ListView list = shop.findViewById(R.id.list1);
        Spinner tables = shop.findViewById(R.id.tagspinner);
        assertEquals(View.VISIBLE, shop.findViewById(R.id.btnAddTable).getVisibility());

        // no table yet: the item is not added, the add-table dialog asks for one
        tap(list, indexOf(list, R.id.project, "toast"));
        assertEquals(app().getString(R.string.enter_table), ShadowToast.getTextOfLatestToast());
        assertEquals(0, app().state.getId_bill());
        // The add-table dialog is already open after the refused tap, so addTable answers it
        // directly.
        addTable("7");
        tap(list, indexOf(list, R.id.project, "toast"));
        long bill7 = app().state.getId_bill();
        assertTrue(bill7 > 0);

        shop.findViewById(R.id.btnAddTable).performClick();
        idle();
        // Adding table 8 clears the current bill (id 0), so the next item opens a new bill whose
        // id_tag is table 8's tag.
        addTable("8");
        assertEquals(0, app().state.getId_bill());
        tap(list, indexOf(list, R.id.project, "kos pizze"));
        long bill8 = app().state.getId_bill();
        assertNotEquals(bill7, bill8);
        assertEquals(Arrays.asList(app().state.getId_lTag() + ""), column("select id_tag from bill where _id = ?", "" + bill8));

        // choosing table 7 switches to its open bill
        int pos7 = -1;
        // Spinner labels start with the table number and a space, the same prefix addTable checks.
        for (int i = 0; i < tables.getCount(); i++) if (tables.getItemAtPosition(i).toString().startsWith("7 ")) pos7 = i;
        // Selecting table 7 switches the current bill back to bill7, and the cart tab then shows
        // only that bill's toast line.
        tables.setSelection(pos7);
        idle();
        assertEquals(bill7, app().state.getId_bill());
        assertEquals("Račun zamenjan.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("toast"), rows(s.tab(1).findViewById(R.id.list1), R.id.name));
    }

    /**
     * Expects the latest dialog to be the add-table AlertDialog whose custom view is the number
     * field. After OK, the current table tag's name must start with the number and a space.
     */
    private static void addTable(String number) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Dodaj novo mizo", shadowOf(d).getTitle().toString());
        EditText input = (EditText) shadowOf(d).getView();
        input.setText(number);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(TableUtils.getTagName(app(), app().state.getId_lTag()).startsWith(number + " "));
    }

    @Test
    public void cartShowsEditsAndDeletesLines() {
        PosScreen s = open(false);
        ListView shop = s.tab(0).findViewById(R.id.list1);
        tap(shop, indexOf(shop, R.id.project, "toast"));
        tap(shop, indexOf(shop, R.id.project, "kos pizze"));
        tap(shop, indexOf(shop, R.id.project, "naravni sok"));

        View cartTab = s.tab(1);
        ListView cart = cartTab.findViewById(R.id.list1);
        TextView total = cartTab.findViewById(R.id.textView1);
        assertEquals(Arrays.asList("toast", "kos pizze", "naravni sok"), rows(cart, R.id.name));
        // The expected total 8.00 is the sum of the three item prices: 3.00 + 3.20 + 1.80.
        assertEquals("Za plačilo: " + ApplicationMy.numberFormat.format(3.00 + 3.20 + 1.80), total.getText().toString());

        // edit: the line is replaced with the new quantity
        tap(cart, 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Uredi: toast", ((TextView) edit.findViewById(R.id.textView1)).getText().toString());
        edit.findViewById(R.id.btnIncQty).performClick();
        edit.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals(Arrays.asList("toast:2.0"), column("select name || ':' || qty from bill_b where name = 'toast'"));
        assertEquals("Za plačilo: " + ApplicationMy.numberFormat.format(6.00 + 3.20 + 1.80), total.getText().toString());

        // delete by long press, after confirming
        longPress(cart, indexOf(cart, R.id.name, "kos pizze"));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // delete with the row's action button
        int sok = indexOf(cart, R.id.name, "naravni sok");
        // The row's action button is reached through the adapter's getView. No confirmation is
        // answered for it, unlike the long-press delete above.
        cart.getAdapter().getView(sok, null, cart).findViewById(R.id.btnLongAction).performClick();
        idle();
        assertEquals(Arrays.asList("toast"), rows(cart, R.id.name));
        assertEquals(Arrays.asList("toast"), column("select name from bill_b"));
        // Only toast at quantity 2 is left, so the total is 2 × 3.00.
        assertEquals("Za plačilo: " + ApplicationMy.numberFormat.format(6.00), total.getText().toString());
    }

    @Test
    public void barcodeEntryOnTheCartTab() {
        // barcode_qty = 1 marks toast as an item whose barcode also carries a quantity.
        sql("update item set barcode = '2000001', barcode_qty = 1 where name = 'toast'");
        sql("update item set barcode = '3830000000017' where name = 'naravni sok'");
        PosScreen s = open(false);
        View cartTab = s.tab(1);
        // The barcode row stays hidden until the cart tab is long pressed.
        assertEquals(View.GONE, cartTab.findViewById(R.id.llBarcode).getVisibility());
        s.longPressTab(1);
        assertEquals(View.VISIBLE, cartTab.findViewById(R.id.llBarcode).getVisibility());
        EditText code = cartTab.findViewById(R.id.etBarcode);

        scan(code, "2000001012345"); // weighed: 7-digit item code, then the quantity 01.234
        scan(code, "3830000000017"); // plain code of an item
        // The weighed code adds quantity 1.234, while the plain code adds quantity 1.
        assertEquals(Arrays.asList("toast:1.234", "naravni sok:1.0"), column("select name || ':' || qty from bill_b order by _id"));
        assertEquals(Arrays.asList("toast", "naravni sok"), rows(cartTab.findViewById(R.id.list1), R.id.name));

        scan(code, "4000000000000");
        assertEquals("Artikel s to črtno kodo ne obstaja.", ShadowToast.getTextOfLatestToast());

        // The current tag is cleared so that scanning a customer code makes a new tag, checked by
        // its name, tag_type 11 and customer_ident.
        app().state.setId_lTag(0);
        scan(code, "customer:C-77");
        assertEquals(Arrays.asList("CUST:C-77|11|C-77"), column("select name || '|' || tag_type || '|' || customer_ident from tag where _id = ?", "" + app().state.getId_lTag()));
    }

    /**
     * Sets the text, then sends an ENTER key-down as a scanner would. idle() lets the entry be
     * handled before the caller asserts.
     */
    private static void scan(EditText field, String code) {
        field.setText(code);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    @Test
    public void paymentsPartialAmountThenTheRestWithAnotherMethod() {
        PosScreen s = open(false);
        ListView shop = s.tab(0).findViewById(R.id.list1);
        tap(shop, indexOf(shop, R.id.project, "toast"));
        tap(shop, indexOf(shop, R.id.project, "kos pizze"));

        View payTab = s.tab(2);
        ListView methods = payTab.findViewById(android.R.id.list);
        TextView toPay = payTab.findViewById(R.id.txtToPay);
        View finalize = payTab.findViewById(R.id.btFinalize);
        // The bill total is 3.00 + 3.20 = 6.20, and nothing is paid yet, so both texts show 6.20.
        assertEquals("Znesek računa: " + money(6.20), ((TextView) payTab.findViewById(R.id.txtToPayStill)).getText().toString());
        assertEquals("Še za plačilo: " + money(6.20), toPay.getText().toString());

        // A long press on a payment method asks for an amount; 5 paid leaves 6.20 − 5 = 1.20 still
        // to pay.
        longPress(methods, indexOf(methods, R.id.project, "Gotovina"));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText("5");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Še za plačilo: " + money(1.20), toPay.getText().toString());
        // Finalize stays disabled while an amount is still owed.
        assertFalse(finalize.isEnabled());

        // A plain tap pays the whole remainder of 1.20 with that method, so there is no change
        // ("/") and finalize becomes enabled.
        tap(methods, indexOf(methods, R.id.project, "Kartica"));
        assertEquals("Plačano v celoti.", ShadowToast.getTextOfLatestToast());
        assertEquals("Vračilo: /", toPay.getText().toString());
        assertTrue(finalize.isEnabled());
        // Each method's row shows the amount paid with it, and the bill_p rows keep the payment
        // order.
        assertEquals(money(5), rows(methods, R.id.timet).get(indexOf(methods, R.id.project, "Gotovina")));
        assertEquals(money(1.20), rows(methods, R.id.timet).get(indexOf(methods, R.id.project, "Kartica")));
        assertEquals(Arrays.asList("Gotovina:5.0", "Kartica:1.2"), column("select m.name || ':' || p.amount from bill_p p join payment_method m on m._id = p.id_payment_method order by p._id"));
    }

    /**
     * Formats with the app's own number format, so amount texts compare exactly with the screen.
     */
    private static String money(double v) {
        return ApplicationMy.numberFormat.format(v);
    }
}
