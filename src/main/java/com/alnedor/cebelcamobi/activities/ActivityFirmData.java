/*
 * Lets the user view and edit the firm whose id is held in application state. onCreate builds the
 * data source, wires the save button and calls loadData, which copies the stored record into the
 * form. On save, customValidateViews marks each bad field with an error message. Only if every
 * checked field is clean is a RecordFirm built from the form, written to the database, and its
 * name and tax id copied into application state, which is then persisted. The data source is
 * opened and closed around each access rather than held open.
 */
package com.alnedor.cebelcamobi.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.datasources.DataSourceFirm;
import com.alnedor.cebelcamobi.records.RecordFirm;
import com.alnedor.cebelcamobi.utils.RawValidator;

public class ActivityFirmData extends TwoThemeActivity {
    Button buttonSave;
    /**
     * Created once in onCreate; opened only for the duration of a load or a save.
     */
    private DataSourceFirm dataSource;
    private ApplicationMy myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before loadData runs, because both loading and saving key the record by the
        // firm id in myApp.state.
        myApp = (ApplicationMy) getApplication();


        dataSource = new DataSourceFirm(this);

        setContentView(R.layout.activity_firm_data);
        buttonSave = (Button) findViewById(R.id.buttonSave);

        // Set up a click listener on the button
        final Context ctx = getApplicationContext();
        buttonSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //  get view values and save to db
                if (customValidateViews()) {
                    // Opened only after validation passes, so a rejected form never touches the
                    // database; closed after the state has been saved.
                    dataSource.open();

                    // The firm id comes from application state, not from the form. Constructor
                    // slots the form does not edit get empty strings. The bank account is copied
                    // as typed, because customValidateViews does not check it.
                    RecordFirm rebo = new RecordFirm(
                            myApp.state.getId_firm(),
                            "",
                            ((TextView) findViewById(R.id.editName)).getText().toString(),
                            ((TextView) findViewById(R.id.editTaxId)).getText().toString(),
                            ((CheckBox) findViewById(R.id.checkTaxReg)).isChecked(),
                            ((TextView) findViewById(R.id.editStreet)).getText().toString(),
                            ((TextView) findViewById(R.id.editPostal)).getText().toString(),
                            ((TextView) findViewById(R.id.editCity)).getText().toString(),
                            "",
                            "",
                            ((TextView) findViewById(R.id.editBankacc)).getText().toString()
                    );
                    dataSource.updateRecord(rebo);
                    // Application state keeps its own copies of the name and tax id; saveState
                    // below persists them together with the rest of the state.
                    myApp.state.setFirm(rebo.getName());
                    myApp.state.setTax_id(rebo.getTax_id());
                    Toast.makeText(ctx,
                            "Nastavitve shranjene",
                            Toast.LENGTH_SHORT).show();
                    myApp.saveState();
                    dataSource.close();

                }
            }
        });

        // Runs after setContentView because it looks up the form views by id.
        loadData();
    }

    /**
     * Checks five fields in a fixed order. Each field gets at most one message, from the first
     * rule it fails. The result is true only when none of the five EditTexts reports an error. The
     * bank account and the checkbox are never checked. Example: a 61-character name fails
     * lengthLessThan(s, 61) and gets the "fewer than 61" message.
     */
    protected boolean customValidateViews() {
        TextView tv;
        String s = "";
        // name
        EditText et = (EditText) (tv = (TextView) findViewById(R.id.editName));
        s = tv.getText().toString();
        if (!RawValidator.required(s)) {
            et.setError("Obvezen vnos");
        } else if (!RawValidator.lengthLessThan(s, 61)) {
            et.setError("Vnesite manj kot 61 znakov");
        }

        // tax id
        EditText et2 = (EditText) (tv = (TextView) findViewById(R.id.editTaxId));
        s = tv.getText().toString();
        if (!RawValidator.required(s)) {
            et2.setError("Obvezen vnos");
        } else if (!RawValidator.noSpaces(s) || !RawValidator.noNewlines(s)) {
            et2.setError("Odstranite presledke, nove vrstice");
        } else if (RawValidator.siTaxId(s) == false) {
            et2.setError("Vnesite pravilno oblikovano " +
                "davčno št. ali ID za DDV");
        }

        // street
        EditText et3 = (EditText) ( tv = (TextView) findViewById(R.id.editStreet) );
        s = tv.getText().toString();
        if (!RawValidator.required(s)) {
            et3.setError("Obvezen vnos");
        }  else if (!RawValidator.lengthLessThan(s, 101)) {
            et3.setError("Vnesite manj kot 101 znakov");
        }

        // postal
        EditText et4 = (EditText) (tv = (TextView) findViewById(R.id.editPostal));
        s = tv.getText().toString();
        if (!RawValidator.required(s)) {
            et4.setError("Obvezen vnos");
        } else if (!RawValidator.length(s, 4) && !RawValidator.length(s, 5)) {
            et4.setError("Vnesite 4 ali 5 cifer");
        }

        // city
        EditText et5 = (EditText) ( tv = (TextView) findViewById(R.id.editCity));
        s = tv.getText().toString();
        if (!RawValidator.required(s)) {
            et5.setError("Obvezen vnos");
        } else if (!RawValidator.lengthLessThan(s, 41)) {
            et5.setError("Vnesite manj kot 41 znakov");
        }

        // Reads back the errors just set, so the result depends on what the checks above left on
        // each view.
        return et.getError() == null && et2.getError() == null && et3.getError() == null
                && et4.getError() == null && et5.getError() == null;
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
     * If no record exists for the current firm id, the form keeps its layout defaults; the data
     * source is closed in both cases.
     */
    public void loadData() {

        dataSource.open();
        RecordFirm re = dataSource.getRecord(myApp.state.getId_firm());
        if (re != null) {
            ((TextView) findViewById(R.id.editName)).setText(re.getName());
            ((TextView) findViewById(R.id.editCity)).setText(re.getCity());
            ((TextView) findViewById(R.id.editPostal)).setText(re.getPostal());
            ((TextView) findViewById(R.id.editStreet)).setText(re.getStreet());
            ((TextView) findViewById(R.id.editTaxId)).setText(re.getTax_id());
            ((TextView) findViewById(R.id.editBankacc)).setText(re.getBankacc());
            ((CheckBox) findViewById(R.id.checkTaxReg)).setChecked(re.isTax_reg());
        }
        dataSource.close();
    }

}
