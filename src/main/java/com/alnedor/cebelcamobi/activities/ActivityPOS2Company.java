/*
 * A company edit screen built on the flat activity base. It supplies a data source, a blank
 * record, a layout, the view-to-key field specs and the tax number check. The search button starts
 * a TaskApiCall lookup with the typed tax number, and the result comes back through
 * afterTaskFinished, which fills the form from the first JSON object.
 */
package com.alnedor.cebelcamobi.activities;

import android.view.View;
import android.widget.Button;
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

public class ActivityPOS2Company
    extends AbstractActivityFlat<RecordCompany>
    implements ActivityWithAsyncTaskGeneral {

  protected InterfaceDataSourceMy<RecordCompany> provideDataSource() {
    return new DataSourceCompany(this);
  }

  /**
   * Builds a new record with id 0, the given string as its second argument and every other field
   * empty or zero.
   */
  protected RecordCompany provideRecord(String s) {
    return new RecordCompany(0L, s, "", 0, "", "", "", "", "");
  }

  protected int provideMainLayout() {
    return R.layout.activity_pos2_company;
  }
  protected void postOnCreate() {
    final Button buttonSearch = findViewById(R.id.buttonSearch);
    final EditText taxNumField = findViewById(R.id.fieldTaxNum);
    // Keeps a reference to the activity, because inside onClick `this` is the listener and the
    // task needs the activity.
    final ActivityPOS2Company pthis = this;
    buttonSearch.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          TaskApiCall task = new TaskApiCall(myApp);
          // Reads the tax number when the button is clicked, so the lookup uses whatever is in the
          // field at that moment.
          task.execute_searchFirms(pthis, taxNumField.getText().toString());
        }
      }
    );
  }

  /**
   * Only the tax number field is checked and an empty value passes. Spaces or newlines are tested
   * first and the format check runs only when they are absent, so one message is shown at a time.
   * A failing view gets setError and turns the result false, but the loop goes on so every error
   * is marked.
   */
  protected boolean customValidateViews(ArrayList<View> views) {
    boolean allValid = true;
    String vatId = "";
    for (int i=0; i<views.size(); i++) {
      View view = views.get(i);
      String data = "";
      if (views.get(i).getId() == R.id.fieldTaxNum) {
        vatId = ((EditText) view).getText().toString();
        if (!vatId.isEmpty()) {
          if (!RawValidator.noSpaces(vatId) || !RawValidator.noNewlines(vatId)) {
            data = "Odstranite presledke, nove vrstice";
          }
          else {
            if (!RawValidator.siTaxId(vatId)) {
              data = "Vnesite pravilno oblikovano davčno št. ali ID za DDV";
            }
          }
        }
      }
      // The cast holds because only the tax number branch can set a message.
      if (!data.isEmpty()) {
        ((EditText)view).setError(data);
        allValid = false;
      }
    }
    return allValid;
  }

  public void afterTaskFinished(final String queueName, JSONArray resultData) {
    final EditText fieldName = findViewById(R.id.fieldName);
    final EditText fieldTaxNum = findViewById(R.id.fieldTaxNum);
    final CheckBox fieldTaxReg = findViewById(R.id.checkTaxReg);
    final EditText fieldPostal = findViewById(R.id.fieldPostal);
    final EditText fieldCity = findViewById(R.id.fieldCity);
    final EditText fieldStreet = findViewById(R.id.fieldStreet);
    if (resultData != null) {
      try {
        // Only the first element is used. An empty array throws JSONException, which is caught
        // below, and leaves the form unchanged.
        JSONObject jsonObject = resultData.getJSONObject(0);
        fieldName.setText(jsonObject.getString("name"));
        fieldTaxNum.setText(jsonObject.getString("vatid1"));
        fieldPostal.setText(jsonObject.getString("postal"));
        fieldCity.setText(jsonObject.getString("city"));
        fieldStreet.setText(jsonObject.getString("street1") + " "
          + jsonObject.getString("house_num").replaceFirst("^0+(?!$)", ""));
        int vatbound = jsonObject.getInt("vatbound");
        // A positive value checks the box, and zero or a negative value clears it.
        if (vatbound > 0) {
          fieldTaxReg.setChecked(true);
        }
        else {
          fieldTaxReg.setChecked(false);
        }
      } catch (JSONException e) {
        // A missing key stops the fill here, so fields set before it keep their new values.
        e.printStackTrace();
      }
    }
  }

  protected ArrayList<FieldSpec> getFieldSpecs() {
    ArrayList<FieldSpec> fieldSpecs = new ArrayList<FieldSpec>();
    fieldSpecs.add(new FieldSpec(R.id.fieldName, FieldSpec.ViewType.EDITTEXT, "name"));
    fieldSpecs.add(new FieldSpec(R.id.fieldTaxNum, FieldSpec.ViewType.EDITTEXT, "tax_id"));
    fieldSpecs.add(new FieldSpec(R.id.checkTaxReg, FieldSpec.ViewType.CHECKBOX, "tax_reg"));
    fieldSpecs.add(new FieldSpec(R.id.fieldPostal, FieldSpec.ViewType.EDITTEXT, "postal"));
    fieldSpecs.add(new FieldSpec(R.id.fieldCity, FieldSpec.ViewType.EDITTEXT, "city"));
    fieldSpecs.add(new FieldSpec(R.id.fieldStreet, FieldSpec.ViewType.EDITTEXT, "street"));
    return fieldSpecs;
  }

}
