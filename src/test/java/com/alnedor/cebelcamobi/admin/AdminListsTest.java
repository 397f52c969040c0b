/*
 * Exercises the administration list tabs under Robolectric by typing into each tab's form and
 * checking the toasts, list counts and field errors that follow. The item test also checks that
 * prices are typed gross but stored net, and follows a new item into the register's first tab and
 * back out again once it is deleted. The other tabs share one add, edit and delete routine. That
 * routine relies only on the toast prefixes and on the list growing by one and then shrinking
 * back. Separate checks cover form validation for tax numbers and text names.
 */
package com.alnedor.cebelcamobi.admin;

import static com.alnedor.cebelcamobi.AppTestSupport.app;
import static com.alnedor.cebelcamobi.admin.AdminTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.alnedor.cebelcamobi.AppTestSupport;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.activities.ActivityFront;
import com.alnedor.cebelcamobi.activities.ActivityPOS1;
import com.alnedor.cebelcamobi.activities.ActivityPOS2;
import com.alnedor.cebelcamobi.activities.ActivityPOS2Item;
import com.alnedor.cebelcamobi.records.RecordItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The list tabs: items; customers, payment methods, tables, texts, taxi rates. */
@RunWith(RobolectricTestRunner.class)
public class AdminListsTest {

    @Test
    public void itemsAddEditDeleteAndTheRegisterSellsThem() {
        ActivityPOS2Item items = tab(openAdmin(), "Artikli");
        ListView list = items.getListView();
        // Counting from whatever the list holds before the test keeps the assertions independent
        // of how many items are seeded.
        int before = list.getAdapter().getCount();

        // Add: the price is entered gross and stored net.
        items.findViewById(R.id.buttonAdd).performClick();
        // The tax and price fields accept decimal commas.
        type(items, R.id.fieldName, "kava", R.id.fieldTax, "9,5", R.id.fieldPrice, "1,50", R.id.fieldTag, "pijača");
        items.findViewById(R.id.buttonAdd).performClick();
        assertEquals("Dodan: kava", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, list.getAdapter().getCount());
        RecordItem kava = item("kava");
        assertEquals(9.5, kava.getTax(), 0);
        // The price is stored net: 1.50 / 1.095 ≈ 1.36986.
        assertEquals(1.5 / 1.095, kava.getPrice(), 1e-4);
        // The list shows the gross price again, with a non-breaking space before the euro sign,
        // which is replaced here so the text can be compared.
        assertEquals("1,50 €", rows(list, R.id.price).get(row(list, R.id.name, "kava")).replace('\u00a0', ' '));

        // Edit: the form shows the gross price; a non-numeric tax is taken as 0, as coded.
        tap(list, row(list, R.id.name, "kava"));
        // Only the first three characters are compared, since the gross price recomputed from the
        // stored net may carry extra digits.
        assertEquals("1.5", ((EditText) items.findViewById(R.id.fieldPrice)).getText().toString().substring(0, 3));
        type(items, R.id.fieldName, "kava z mlekom", R.id.fieldTax, "x", R.id.fieldPrice, "2");
        items.findViewById(R.id.buttonAdd).performClick();
        assertEquals("Spremenjen: kava z mlekom", ShadowToast.getTextOfLatestToast());
        RecordItem edited = item("kava z mlekom");
        assertEquals(kava.get_id(), edited.get_id());
        assertEquals(0, edited.getTax(), 0);
        // With tax 0, the gross 2 is also the stored net price.
        assertEquals(2, edited.getPrice(), 1e-9);

        // The register lists it.
        assertTrue(registerItems().contains("kava z mlekom"));

        // Delete after the confirmation.
        longPress(list, row(list, R.id.name, "kava z mlekom"));
        pressLatest(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Izbrisano: kava z mlekom", ShadowToast.getTextOfLatestToast());
        // Deleting brings the count back to where it started, and the register no longer lists the
        // item.
        assertEquals(before, list.getAdapter().getCount());
        assertFalse(registerItems().contains("kava z mlekom"));
    }

    /** Front screen → Davčna blagajna: the items its first tab lists. */
    static java.util.List<String> registerItems() {
        // Registered premises let the front screen open the register.
        AppTestSupport.seedPremisesRegisteredForTest();
        ActivityFront front = front();
        front.findViewById(R.id.buttonEnterPOS).performClick();
        // The front screen only starts an intent, so the register activity is built from that
        // intent by hand.
        Intent intent = shadowOf(front).getNextStartedActivity();
        ActivityPOS1 pos = Robolectric.buildActivity(ActivityPOS1.class, intent).setup().get();
        idle();
        TabHost tabs = pos.findViewById(R.id.tabhost1);
        // Returns the text of each row's project field in the register's first tab.
        return rows(tabs.getCurrentView().findViewById(R.id.list1), R.id.project);
    }

    /** Add through the form, edit by tapping the row, delete by a long press: the flat list's three jobs. */
    static void addEditDelete(Activity screen, int listText, String shown, String shownEdited, Object[] addFields, Object[] editFields) {
        // The screen must be a ListActivity, or the cast fails.
        ListView list = ((android.app.ListActivity) screen).getListView();
        int before = list.getAdapter().getCount();
        screen.findViewById(R.id.buttonAdd).performClick();
        type(screen, addFields);
        screen.findViewById(R.id.buttonAdd).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Dodan: "));
        assertEquals(before + 1, list.getAdapter().getCount());

        // The row is found by its shown text, so the shown argument must match what the list
        // displays after adding.
        tap(list, row(list, listText, shown));
        type(screen, editFields);
        screen.findViewById(R.id.buttonAdd).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Spremenjen: "));
        // Editing changes the record in place: the count stays one above the start.
        assertEquals(before + 1, list.getAdapter().getCount());

        // The delete target is looked up by its edited text.
        longPress(list, row(list, listText, shownEdited));
        pressLatest(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Izbrisan: "));
        assertEquals(before, list.getAdapter().getCount());
    }

    @Test
    public void customersPaymentMethodsTablesTextsAndRatesAddEditDelete() {
        ActivityPOS2 admin = openAdmin();

        Activity customers = tab(admin, "Stranke");
        addEditDelete(customers, R.id.project, "Kmetija Novak", "Kmetija Novak s.p.",
                new Object[]{R.id.fieldName, "Kmetija Novak", R.id.fieldTaxNum, "SI87654321", R.id.fieldCity, "Kranj"},
                new Object[]{R.id.fieldName, "Kmetija Novak s.p."});
        // A tax number with a space is refused with the form's message.
        int customersBefore = ((android.app.ListActivity) customers).getListView().getAdapter().getCount();
        customers.findViewById(R.id.buttonAdd).performClick();
        // The space inside the tax number fails validation.
        type(customers, R.id.fieldName, "Napačna", R.id.fieldTaxNum, "SI 8765");
        customers.findViewById(R.id.buttonAdd).performClick();
        assertEquals("Neveljavni vnešeni podatki. Preverite polja!", ShadowToast.getTextOfLatestToast());
        // The form shows the reason on the field itself as well as in the toast.
        assertEquals("Odstranite presledke, nove vrstice", ((EditText) customers.findViewById(R.id.fieldTaxNum)).getError().toString());
        assertEquals(customersBefore, ((android.app.ListActivity) customers).getListView().getAdapter().getCount());

        addEditDelete(tab(admin, "Nač. Plač."), R.id.project, "Bon", "Darilni bon 2",
                new Object[]{R.id.fieldName, "Bon"}, new Object[]{R.id.fieldName, "Darilni bon 2"});
        addEditDelete(tab(admin, "Mize"), R.id.project, "Miza9", "Miza10",
                new Object[]{R.id.fieldName, "Miza9"}, new Object[]{R.id.fieldName, "Miza10"});

        Activity texts = tab(admin, "Besedila");
        addEditDelete(texts, R.id.project, "Noga", "Noga 2",
                new Object[]{R.id.fieldName, "Noga", R.id.fieldContent, "Hvala!"}, new Object[]{R.id.fieldName, "Noga 2"});
        // A name must be under 21 characters and the content is required.
        texts.findViewById(R.id.buttonAdd).performClick();
        // A name of 22 characters breaks the under-21 rule, and the content is left empty.
        type(texts, R.id.fieldName, "Predolgo ime besedila!", R.id.fieldContent, "");
        texts.findViewById(R.id.buttonAdd).performClick();
        assertEquals("Manj kot 21 znakov", ((EditText) texts.findViewById(R.id.fieldName)).getError().toString());
        assertEquals("Obvezen vnos", ((EditText) texts.findViewById(R.id.fieldContent)).getError().toString());

        // Taxi rates are matched by their number, which is the text the list's project column
        // shows.
        addEditDelete(tab(admin, "Tarife"), R.id.project, "7", "8",
                new Object[]{R.id.etNumber, "7", R.id.etPriceStart, "2", R.id.etPriceDrive, "1.1", R.id.etPriceWait, "15"},
                new Object[]{R.id.etNumber, "8"});
    }
}
