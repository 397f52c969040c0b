/*
 * Opens the settings screen through the front screen's menu in each test and checks its four tabs.
 * The tests cover the company data form with its validation, the premises and salespeople lists
 * with add, edit and delete, and the program tab's automation URLs reaching the POS order-check
 * service. They also check the language choice. Each helper performs one action, such as a tab
 * select, a row click or a dialog button, and then idles the main looper so that posted work has
 * run before the next assertion. The starting values asserted here are the data each test's app
 * starts with: tax id SI10217177, firm "Podjetje d.o.o.", one premises and one salesperson.
 */
package com.alnedor.cebelcamobi;

import static com.alnedor.cebelcamobi.AppTestSupport.app;
import static com.alnedor.cebelcamobi.AppTestSupport.menuItem;
import static com.alnedor.cebelcamobi.AppTestSupport.startFront;
import static com.alnedor.cebelcamobi.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnedor.cebelcamobi.activities.ActivityFirm;
import com.alnedor.cebelcamobi.activities.ActivityFront;
import com.alnedor.cebelcamobi.activities.ActivityPOS1;
import com.alnedor.cebelcamobi.activities.FragmentFirmData;
import com.alnedor.cebelcamobi.activities.FragmentFirmLocation;
import com.alnedor.cebelcamobi.activities.FragmentFirmOperators;
import com.alnedor.cebelcamobi.activities.FragmentFirmSettings;
import com.alnedor.cebelcamobi.datasources.DataSourceLocation;
import com.alnedor.cebelcamobi.datasources.DataSourceOperator;
import com.alnedor.cebelcamobi.records.RecordLocation;
import com.alnedor.cebelcamobi.records.RecordOperator;
import com.alnedor.cebelcamobi.services.CheckForProposalService;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen (front screen menu "Nastavitve programa") and its four tabs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Robolectric's paused main looper leaves posted messages queued, such as spinner callbacks,
     * fragment transactions and dialog results. Running them here makes their effects visible to
     * the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }


    /**
     * Sets the text directly rather than through key events; the form reads the current text only
     * when its save or add button is tapped.
     */
    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Opens the settings from the front screen's menu, as the user does. */
    private static ActivityFirm openSettings(ActivityFront front) {
        // menuItem finds the item by its shown title. The front screen answers by starting an
        // activity, which Robolectric records instead of launching.
        front.onOptionsItemSelected(menuItem(front, "Nastavitve programa"));
        Intent intent = shadowOf(front).getNextStartedActivity();
        // The settings screen is built from the intent the front screen actually sent, so any
        // extras arrive as they would in the app.
        return Robolectric.buildActivity(ActivityFirm.class, intent).setup().get();
    }

    /** Taps the tab and returns the view of the fragment it shows. */
    private static <T extends Fragment> T tab(ActivityFirm settings, int position, Class<T> cls) {
        ((TabLayout) settings.findViewById(R.id.tabLayout)).getTabAt(position).select();
        // The tab switch shows its fragment only once the queued work runs; without this idle, the
        // loop could find the previous tab's fragment or none.
        idle();
        // The first attached fragment of the wanted class is returned, so the match is by class
        // and not by position.
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        // Fails the test when selecting the tab attached no fragment of the expected class.
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /**
     * performItemClick with a null view still calls the list's item click listener with that row's
     * adapter id, as a tap does. The idle lets whatever the listener posts take effect.
     */
    private static void clickRow(ListView list, int position) {
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        idle();
    }

    private static void deleteRow(ListView list, int position) {
        // The long-click listener is called directly with that row's id. The latest alert dialog
        // is then taken as the confirmation it opened, and its positive button is tapped to
        // confirm.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void ownCompanyDataIsValidatedSavedAndShownOnTheFront() {
        ActivityController<ActivityFront> frontController = startFront();
        View form = tab(openSettings(frontController.get()), 0, FragmentFirmData.class).getView();
        // The company form opens already filled from the saved firm data.
        assertEquals("SI10217177", ((TextView) form.findViewById(R.id.editTaxId)).getText().toString());
        assertTrue(((CheckBox) form.findViewById(R.id.checkTaxReg)).isChecked());

        type(form, R.id.editName, "Moja trgovina d.o.o.");
        type(form, R.id.editTaxId, "SI1234");
        // "SI1234" has four digits after SI, against eight in the accepted "SI87654321". Saving is
        // therefore refused with an error on the tax id field.
        tap(form.findViewById(R.id.buttonSave));
        assertNotNull(((TextView) form.findViewById(R.id.editTaxId)).getError());
        // The firm name the app uses stays at its old value, showing that the refused save stored
        // nothing, not even the valid name field.
        assertEquals("Podjetje d.o.o.", app().state.getFirm());

        type(form, R.id.editTaxId, "SI87654321");
        ((CheckBox) form.findViewById(R.id.checkTaxReg)).setChecked(false);
        tap(form.findViewById(R.id.buttonSave));
        // With a valid tax id the same form saves all three fields and reports it with this toast.
        assertEquals("Nastavitve shranjene", ShadowToast.getTextOfLatestToast());

        // Read back by a new settings screen, and shown on the front screen when the user returns to it.
        View again = tab(openSettings(frontController.get()), 0, FragmentFirmData.class).getView();
        // A second settings screen shows the typed values, so they were stored and not only kept
        // in the first form's views.
        assertEquals("Moja trgovina d.o.o.", ((TextView) again.findViewById(R.id.editName)).getText().toString());
        assertEquals("SI87654321", ((TextView) again.findViewById(R.id.editTaxId)).getText().toString());
        assertFalse(((CheckBox) again.findViewById(R.id.checkTaxReg)).isChecked());
        // The front screen's firm text is expected to change only after it passes through pause
        // and resume.
        frontController.pause().resume();
        assertEquals("Moja trgovina d.o.o.", ((TextView) frontController.get().findViewById(R.id.textFirm)).getText().toString());
    }

    @Test
    public void premisesAreAddedEditedAndDeleted() {
        // Position 1 is the premises tab; its list starts with the one premises the app starts
        // with.
        FragmentFirmLocation premises = tab(openSettings(startFront().get()), 1, FragmentFirmLocation.class);
        View form = premises.getView();
        ListView list = premises.getListView();
        assertEquals(1, list.getCount());

        // Tapping Add while the form is closed opens the form instead of saving. With type
        // position 0 selected, the address fields stay hidden.
        tap(form.findViewById(R.id.buttonAdd));
        assertEquals(View.VISIBLE, form.findViewById(R.id.formTop).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.fieldStreet).getVisibility());
        ((Spinner) form.findViewById(R.id.spinnerType)).setSelection(1);
        idle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.fieldStreet).getVisibility());

        // Type B needs its address: refused while it is missing, and a name with a space is refused too.
        type(form, R.id.fieldName, "P 2");
        type(form, R.id.fieldRegName, "K2");
        // With the form open, Add validates it. The name with a space and the missing street both
        // get errors in the same pass, and no row is added.
        tap(form.findViewById(R.id.buttonAdd));
        assertEquals(1, list.getCount());
        assertNotNull(((TextView) form.findViewById(R.id.fieldName)).getError());
        assertNotNull(((TextView) form.findViewById(R.id.fieldStreet)).getError());

        type(form, R.id.fieldName, "P2");
        type(form, R.id.fieldCadastral, "123");
        type(form, R.id.fieldBuilding, "45");
        type(form, R.id.fieldBuildingSection, "6");
        type(form, R.id.fieldStreet, "Glavna cesta");
        type(form, R.id.fieldHouseNum, "1a");
        type(form, R.id.fieldCommunity, "Sevnica");
        type(form, R.id.fieldCity, "Sevnica");
        type(form, R.id.fieldPostal, "8290");
        // With every address field filled and a name without a space, the premises is stored, the
        // list grows to two and the form closes.
        tap(form.findViewById(R.id.buttonAdd));
        assertEquals(2, list.getCount());
        assertEquals(View.GONE, form.findViewById(R.id.formTop).getVisibility());

        // Edit: the row opens in the form; closing it at FURS is kept with the other flags.
        clickRow(list, 0);
        // The new premises lists at position 0, above the one the app started with, so clicking
        // row 0 loads P2 and its type back into the form.
        assertEquals("P2", ((TextView) form.findViewById(R.id.fieldName)).getText().toString());
        assertEquals(1, ((Spinner) form.findViewById(R.id.spinnerType)).getSelectedItemPosition());
        ((CheckBox) form.findViewById(R.id.checkClosedOnFURS)).setChecked(true);
        // Add here stores the edit of the opened row. The record read back below confirms its
        // type, street and new flag.
        tap(form.findViewById(R.id.buttonAdd));
        // Reading through the data source checks what reached the database, not what the form
        // shows. It is opened before the lookup and closed after it.
        DataSourceLocation dsl = new DataSourceLocation(app());
        dsl.open();
        RecordLocation p2 = dsl.getRecordByName("P2");
        dsl.close();
        assertEquals("B", p2.getType());
        assertEquals("Glavna cesta", p2.getStreet());
        assertTrue(p2.isClosed_on_furs());
        // Only the closed flag was changed; both registration flags stay false because nothing was
        // registered.
        assertFalse(p2.isRegistered());
        assertFalse(p2.isRegistered_test());

        // Deleting the premises in use leaves none chosen, as no other one is registered and open.
        deleteRow(list, 1);
        assertEquals(1, list.getCount());
        assertEquals(0, app().state.getId_location());
    }

    @Test
    public void salespeopleAreAddedEditedAndDeleted() {
        // Position 2 is the salespeople tab; its list starts with one row.
        FragmentFirmOperators salespeople = tab(openSettings(startFront().get()), 2, FragmentFirmOperators.class);
        View form = salespeople.getView();
        ListView list = salespeople.getListView();
        assertEquals(1, list.getCount());

        tap(form.findViewById(R.id.buttonAdd));
        type(form, R.id.fieldName, "ANA");
        // A seven-digit tax number is refused with an error and nothing is added; the eight-digit
        // number below is accepted.
        type(form, R.id.fieldTaxNum, "1234567");
        tap(form.findViewById(R.id.buttonAdd));
        assertEquals(1, list.getCount());
        assertNotNull(((TextView) form.findViewById(R.id.fieldTaxNum)).getError());

        type(form, R.id.fieldTaxNum, "87654321");
        tap(form.findViewById(R.id.buttonAdd));
        assertEquals(2, list.getCount());

        // The new salesperson lists first, so row 0 opens it in the form with its tax number.
        clickRow(list, 0);
        assertEquals("87654321", ((TextView) form.findViewById(R.id.fieldTaxNum)).getText().toString());
        type(form, R.id.fieldName, "ANA NOVAK");
        // Saving under a new name keeps the tax number, which the lookup by the new name confirms.
        tap(form.findViewById(R.id.buttonAdd));
        DataSourceOperator dso = new DataSourceOperator(app());
        dso.open();
        RecordOperator ana = dso.getRecordByName("ANA NOVAK");
        dso.close();
        assertEquals("87654321", ana.getTax_id());

        // Row 0 is the salesperson just edited; deleting it leaves the starting one.
        deleteRow(list, 0);
        assertEquals(1, list.getCount());
    }

    @Test
    public void programTabOpensAndItsAutomationUrlsAreUsedByThePos() {
        ActivityController<ActivityFront> frontController = startFront();
        ActivityFirm settings = openSettings(frontController.get());
        // Position 3 is the program tab. The version text combines the version name with the code
        // in brackets.
        View program = tab(settings, 3, FragmentFirmSettings.class).getView();
        assertEquals("Verzija: 1.80 (180)", ((TextView) program.findViewById(R.id.tvVersion)).getText().toString());
        // Test mode starts checked, and with it the certificate loading and automation setup
        // sections are shown.
        assertTrue(((CheckBox) program.findViewById(R.id.checkBoxTestMode)).isChecked());
        assertEquals(View.VISIBLE, program.findViewById(R.id.layoutLoadCert).getVisibility());
        assertEquals(View.VISIBLE, program.findViewById(R.id.layoutAutomationSetup).getVisibility());

        // The setup button opens a dialog with URL and token fields; its positive button stores
        // them, and the tab switches to the set-up layout.
        tap(program.findViewById(R.id.buttonSetupAutomation));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog.getWindow().getDecorView(), R.id.editTextOderUrl, "http://localhost:8080/orders");
        type(dialog.getWindow().getDecorView(), R.id.editTextOderToken, "tok-1");
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(View.VISIBLE, program.findViewById(R.id.layoutAutomationIsSetup).getVisibility());
        // Reading the shared preferences directly shows the URL was persisted and not only kept in
        // the dialog.
        assertEquals("http://localhost:8080/orders", app().getSharedPreferences("AppPref", 0).getString("automation_orderurl", null));

        // The POS screen (single-screen, also chosen here) takes the URL and token for its order checking.
        tap(program.findViewById(R.id.checkBoxPOS1SingleScreen));
        frontController.pause().resume();
        tap(frontController.get().findViewById(R.id.buttonEnterPOS));
        ActivityPOS1 pos = Robolectric.buildActivity(ActivityPOS1.class, shadowOf(frontController.get()).getNextStartedActivity()).setup().get();
        // Toggling order checking from the POS menu starts CheckForProposalService; its extras
        // must carry the URL and token saved in the dialog above.
        pos.onOptionsItemSelected(menuItem(pos, pos.getString(R.string.menu_toggle_order_checking)));
        Intent service = shadowOf(pos).getNextStartedService();
        assertEquals(CheckForProposalService.class.getName(), service.getComponent().getClassName());
        assertEquals("http://localhost:8080/orders", service.getStringExtra("automationOrderUrl"));
        assertEquals("tok-1", service.getStringExtra("automationOrderTok"));
    }

    /** The Program tab's language choice is kept and applied to the screens opened after it, with their texts. */
    @Test
    public void programTabLanguageIsKeptAndApplied() {
        // The returned front screen runs with an English locale, and its button texts and the
        // settings tab titles follow.
        ActivityFront next = chooseLanguage(startFront().get(), "en");
        assertEquals("en", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Administration", ((TextView) next.findViewById(R.id.btAdministration)).getText().toString());
        assertEquals("Company", ((TabLayout) openSettings(next).findViewById(R.id.tabLayout)).getTabAt(0).getText().toString());

        // Switching back to Slovenian from the English screen shows that the choice applies in
        // both directions.
        next = chooseLanguage(next, "sl");
        assertEquals("Upravljanje", ((TextView) next.findViewById(R.id.btAdministration)).getText().toString());
        assertEquals("Podjetje", ((TabLayout) openSettings(next).findViewById(R.id.tabLayout)).getTabAt(0).getText().toString());
    }

    /** Settings > Program > language: the choice made; gives the front screen opened after it. */
    private static ActivityFront chooseLanguage(ActivityFront front, String language) {
        // The language dialog lists getAvailableLanguages() in order, so a code's position in that
        // array is the item to click; a code not in it gives -1.
        View program = tab(openSettings(front), 3, FragmentFirmSettings.class).getView();
        tap(program.findViewById(R.id.buttonLanguageSelect));
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        choice.clickOnItem(java.util.Arrays.asList(com.alnedor.cebelcamobi.helpers.LocaleHelper.getAvailableLanguages()).indexOf(language));
        idle();
        // A new front screen is built so that its texts come from resources set up after the
        // choice was stored.
        return Robolectric.buildActivity(ActivityFront.class).setup().get();
    }
}
