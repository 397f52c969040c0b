/*
 * Lists and edits the current firm's business premises through the AbstractActivityFlat hooks: the
 * data source, a blank record, the field specs linking view ids to field names, validation, and a
 * list cursor filtered by id_firm. A type spinner offers three codes. Choosing position 1 ("B")
 * shows the address fields and also turns on their validation. registerAtFURS gathers the selected
 * location and the current firm and passes both to myApp.fiscalisator. afterTaskFinished refreshes
 * the list when the task succeeds. Deleting the location currently held in application state makes
 * afterDeleteRecord pick a replacement or clear it.
 */
package com.alnedor.cebelcamobi.activities;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnedor.cebelcamobi.BuildConfig;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.adapters.AdapterSalesLocation;
import com.alnedor.cebelcamobi.datasources.DataSourceFirm;
import com.alnedor.cebelcamobi.datasources.DataSourceLocation;
import com.alnedor.cebelcamobi.datasources.InterfaceDataSourceMy;
import com.alnedor.cebelcamobi.records.RecordFirm;
import com.alnedor.cebelcamobi.records.RecordLocation;
import com.alnedor.cebelcamobi.utils.Command;
import com.alnedor.cebelcamobi.utils.FieldSpec;
import com.alnedor.cebelcamobi.utils.RawValidator;

import java.util.ArrayList;

