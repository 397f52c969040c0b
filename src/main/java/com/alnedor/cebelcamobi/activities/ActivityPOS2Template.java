/*
 * Manages template records, each with a name and content, on top of AbstractActivityFlat. The base
 * class drives the form and the list. This subclass supplies the data source, a record factory,
 * the two edited fields, the layout, the cursor for the main list and extra validation. A new
 * record starts with the entered name and empty content.
 */
package com.alnedor.cebelcamobi.activities;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.datasources.DataSourceTemplate;
import com.alnedor.cebelcamobi.datasources.InterfaceDataSourceMy;
import com.alnedor.cebelcamobi.records.RecordTemplate;
import com.alnedor.cebelcamobi.utils.FieldSpec;
import com.alnedor.cebelcamobi.utils.RawValidator;

import java.util.ArrayList;

public class ActivityPOS2Template extends AbstractActivityFlat<RecordTemplate> {
    ArrayList<String> names = new ArrayList<String>();
    ArrayList<Long> ids = new ArrayList<Long>();
    private ApplicationMy myApp;

    @Override
    protected void postOnCreate() {
        myApp = ((ApplicationMy) getApplication());
    }

    @Override
    protected InterfaceDataSourceMy<RecordTemplate> provideDataSource() {
        return new DataSourceTemplate(this);
    }

    @Override
    protected RecordTemplate provideRecord(String name) {
        return new RecordTemplate(0, name, "");
    }

    @Override
    protected ArrayList<FieldSpec> getFieldSpecs() {
        ArrayList<FieldSpec> fields = new ArrayList<FieldSpec>();
        fields.add(new FieldSpec(R.id.fieldName, FieldSpec.ViewType.EDITTEXT, "name"));
        fields.add(new FieldSpec(R.id.fieldContent, FieldSpec.ViewType.EDITTEXT, "content"));
        return fields;
    }

    /**
     * Checks every field without stopping at the first failure, so each invalid EditText shows its
     * own error, and returns true only if none failed. Content must pass RawValidator.required.
     * The name must pass both required and lengthLessThan with 21, and a failed required check is
     * reported before the length check. Views with any other id keep an empty message and never
     * fail.
     */
    @Override
    protected boolean customValidateViews(ArrayList<View> fields) {
        boolean errorsPresent = false;
        for (int i = 0; i < fields.size(); i++) {
            View view = fields.get(i);
            String val = "";
            int fieldId = fields.get(i).getId();
            switch (fieldId) {
                case R.id.fieldContent:
                    val = ((EditText) view).getText().toString();
                    if (RawValidator.required(val)) val = "";
                    else {
                        val = "Obvezen vnos";
                    }
                    break;
                case R.id.fieldName:
                    val = ((EditText) view).getText().toString();
                    if (RawValidator.required(val)) {
                        if (!RawValidator.lengthLessThan(val, 21)) {
                            val = "Manj kot 21 znakov";
                        } else val = "";

                    } else {
                        val = "Obvezen vnos";
                    }
                    break;
            }

            // An empty message means the field is valid; only a non-empty message is set as the
            // view's error.
            if (!val.isEmpty()) {
                errorsPresent = true;
                ((EditText) view).setError(val);
            }

        }
        return !errorsPresent;
    }

    @Override
    protected Cursor provideCursorForMainList() {
        // The main list is driven by the data source's cursor over all template records.
        return dataSource.getAllRecordsCur();
    }

    @Override
    protected int provideMainLayout() {
        return R.layout.activity_template;
    }
}
