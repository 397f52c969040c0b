/*
 * Activity hosting a point-of-sale shop screen that hands nearly all list and data work to a
 * ManagerPOS1Shop built in onCreate over the list1 ListView. Lifecycle events are forwarded to
 * that manager: callOnCreate once, callOnResume with this activity on every resume, and
 * callOnPause on every pause. After a bill or item is added, the tag spinner is rebuilt through
 * the manager.
 */
package com.alnedor.cebelcamobi.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.ManagerPOS1Shop;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.helpers.Android16Insets;
import com.alnedor.cebelcamobi.records.RecordSetup;

public class ActivityPOS1Shop extends TwoThemeActivity implements ActivityWAfterAddAction {


    ApplicationMy myApp = null;
    RecordSetup setup = null;
    public ManagerPOS1Shop manager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (ApplicationMy) this.getApplication();


        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_pos1_shop);

        View linear = findViewById(R.id.LinearLayout2);
        // Apply system-bar padding here only when Android16Insets says it is not required;
        // consuming the insets stops child views from padding a second time.
        if (linear != null && !Android16Insets.isRequired()) {
            ViewCompat.setOnApplyWindowInsetsListener(linear, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }


        // The manager must exist before onResume, onPause and onBackPressed, which all call it
        // without a null check.
        this.manager = new ManagerPOS1Shop(this, (ListView) findViewById(R.id.list1), true);
        this.manager.callOnCreate();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read from the application on every resume rather than once at creation.
        setup = myApp.getLastSetup();

        this.manager.callOnResume(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        this.manager.callOnPause();

    }


    @Override
    public void onBackPressed() {
        Boolean mayBack = manager.callOnBackPressed();
        // When the manager returns false, the back press is swallowed and the activity stays open.
        if (mayBack) {
            super.onBackPressed();
            finish();
        }
    }

    public void toggleSearchLayout() {
        LinearLayout layoutSearch = (LinearLayout) findViewById(R.id.layout_search);
        // Any state other than VISIBLE, including INVISIBLE, switches to VISIBLE.
        layoutSearch.setVisibility(layoutSearch.getVisibility() == View.VISIBLE
                ? View.GONE : View.VISIBLE);
    }


    @Override
    public void afterAddBillAction() {
        manager.setupLTagSpinner((Spinner) findViewById(R.id.tagspinner));
    }

    @Override
    public void afterAddItemAction() {
        manager.setupLTagSpinner((Spinner) findViewById(R.id.tagspinner));
    }
}
