/*
 * Edits RecordRegister entries, each with a name and a location picked from a spinner.
 * postOnCreate fills the spinner from every stored location, keeping names and ids parallel so
 * that a position indexes both. The two spinner methods convert between a spinner position and the
 * location id, passed as a string, under the field name "id_location". A new record starts with id
 * 0 and location 0.
 */
package com.alnedor.cebelcamobi.activities;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.datasources.DataSourceLocation;
import com.alnedor.cebelcamobi.datasources.DataSourceRegister;
import com.alnedor.cebelcamobi.datasources.InterfaceDataSourceMy;
import com.alnedor.cebelcamobi.records.RecordLocation;
import com.alnedor.cebelcamobi.records.RecordRegister;
import com.alnedor.cebelcamobi.utils.FieldSpec;

import java.util.ArrayList;

public class ActivityFirmRegisterREMOVE
    extends AbstractActivityFlat<RecordRegister>
{

    ArrayList<String> names = new ArrayList<String>();
    ArrayList<Long> ids = new ArrayList<Long>();


    @Override
    protected InterfaceDataSourceMy<RecordRegister> provideDataSource() {
        return new DataSourceRegister(this);
    }

    @Override
    protected RecordRegister provideRecord(String name) {
        return new RecordRegister(
                0,
                0,
                name
        );
    }

    @Override
    protected ArrayList<FieldSpec> getFieldSpecs() {
        ArrayList<FieldSpec> list = new ArrayList<FieldSpec>();
        list.add(new FieldSpec(R.id.fieldName,
                FieldSpec.ViewType.EDITTEXT,
                "name"));

        list.add(new FieldSpec(R.id.spinnerIdLocation,
                FieldSpec.ViewType.SPINNER,
                "id_location"));
        return list;
    }

    @Override
    protected int provideMainLayout(){ return R.layout.activity_register; }

    @Override
    protected void postOnCreate(){
        Spinner sp;
        sp = (Spinner) findViewById(R.id.spinnerIdLocation);
        setupSpinner(sp,0);
    }

    /**
     * Replaces both lists on every call and reads all locations, not only the current firm's. The
     * data source is opened just for that read.
     */
    void setupSpinner(Spinner spin, int showAll) {
        DataSourceLocation ds;
        ds = new DataSourceLocation(this);
        ds.open();
        ArrayList<RecordLocation> locations = ds.getAllRecords();
        ds.close();
        names = new ArrayList<String>();
        ids = new ArrayList<Long>();
        for(RecordLocation rebo : locations) {
            names.add(rebo.getName());
            ids.add(rebo.get_id());
        }
        spin.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, names));
    }

    protected String getSpinnerValueFromPosition(String fieldName, int pos) {
        String val = null;
        switch(fieldName) {
            case "id_location":
                // Turns the Long id into a string, for example 7 into "7".
                val = ""+ids.get(pos);
                break;
            default:
                throw null;
        }
        return val;
    }

    protected int getSpinnerPositionFromValue(String fieldName, String val) {
        int pos;
        switch(fieldName) {
            case "id_location":
                // An id not among the loaded locations gives -1, and a non-numeric val makes
                // Long.parseLong throw NumberFormatException.
                pos = ids.indexOf(Long.parseLong(val));
                break;
            default:
                throw null;
        }
        return pos;

    }

}
