/*
 * Checks which Administration tabs are visible and what the Options tab ("Možnosti") stores.
 * shownTabs lists only visible tab titles, so hidden tabs drop out of the compared lists. Options
 * are set with check and applied only by the Save button, after which the tests look at the tab
 * bar, the stored setup record and the static setup fields. One test puts an admin code into the
 * "AppPref" preferences and unlocks the full tab set by typing it on the front screen. Another
 * prints a test page once a shadow printer is connected.
 */
package com.alnedor.cebelcamobi.admin;

import static com.alnedor.cebelcamobi.AppTestSupport.app;
import static com.alnedor.cebelcamobi.admin.AdminTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.activities.ActivityFront;
import com.alnedor.cebelcamobi.activities.ActivityPOS2;
import com.alnedor.cebelcamobi.activities.ActivityPOS2Setup;
import com.alnedor.cebelcamobi.records.RecordSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Administration's tabs and its Options tab. */
@RunWith(RobolectricTestRunner.class)
public class AdminTabsTest {

    /**
     * Walks the indicators in tab order and keeps the title of each visible one, so the list is
     * what the user sees.
     */
    static List<String> shownTabs(ActivityPOS2 admin) {
        TabWidget tw = tabHost(admin).getTabWidget();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < tw.getTabCount(); i++) {
            View tab = tw.getChildTabViewAt(i);
            if (tab.getVisibility() == View.VISIBLE) shown.add(((TextView) tab.findViewById(android.R.id.title)).getText().toString());
        }
        return shown;
    }

    /**
     * Only changes the box; nothing is stored until buttonSave is clicked.
     */
    static void check(ActivityPOS2Setup options, int id, boolean on) {
        ((CheckBox) options.findViewById(id)).setChecked(on);
    }

    /**
     * Without an admin code, six tabs show. Turning on the table mode (checkLTagMode) adds "Mize",
     * and turning on templates mode adds "Besedila" in place of it. A freshly opened
     * Administration shows the same set, so the choice is stored, not only applied to the open
     * screen.
     */
    @Test
    public void withoutAdminCodeAllTabsAndTheOptionsSwitchTablesAndTexts() {
        ActivityPOS2 admin = openAdmin();
        // Rates hidden; Tables and Texts hidden while their setup modes are off.
        assertEquals(Arrays.asList("Poročila", "Računi", "Artikli", "Stranke", "Nač. plačila", "Možnosti"), shownTabs(admin));

        ActivityPOS2Setup options = tab(admin, "Možnosti");
        check(options, R.id.checkLTagMode, true);
        // Saving changes the open Administration's tab bar at once, without reopening it.
        options.findViewById(R.id.buttonSave).performClick();
        assertEquals(Arrays.asList("Poročila", "Računi", "Artikli", "Stranke", "Nač. plačila", "Mize", "Možnosti"), shownTabs(admin));
        check(options, R.id.checkLTagMode, false);
        check(options, R.id.checkTemplatesMode, true);
        options.findViewById(R.id.buttonSave).performClick();
        assertEquals(Arrays.asList("Poročila", "Računi", "Artikli", "Stranke", "Nač. plačila", "Besedila", "Možnosti"), shownTabs(admin));
        // The next opening shows the same.
        assertEquals(Arrays.asList("Poročila", "Računi", "Artikli", "Stranke", "Nač. plačila", "Besedila", "Možnosti"), shownTabs(openAdmin()));
    }

    /**
     * With admin code "4321" at level 1 stored, only three user tabs show and the import/export
     * menu is absent. After the code is typed in the front screen's menu, a new Administration
     * shows all six default tabs and the menu entry.
     */
    @Test
    public void anAdminCodeLeavesTheUserTabsUntilAdminModeIsOn() {
        // The admin code as the server's answer stores it.
        app().getSharedPreferences("AppPref", Context.MODE_PRIVATE).edit().putString("admin_code", "4321").putInt("admin_level", 1).commit();
        ActivityFront front = front();
        assertEquals(View.VISIBLE, front.findViewById(R.id.btAdministration).getVisibility());
        ActivityPOS2 admin = openAdmin(front);
        assertEquals(Arrays.asList("Računi", "Artikli", "Stranke"), shownTabs(admin));
        assertTrue(!hasMenu(admin, "Uvoz/Izvoz podatkov"));

        // Admin mode switched on from the front screen's menu with the code.
        selectMenu(front, "Omogoči upravljanje");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("4321");
        // The positive button checks the typed code; the admin screen is reopened from the same
        // front screen afterwards.
        pressLatest(AlertDialog.BUTTON_POSITIVE);
        admin = openAdmin(front);
        assertEquals(Arrays.asList("Poročila", "Računi", "Artikli", "Stranke", "Nač. plačila", "Možnosti"), shownTabs(admin));
        assertTrue(hasMenu(admin, "Uvoz/Izvoz podatkov"));
    }

    /**
     * Saving stores the checked modes and the printer choice in the setup record and in
     * ApplicationMy's static fields, and a reopened tab shows them again. The test page is refused
     * with a toast until a printer is connected.
     */
    @Test
    public void optionsSetWhatThePosUsesAndPrintATestPage() throws Exception {
        ActivityPOS2Setup options = tab(openAdmin(), "Možnosti");
        check(options, R.id.checkItemDisplayMode, true);
        check(options, R.id.checkLTagMode, true);
        check(options, R.id.checkScaleMode, true);
        ((Spinner) options.findViewById(R.id.spinnerPrinters)).setSelection(3); // STAR
        options.findViewById(R.id.buttonSave).performClick();
        assertEquals("Nastavitve shranjene", ShadowToast.getTextOfLatestToast());

        RecordSetup setup = app().getLastSetup();
        assertEquals(1, setup.getItem_display_mode());
        assertEquals(1, setup.getLtag_mode());
        assertEquals(1, setup.getScale_mode());
        assertEquals(4, setup.getPrinter_mode());
        // The static copies change as well, so screens reading ApplicationMy's fields see the new
        // modes without reloading the record.
        assertEquals(1, ApplicationMy.SETUP_ItemDisplayMode);
        assertEquals(1, ApplicationMy.SETUP_LTagMode);

        // Opened again, the tab shows what was saved.
        options = tab(openAdmin(), "Možnosti");
        assertTrue(((CheckBox) options.findViewById(R.id.checkScaleMode)).isChecked());
        assertEquals(3, ((Spinner) options.findViewById(R.id.spinnerPrinters)).getSelectedItemPosition());

        // The test page: refused without a printer, printed for the chosen model once one is connected.
        options.findViewById(R.id.buttonTestPage).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tiskalnik ni povezan"));
        ByteArrayOutputStream printer = connectPrinter();
        options.findViewById(R.id.buttonTestPage).performClick();
        // Waits until the page's model line has arrived, then checks the heading.
        String printed = printedText(printer, "Tiskalnik: STAR");
        assertTrue(printed, printed.contains("*Preizkus tiskalnika*"));
        // The accented letters only match if the bytes written decode correctly as cp1250, the
        // code page printedText reads with.
        assertTrue(printed, printed.contains("šumniki: čšž ČŠŽ"));
    }
}
