/*
 * Lets the user edit the point-of-sale settings of the current location and stores them as a
 * RecordSetup through DataSourceSetup. onCreate builds the printer list, sets which options are
 * visible and wires the save button, then calls loadData to fill the form from the last stored
 * record. Saving turns every checkbox into 1 or 0, adds a record, updates the tab bar of the
 * parent ActivityPOS2 and asks the application to reload its setup. The test-page button prints
 * with the printer picked in the spinner, whether or not it has been saved.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.BuildConfig;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.datasources.DataSourceSetup;
import com.alnedor.cebelcamobi.generators.GeneratorPrintTest;
import com.alnedor.cebelcamobi.helpers.LocaleHelper;
import com.alnedor.cebelcamobi.records.RecordSetup;

import java.util.ArrayList;
import java.util.List;

public class ActivityPOS2Setup extends Activity {
    Button b2,b3;
    LinearLayout buttonArea;
    RelativeLayout formArea;
    ApplicationMy myApp;
    private DataSourceSetup dataSource;
    ListView listView1;
    boolean adapterSet = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is passed through LocaleHelper.applyLocale before the activity attaches
        // to it, so anything this activity resolves through its context uses the returned context.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        myApp = ((ApplicationMy)getApplication());
        // The data source is only created here; the save handler and loadData each open it and
        // close it around their own use.
        dataSource = new DataSourceSetup(this);
        setContentView(R.layout.activity_pos2_setup);

        b2 = (Button) findViewById(R.id.buttonSave);
        final Context ctx = this.getApplicationContext();
        Spinner spinner = (Spinner) findViewById(R.id.spinnerPrinters);

        // Must run before loadData, because loadData sets the spinner selection and needs the
        // adapter to be attached already.
        setupPrinterSpinner(spinner);

        // Release builds force these option checkboxes to be visible and the yearly reset option
        // to be hidden. Debug builds leave them as the layout defines them.
        if (!BuildConfig.DEBUG) {
            View v = findViewById (R.id.checkItemDisplayMode);
            v.setVisibility (View.VISIBLE);
            v = findViewById (R.id.checkLTagMode);
            v.setVisibility(View.VISIBLE);
            v = findViewById (R.id.checkBarcodeMode);
            v.setVisibility(View.VISIBLE);
            v = findViewById (R.id.checkBarcodeQtyEntryMode);
            v.setVisibility(View.VISIBLE);
            v = findViewById (R.id.checkScaleMode);
            v.setVisibility(View.VISIBLE);
            v = findViewById (R.id.checkChangePrice);
            v.setVisibility(View.VISIBLE);
            v = findViewById (R.id.checkNetoBrutoPrice);
            v.setVisibility(View.VISIBLE);
            v = findViewById (R.id.checkYearlyDocnumReset);
            v.setVisibility(View.GONE);
        }
        // A long click reveals the hidden yearly document number reset option
        TextView tv = (TextView) findViewById(R.id.tvMoreFunctionalities);
        tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick (View v){
                View vview = findViewById(R.id.checkYearlyDocnumReset);
                vview.setVisibility(View.VISIBLE);
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        b2.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View arg0){
                // Id 0 and an empty string are passed for the first two fields, and the location
                // comes from the application state. Each checkbox becomes 1 or 0. The printer mode
                // is the spinner position plus one, so the first entry is stored as 1 and the
                // fourth as 4.
                RecordSetup rec = new RecordSetup(0, "", myApp.state.getId_location(),
                        ((TextView) findViewById(R.id.editFooter)).getText().toString(),
                        ((CheckBox)findViewById(R.id.checkItemDisplayMode)).isChecked() ? 1 : 0,
                        ((CheckBox)findViewById(R.id.checkLTagMode)).isChecked() ? 1 : 0,
                        ((Spinner)findViewById(R.id.spinnerPrinters)).getSelectedItemPosition() + 1,
                        ((CheckBox)findViewById(R.id.checkBarcodeMode)).isChecked() ? 1 : 0,
                        ((CheckBox)findViewById(R.id.checkTemplatesMode)).isChecked() ? 1: 0,
                        ((CheckBox)findViewById(R.id.checkScaleMode)).isChecked() ? 1 : 0,
                        ((CheckBox)findViewById(R.id.checkChangePrice)).isChecked() ? 1 : 0,
                        ((CheckBox)findViewById(R.id.checkNetoBrutoPrice)).isChecked() ? 1 : 0,
                        ((CheckBox)findViewById(R.id.checkYearlyDocnumReset)).isChecked() ? 1 : 0,
                        ((CheckBox)findViewById(R.id.checkBarcodeQtyEntryMode)).isChecked() ? 1 : 0);
                // These two flags are set after construction rather than through the constructor,
                // but they are saved in the same record.
                rec.setPrint_delivery_receipts_by_groups(((CheckBox)findViewById(R.id.checkPrintDeliveryReceiptsByGroups)).isChecked() ? 1 : 0);
                rec.setEnter_tags_directly(((CheckBox)findViewById(R.id.checkEnterTagsDirectly)).isChecked() ? 1 : 0);
                // The record is added before the tab bar and the application setup are updated, so
                // the reload that follows reads the new values.
                dataSource.open();
                dataSource.addRecord(rec);
                // getParent is cast to ActivityPOS2 without a check, so this handler expects the
                // activity to run as a tab child of ActivityPOS2. A null parent or a parent of
                // another type throws here.
                Activity a = getParent();

                // Tab children 7 (Texts) and 6 (Tables) are shown or hidden at once by the
                // templates and L-tag flags, without reopening the parent. This depends on the
                // parent's tab order.
                ActivityPOS2 a2 = (ActivityPOS2) a;
                TabHost th = (TabHost) a2.findViewById(android.R.id.tabhost);
                TabWidget tw = th.getTabWidget();
                View v = tw.getChildAt(7);
                v.setVisibility(rec.getTemplates_mode() > 0 ? View.VISIBLE : View.GONE);
                v = tw.getChildAt(6);
                v.setVisibility(rec.getLtag_mode() > 0 ? View.VISIBLE : View.GONE);
                ((ApplicationMy)getApplication()).loadActualAppSetup();

                Toast.makeText (ctx, "Nastavitve shranjene", Toast.LENGTH_SHORT).show();
                // Closed only after the application has reloaded its setup.
                dataSource.close();
            }
        });

        loadData();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    /**
     * Fills the spinner with the printer names in a fixed order and wires the test-page button.
     * Only the position in this list is stored, as position plus one (see the save handler and
     * loadData). Reordering entries or inserting one in the middle therefore changes which printer
     * an already saved value selects. printersId is filled in step with the names, using each
     * entry's getIndex value.
     */
    void setupPrinterSpinner(Spinner spinner) {
        // Kept final so that the anonymous click listener below can use the activity as a context.
        final Activity activity = this;

        // Spinner Drop down elements
        List<String> printers = new ArrayList<String>();
        List<Integer> printersId = new ArrayList<Integer>();

        printers.add("OCOM INC");
        printersId.add(ApplicationMy.PosPrinter.OCOM.getIndex());

        printers.add("RONGTA");
        printersId.add(ApplicationMy.PosPrinter.RONGTA.getIndex());

        printers.add("RONGTA2");
        printersId.add(ApplicationMy.PosPrinter.RONGTA2.getIndex());
        printers.add("STAR");
        printersId.add(ApplicationMy.PosPrinter.STAR.getIndex());

        printers.add("HOIN");
        printersId.add(ApplicationMy.PosPrinter.HOIN.getIndex());

        printers.add("BIXOLON");
        printersId.add(ApplicationMy.PosPrinter.BIXOLON.getIndex());

        printers.add("RONGTA2 (cp852)");
        printersId.add(ApplicationMy.PosPrinter.RONGTA_852.getIndex());

        printers.add("OCOM CUTTER");
        printersId.add(ApplicationMy.PosPrinter.OCOM_CUTTER.getIndex());

        printers.add("ZJ 5807");
        printersId.add(ApplicationMy.PosPrinter.OCOM_LONGEND.getIndex());

        printers.add("SUNMI V1 in V2");
        printersId.add(ApplicationMy.PosPrinter.SUNMI_INTERNAL.getIndex());

        printers.add("STAR SM200");
        printersId.add(ApplicationMy.PosPrinter.STAR_SM200.getIndex());

        printers.add("IssyZonePOS");
        printersId.add(ApplicationMy.PosPrinter.ISSYZONE_INTERNAL.getIndex());

        printers.add("GOOJPRT");
        printersId.add(ApplicationMy.PosPrinter.GOOJPRT.getIndex());

        printers.add("ZJ 80 Cutter");
        printersId.add(ApplicationMy.PosPrinter.ZJ80CUTTER.getIndex());

        printers.add("IMIN System");
        printersId.add(ApplicationMy.PosPrinter.IMIN_SYSTEM.getIndex());

        printers.add("Imin 4D Pro");
        printersId.add(ApplicationMy.PosPrinter.IMIN_4D_PRO.getIndex());


        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, printers);

        // attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);

        // The listener does nothing when a printer is selected. The choice is read only when
        // saving or when printing a test page.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        Button testWindow = (Button) findViewById(R.id.buttonTestPage);

        testWindow.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View arg0){
                // Prints only when the application reports a connected printer. Otherwise a long
                // toast is shown.
                if (myApp.isPrinterConnected()) {
                    // Uses the current spinner selection, which may not be saved yet, converted to
                    // the same one-based number the save handler stores. For example, the third
                    // entry gives 3. That number is passed to GeneratorPrintTest together with
                    // this activity and the application.
                    Integer pmId = spinner.getSelectedItemPosition() + 1;

                    GeneratorPrintTest gpt = new GeneratorPrintTest(activity, myApp, pmId);
                } else {
                    Toast.makeText (activity, "Tiskalnik ni povezan, povežite na Davčna blagajna > menu", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Fills the form from the last record in the list that getAllRecords returns. When no records
     * exist, the layout defaults stay. Any stored value above zero checks its checkbox. The
     * printer mode is turned back into a position by subtracting one and clamping at zero, so a
     * stored 3 selects the third entry and a stored 0 selects the first.
     */
    public void loadData() {
        dataSource.open();
        ArrayList<RecordSetup> records = dataSource.getAllRecords();
        int s = records.size();
        if (s > 0) {
            RecordSetup rc = records.get(s - 1);
            ((TextView)findViewById(R.id.editFooter)).setText(rc.getFooter());
            ((CheckBox)findViewById(R.id.checkItemDisplayMode)).setChecked(rc.getItem_display_mode() > 0);
            ((CheckBox)findViewById(R.id.checkLTagMode)).setChecked(rc.getLtag_mode() > 0);
            ((CheckBox)findViewById(R.id.checkBarcodeMode)).setChecked(rc.getBarcode_mode() > 0);
            ((Spinner)findViewById(R.id.spinnerPrinters)).setSelection(Math.max(rc.getPrinter_mode() - 1, 0));
            ((CheckBox)findViewById(R.id.checkTemplatesMode)).setChecked(rc.getTemplates_mode() > 0);
            ((CheckBox)findViewById(R.id.checkScaleMode)).setChecked(rc.getScale_mode() > 0);
            ((CheckBox)findViewById(R.id.checkChangePrice)).setChecked(rc.getChange_price() > 0);
            ((CheckBox)findViewById(R.id.checkNetoBrutoPrice)).setChecked(rc.getNeto_bruto_price() > 0);
            ((CheckBox)findViewById(R.id.checkYearlyDocnumReset)).setChecked(rc.getYearly_docnum_reset() > 0);
            ((CheckBox)findViewById(R.id.checkBarcodeQtyEntryMode)).setChecked(rc.getBarcode_qty_entry_mode() > 0);
            ((CheckBox)findViewById(R.id.checkPrintDeliveryReceiptsByGroups)).setChecked(rc.getPrint_delivery_receipts_by_groups() > 0);
            ((CheckBox)findViewById(R.id.checkEnterTagsDirectly)).setChecked(rc.getEnter_tags_directly() > 0);
        }
        // Runs whether or not a record was found, so the source opened at the start of the method
        // is always closed.
        dataSource.close();
    }
}