public class ActivityFirmLocation
    extends AbstractActivityFlat<RecordLocation>
    implements ActivityWithAsyncTask {

    /**
     * Spinner labels and their type codes, kept parallel so that a spinner position indexes both
     * lists; setupSpinner appends to them in matching pairs.
     */
    ArrayList<String> names = new ArrayList<String>();
    ArrayList<String> ids = new ArrayList<String>();

    @Override
    protected InterfaceDataSourceMy<RecordLocation> provideDataSource() {
        return new DataSourceLocation(this);
    }

    @Override
    protected RecordLocation provideRecord(String name) {
        boolean test = (BuildConfig.DEBUG);
        return new RecordLocation(
                0,
                myApp.state.getId_firm(),
                name,
                "",  //reg_name
                "",  //cadastral
                "",  //building
                "",  //building_section
                "",  //street
                "",  //house_num
                "",  //community
                "",  //city
                "",  //postal
                false,  //closed_on_furs
                "C",  //type
                false, //registered
                false //default_location
        );
    }

    @Override
    protected ResourceCursorAdapter provideMainListAdapter(Cursor cur) {
        return new AdapterSalesLocation(this,
                provideListLayout(), cur, 0,
                myApp.state.isTest_mode(),
                myApp.state.isANYNofiscal_mode(),
                null);
    }

    @Override
    protected ArrayList<FieldSpec> getFieldSpecs() {
        ArrayList<FieldSpec> list = new ArrayList<FieldSpec>();
        list.add(new FieldSpec(R.id.fieldName,
                FieldSpec.ViewType.EDITTEXT,
                "name"));
        list.add(new FieldSpec(R.id.fieldRegName,
                FieldSpec.ViewType.EDITTEXT,
                "reg_name"));
        list.add(new FieldSpec(R.id.fieldCadastral,
                FieldSpec.ViewType.EDITTEXT,
                "cadastral"));
        list.add(new FieldSpec(R.id.fieldBuilding,
                FieldSpec.ViewType.EDITTEXT,
                "building"));
        list.add(new FieldSpec(R.id.fieldBuildingSection,
                FieldSpec.ViewType.EDITTEXT,
                "building_section"));
        list.add(new FieldSpec(R.id.fieldStreet,
                FieldSpec.ViewType.EDITTEXT,
                "street"));
        list.add(new FieldSpec(R.id.fieldHouseNum,
                FieldSpec.ViewType.EDITTEXT,
                "house_num"));
        list.add(new FieldSpec(R.id.fieldCommunity,
                FieldSpec.ViewType.EDITTEXT,
                "community"));
        list.add(new FieldSpec(R.id.fieldCity,
                FieldSpec.ViewType.EDITTEXT,
                "city"));
        list.add(new FieldSpec(R.id.fieldPostal,
                FieldSpec.ViewType.EDITTEXT,
                "postal"));

        list.add(new FieldSpec(R.id.spinnerType,
                FieldSpec.ViewType.SPINNER,
                "type"));
        list.add(new FieldSpec(R.id.checkClosedOnFURS,
                FieldSpec.ViewType.CHECKBOX,
                "closed_on_furs"));
        return list;
    }

    @Override
    protected boolean customValidateViews(ArrayList<View> vl) {
        boolean hasErrors = false;
        TextView tv;
        String s;

        // spinner location type
        int spinnerVal = ((Spinner) findViewById(R.id.spinnerType)).getSelectedItemPosition();

        for(int i = 0; i < vl.size(); i = i + 1) {
            View v = vl.get(i);
            String msg = "";
            switch (vl.get(i).getId()) {
                case R.id.fieldName:
                    s = (tv = (TextView) v).getText().toString();
                    if (!RawValidator.required(s)) {
                        msg = "Obvezen vnos";
                    } else if (!RawValidator.noSpaces(s)) {
                        msg =  "Vnesite brez presledkov";
                    } else if (!RawValidator.lengthLessThan(s, 9)) {
                        msg =  "Vnesite manj kot 9 znakov";
                    } else if (!RawValidator.asciiCharsAndNums(s)) {
                        msg =  "Le črke brez šumnikov in števke";
                    }

                    break;
                case R.id.fieldRegName:
                    s = (tv = (TextView) v).getText().toString();
                    if (!RawValidator.required(s)) {
                        msg = "Obvezen vnos";
                    } else if (!RawValidator.noSpaces(s)) {
                        msg =  "Vnesite brez presledkov";
                    } else if (!RawValidator.lengthLessThan(s, 9)) {
                        msg =  "Vnesite manj kot 9 znakov";
                    } else if (!RawValidator.asciiCharsAndNums(s)) {
                        msg =  "Le črke brez šumnikov in števke";
                    }
                    break;
                default:
                    break;
            }

            // Position 1 is the "Nepremični prostor" entry, code "B", the same position that makes
            // the address fields visible.
            if (spinnerVal == 1) {
                switch (vl.get(i).getId()) {
                    case R.id.fieldCadastral:
                        s = (tv = (TextView) v).getText().toString();
                        // The value must be an integer of at most 4 characters: "1234" passes and
                        // "12345" fails.
                        if (!RawValidator.integer(s)) {
                            msg = "Vnesite številsko vrednost";
                        } else if (!RawValidator.lengthLessThan(s, 5)) {
                            msg = "Vnesite manj kot 5 cifer";
                        }
                        break;
                    case R.id.fieldBuilding:
                        s = (tv = (TextView) v).getText().toString();
                        // Building numbers may be one character longer: up to 5 characters, so
                        // "12345" passes here.
                        if (!RawValidator.integer(s)) {
                            msg = "Vnesite številko vrednost";
                        } else if (!RawValidator.lengthLessThan(s, 6)) {
                            msg = "Vnesite manj kot 6 cifer";
                        }
                        break;
                    case R.id.fieldBuildingSection:
                        s = (tv = (TextView) v).getText().toString();
                        if (!RawValidator.integer(s)) {
                            msg = "Vnesite številsko vrednost";
                        } else if (!RawValidator.lengthLessThan(s, 5)) {
                            msg = "Vnesite manj kot 5 cifer";
                        }
                        break;
                    case R.id.fieldStreet:
                        if (!RawValidator.required(((TextView) v).getText().toString())) {
                            msg = "Obvezen podatek";
                        }
                        break;
                    case R.id.fieldHouseNum:
                        s = (tv = (TextView) v).getText().toString();
                        if (!RawValidator.houseNum(s)) {
                            msg = "Lahko vsebuje le cifre in črko";
                        }
                        break;
                    case R.id.fieldCommunity:
                        if (!RawValidator.required(((TextView) v).getText().toString())) {
                            msg = "Obvezen podatek";
                        }
                        break;
                    case R.id.fieldCity:
                        if (!RawValidator.required(((TextView) v).getText().toString())) {
                            msg =  "Obvezen podatek";
                        }
                        break;
                    case R.id.fieldPostal:
                        s = (tv = (TextView) v).getText().toString();
                        // Must be an integer of exactly four characters: "1000" passes, "10000"
                        // and "10a0" fail.
                        if (!RawValidator.integer(s) || !RawValidator.length(s, 4)) {
                            msg = "Vnesite poštno št.";
                        }
                        break;
                    default:
                        break;
                }
            }

            // Every view that can reach this point with a message is one of the text fields
            // handled above, so the cast to EditText holds for them.
            if (!msg.isEmpty()) {
                ((EditText) v).setError(msg);
                hasErrors = true;
            }
        }

        return !hasErrors;

    }



    @Override
    protected Cursor provideCursorForMainList() {
        return dataSource.getAllRecordsByCur(
                "id_firm = ?", "" + myApp.state.getId_firm());
    }

    public void registerAtFURS(Cursor listElemCursor) {
        // Converts the row at the cursor's current position, so the caller must position the
        // cursor on the chosen list entry first.
        RecordLocation location = dataSource.cursorToRecord(listElemCursor);
        // The anonymous subclass overrides withOpenDbRecord to read the firm by the id in
        // application state, and goGetRecord returns the record obtained that way.
        RecordFirm firm = new DataSourceFirm(this) {
            @Override
            public RecordFirm withOpenDbRecord() {
                return getRecord(ActivityFirmLocation.this.myApp.state.getId_firm());
            }
        }.goGetRecord();

        // The activity itself is passed along; it implements ActivityWithAsyncTask, whose
        // afterTaskFinished method is overridden below.
        myApp.fiscalisator.registerLocationToFurs(this, location, firm);
    }


    @Override
    public void afterTaskFinished(Command cmd, boolean result){
        if (result) refreshMainList();
    }

    @Override
    protected void postOnCreate(){
        Spinner sp;
        sp = (Spinner) findViewById(R.id.spinnerType);
        setupSpinner(sp,0);
    }

    /**
     * Positions 0, 1 and 2 map to codes "A", "B" and "C". Selecting an item immediately shows or
     * hides the address block, so the visible fields always match what customValidateViews checks.
     */
    void setupSpinner(Spinner spin, int showAll) {
        names.add("A - premični objekt");
        ids.add("A");
        names.add("Nepremični prostor");
        ids.add("B");
        names.add("C - elektronska naprava");
        ids.add("C");
        spin.setAdapter(new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_dropdown_item, names));
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // address fields are shown only for the immovable premises type
                setFormFieldsVisibility((position==1)? View.VISIBLE : View.GONE);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Toggles the label and the input of each of the eight address fields together. GONE also
     * removes them from the layout space.
     */
    protected void setFormFieldsVisibility(int vis) {
        findViewById(R.id.fieldCadastralLbl).setVisibility(vis);
        findViewById(R.id.fieldBuildingLbl).setVisibility(vis);
        findViewById(R.id.fieldBuildingSectionLbl).setVisibility(vis);
        findViewById(R.id.fieldStreetLbl).setVisibility(vis);
        findViewById(R.id.fieldHouseNumLbl).setVisibility(vis);
        findViewById(R.id.fieldCommunityLbl).setVisibility(vis);
        findViewById(R.id.fieldCityLbl).setVisibility(vis);
        findViewById(R.id.fieldPostalLbl).setVisibility(vis);

        findViewById(R.id.fieldCadastral).setVisibility(vis);
        findViewById(R.id.fieldBuilding).setVisibility(vis);
        findViewById(R.id.fieldBuildingSection).setVisibility(vis);
        findViewById(R.id.fieldStreet).setVisibility(vis);
        findViewById(R.id.fieldHouseNum).setVisibility(vis);
        findViewById(R.id.fieldCommunity).setVisibility(vis);
        findViewById(R.id.fieldCity).setVisibility(vis);
        findViewById(R.id.fieldPostal).setVisibility(vis);

    }

    /**
     * Turns a spinner position into the stored code, for example position 2 into "C". Only the
     * "type" field is handled.
     */
    protected String getSpinnerValueFromPosition(String fieldName, int pos) {

        String val = null;
        switch(fieldName) {
            case "type":
                val = ids.get(pos);
                break;
            default:
                throw null;
        }
        return val;
    }

    /**
     * The reverse lookup, for example "B" gives 1. A code that is not in ids gives -1 from
     * indexOf.
     */
    protected int getSpinnerPositionFromValue(String fieldName, String val) {
        int pos = 0;
        switch(fieldName) {
            case "type":
                pos = ids.indexOf(val);
                break;
            default:
                throw null;
        }
        return pos;

    }


    @Override
    protected void afterDeleteRecord(RecordLocation rebo) {

        if (rebo.get_id() == myApp.state.getId_location()) {
            // The column is "registered" or, in test mode, "registered_test", giving for example
            // "id_firm = ? and not closed_on_furs and registered_test". The single placeholder
            // takes the id_firm from application state.
            String whr = "id_firm = ? and not closed_on_furs and registered" +
                    (myApp.state.isTest_mode() ? "_test" : "");
            ArrayList<RecordLocation> reboL = this.dataSource.getAllRecordsBy2(whr,
                    new String[]{"" + myApp.state.getId_firm()});
            // The first matching row becomes the current location, and its name and register name
            // are copied into state. With no match, the id is set to 0 and both strings to "".
            // Either way the state is saved.
            if (reboL.size() > 0) {
                RecordLocation rb = reboL.get(0);
                myApp.state.setId_location(rb.get_id());
                myApp.state.setLocation(rb.getName());
                myApp.state.setRegister(rb.getReg_name());
            } else {
                myApp.state.setId_location(0);
                myApp.state.setLocation("");
                myApp.state.setRegister("");
            }
            myApp.saveState();
        }
    }


    @Override
    protected int provideListLayout(){
        return R.layout.view_sales_location;
    }

    @Override
    protected int provideMainLayout(){
        return R.layout.activity_location;
    }


}
