/*
 * Configures the shared flat fragment for text templates with name and content edit fields, fills
 * the main list with every stored template, and adds a check on the field views that rejects empty
 * input and limits the name's length.
 */
package com.alnedor.cebelcamobi.activities;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.datasources.DataSourceTemplate;
import com.alnedor.cebelcamobi.datasources.InterfaceDataSourceMy;
import com.alnedor.cebelcamobi.records.RecordTemplate;
import com.alnedor.cebelcamobi.utils.FieldSpec;
import com.alnedor.cebelcamobi.utils.RawValidator;

import java.util.ArrayList;

public class FragmentPos2Template extends AbstractFragmentFlat<RecordTemplate> {
    @Override
    protected int provideMainLayout() {
        return R.layout.activity_template;
    }

    @Override
    protected InterfaceDataSourceMy<RecordTemplate> provideDataSource() {
        return new DataSourceTemplate(requireContext());
    }

    @Override
    protected RecordTemplate provideRecord(String id) {
        return new RecordTemplate(0, id, "");
    }

    @Override
    protected void onSetFormFields(boolean isNewRecordMode, RecordTemplate selectedRecord) {
    }

    @Override
    protected ArrayList<FieldSpec> getFieldSpecs() {
        ArrayList<FieldSpec> f = new ArrayList<>();
        f.add(new FieldSpec(R.id.fieldName, FieldSpec.ViewType.EDITTEXT, "name"));
        f.add(new FieldSpec(R.id.fieldContent, FieldSpec.ViewType.EDITTEXT, "content"));
        return f;
    }

    /**
     * Checks every view instead of stopping at the first failure, so each invalid field shows its
     * own error; the cast to EditText holds because both field specs are edit texts.
     */
    @Override
    protected boolean customValidateViews(ArrayList<View> views) {
        String error = "";
        boolean passed = true;

        for (View view : views) {
            EditText et = (EditText) view;

            String text = et.getText().toString();

            // Reset for each view so one field's message never carries over to the next.
            error = "";

            if ( ! RawValidator.required(text)) {
                error = "Obvezen vnos";
            } else if ((view.getId()==R.id.fieldName) && ( ! RawValidator.lengthLessThan(text, 21))) {
                error = "Manj kot 21 znakov";
            }

            if ( ! error.isEmpty()) {
                et.setError(error);
                passed = false;
            }
        }

        return passed;
    }

    @Override
    protected Cursor provideCursorForMainList() {
        return dataSource.getAllRecordsCur();
    }
}
