/*
 * Edits a company record through the hook methods of AbstractFragmentFlat, which supply the data
 * source, a blank record, field-to-column bindings and extra validation. The search button sends
 * the current tax number text to a firm search through TaskApiCall, passing this fragment as the
 * receiver, and afterTaskFinished copies the first match into the form fields. Validation checks
 * only the tax number field, and only when it is not empty.
 */
package com.alnedor.cebelcamobi.activities;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.TaskApiCall;
import com.alnedor.cebelcamobi.datasources.DataSourceCompany;
import com.alnedor.cebelcamobi.datasources.InterfaceDataSourceMy;
import com.alnedor.cebelcamobi.records.RecordCompany;
import com.alnedor.cebelcamobi.utils.FieldSpec;
import com.alnedor.cebelcamobi.utils.RawValidator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPos2Company extends AbstractFragmentFlat<RecordCompany>
        implements ActivityWithAsyncTaskGeneral {

    @Override
    protected int provideMainLayout() {
        return R.layout.activity_pos2_company;
    }

    @Override
    protected InterfaceDataSourceMy<RecordCompany> provideDataSource() {
        return new DataSourceCompany(requireContext());
    }

    @Override
    protected RecordCompany provideRecord(String name) {
        // A new record starts with id 0 and the given name, with every other text field empty and
        // the numeric field zero.
        return new RecordCompany(0, name, "", 0, "", "", "", "", "");
    }

    @Override
    protected void postOnCreate() {
        // The tax field is looked up once, but the click reads its text at click time, so the
        // search uses whatever was typed last.
        EditText fieldTaxNum = mainView.findViewById(R.id.fieldTaxNum);
        mainView.findViewById(R.id.buttonSearch)
                .setOnClickListener(v -> new TaskApiCall(myApp)
                        .execute_searchFirms(this, fieldTaxNum.getText().toString()));
    }

    /**
     * Nothing extra needs to happen after the form is filled.
     */
    @Override
    protected void onSetFormFields(boolean formFilled, RecordCompany recordCompany) {
    }

    @Override
    protected ArrayList<FieldSpec> getFieldSpecs() {
        // Each spec binds a view id and widget type to a record column name, for example the tax
        // number box to tax_id and the checkbox to tax_reg.
        ArrayList<FieldSpec> viewSpecs = new ArrayList<>();
        viewSpecs.add(new FieldSpec(R.id.fieldName, FieldSpec.ViewType.EDITTEXT, "name"));
        viewSpecs.add(new FieldSpec(R.id.fieldTaxNum, FieldSpec.ViewType.EDITTEXT, "tax_id"));
        viewSpecs.add(new FieldSpec(R.id.checkTaxReg, FieldSpec.ViewType.CHECKBOX, "tax_reg"));
        viewSpecs.add(new FieldSpec(R.id.fieldPostal, FieldSpec.ViewType.EDITTEXT, "postal"));
        viewSpecs.add(new FieldSpec(R.id.fieldCity, FieldSpec.ViewType.EDITTEXT, "city"));
        viewSpecs.add(new FieldSpec(R.id.fieldStreet, FieldSpec.ViewType.EDITTEXT, "street"));
        return viewSpecs;
    }

    @Override
    protected boolean customValidateViews(ArrayList<View> viewListToValidate) {
        // Only the tax number view is checked: an empty value passes, and the first failing rule
        // sets the error on the field and rejects the form.
        for(View view : viewListToValidate) {
            if (view.getId() == R.id.fieldTaxNum) {
                EditText field = (EditText) view;
                String fieldVal = field.getText().toString();
                if (fieldVal.isEmpty()) {
                    continue;
                }
                // Spaces and newlines are reported before the format check, so the user sees the
                // more specific message.
                if (!(RawValidator.noSpaces(fieldVal) && RawValidator.noNewlines(fieldVal))) {
                    field.setError("Odstranite presledke, nove vrstice");
                    return false;
                }
                // validate tax ID
                if (!RawValidator.siTaxId(fieldVal)) {
                    field.setError("Vnesite pravilno oblikovano davčno št. ali ID za DDV");
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void afterTaskFinished(String apiMode, JSONArray result) {
        // The search result may arrive after the fragment has left the screen, in which case it is
        // ignored.
        if (!isAdded() || getView() == null) {
            return;
        }
        // A null or empty result leaves the form untouched, and only the first match is used.
        if (result != null && result.length() != 0) {
            try {
                JSONObject firm = result.getJSONObject(0);
                EditText fieldName = mainView.findViewById(R.id.fieldName);
                fieldName.setText(firm.getString("name"));
                EditText fieldTaxNum = mainView.findViewById(R.id.fieldTaxNum);
                // The tax number field is filled from the vatid1 value of the result.
                fieldTaxNum.setText(firm.getString("vatid1"));
                EditText fieldPostal = mainView.findViewById(R.id.fieldPostal);
                fieldPostal.setText(firm.getString("postal"));
                EditText fieldCity = mainView.findViewById(R.id.fieldCity);
                fieldCity.setText(firm.getString("city"));
                EditText fieldStreet = mainView.findViewById(R.id.fieldStreet);
                // Street and house number are joined with a space, and leading zeros are removed
                // from the number while a lone zero is kept; for example, 007 becomes 7, 000
                // becomes 0, and 0 stays 0.
                fieldStreet.setText(firm.getString("street1") + " "
                        + firm.getString("house_num").replaceFirst("^0+(?!$)", ""));
                CheckBox checkTaxReg = mainView.findViewById(R.id.checkTaxReg);
                // Any positive vatbound value ticks the tax-registered box.
                checkTaxReg.setChecked(firm.getInt("vatbound") > 0);
            } catch (JSONException e) {
                // A missing key or wrong type throws JSONException, which is logged; fields set
                // before the failing key keep their new values.
                Log.e("cebelcamobi", "Could not read firm search result", e);
            }
        }
    }
}
