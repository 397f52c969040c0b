/*
 * Lists and edits the operators of the firm whose id is in application state, through the
 * AbstractActivityFlat hooks. A new operator record holds id 0, the firm id, the given name and an
 * empty tax id. The list cursor is filtered by that firm id. Validation requires a name shorter
 * than 31 characters and a tax number exactly 8 characters long.
 */
package com.alnedor.cebelcamobi.activities;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ResourceCursorAdapter;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.adapters.AdapterTag;
import com.alnedor.cebelcamobi.datasources.DataSourceOperator;
import com.alnedor.cebelcamobi.datasources.InterfaceDataSourceMy;
import com.alnedor.cebelcamobi.records.RecordFirm;
import com.alnedor.cebelcamobi.records.RecordOperator;
import com.alnedor.cebelcamobi.utils.FieldSpec;
import com.alnedor.cebelcamobi.utils.RawValidator;

import java.util.ArrayList;

public class ActivityFirmOperators
        extends AbstractActivityFlat<RecordOperator>
{

    /**
     * Assigned only in postOnCreate, so provideRecord and provideCursorForMainList rely on that
     * hook having run before they are called.
     */
    private ApplicationMy myApp;

    ArrayList<RecordFirm> operators;

    ArrayList<String> names = new ArrayList<String>();
    ArrayList<Long> ids = new ArrayList<Long>();

    @Override
    protected void postOnCreate(){
        this.myApp = (ApplicationMy) this.getApplication();
    }

    @Override
    protected InterfaceDataSourceMy<RecordOperator> provideDataSource() {
        return new DataSourceOperator(this);
    }

    @Override
    protected RecordOperator provideRecord(String name) {
        return new RecordOperator(
                0,
                myApp.state.getId_firm(),
                name,
                ""
        );
    }

    @Override
    protected ResourceCursorAdapter provideMainListAdapter(Cursor cur) {
        return new AdapterTag(this,
                provideListLayout(), cur,0);
    }

    @Override
    protected ArrayList<FieldSpec> getFieldSpecs() {
        ArrayList<FieldSpec> list = new ArrayList<FieldSpec>();
        list.add(new FieldSpec(R.id.fieldName,
                FieldSpec.ViewType.EDITTEXT,
                "name"));
        list.add(new FieldSpec(R.id.fieldTaxNum,
                FieldSpec.ViewType.EDITTEXT,
                "tax_id"));
        return list;
    }

    @Override
    protected boolean customValidateViews(ArrayList<View> vl) {
        boolean hasErrors = false;
        String s;
        for(int i = 0; i < vl.size(); i = i + 1) {
            View v = vl.get(i);
            String msg = "Obvezen vnos";
            switch (vl.get(i).getId()) {
                case R.id.fieldName:
                    s = ((EditText) v).getText().toString();
                    if (!RawValidator.required(s)) {
                        // keeps the "required" message
                    } else if (!RawValidator.lengthLessThan(s, 31)) {
                        msg = "Manj kot 31 znakov";
                    } else {
                        msg = "";
                    }
                    break;
                case R.id.fieldTaxNum:
                    s = ((EditText) v).getText().toString();
                    if (!RawValidator.required(s)) {
                        // keeps the "required" message
                    } else if (!RawValidator.length(s, 8)) {
                        msg = "8 cifer";
                    } else {
                        msg = "";
                    }
                    break;
                default:
                    msg = "";
                    break;
            }
            if (!msg.isEmpty()) {
                ((EditText) v).setError(msg);
                hasErrors = true;
            }
        }

        return !hasErrors;
    }

    @Override
    protected Cursor provideCursorForMainList(){
        return this.dataSource.getAllRecordsByCur(
                "id_firm = ?", ""+myApp.state.getId_firm());
    }

    @Override
    protected int provideMainLayout(){return R.layout.activity_firm_operator;}


}
