/*
 * Lists and edits the operators of the current firm in the AbstractFragmentFlat screen. It
 * supplies the data source, a new-record factory, the list adapter, the layout, field specs,
 * validation and a cursor filtered by firm. postOnCreate sets myApp, which provideRecord and
 * provideCursorForMainList read for the firm id. Each operator has a name and a tax number, and
 * both are required.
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

public class FragmentFirmOperators extends AbstractFragmentFlat<RecordOperator> {
	ArrayList<String> names = new ArrayList();
	ArrayList<Long> ids = new ArrayList();
	private ApplicationMy myApp;

	ArrayList<RecordFirm> operators;

	@Override
	protected void postOnCreate() {
		// myApp must be set here before provideRecord or provideCursorForMainList read the firm id
		// from state.
		myApp = (ApplicationMy) getActivity().getApplication();
	}

	@Override
	protected InterfaceDataSourceMy<RecordOperator> provideDataSource() {
		return new DataSourceOperator(getActivity());
	}

	@Override
	protected RecordOperator provideRecord(String mainString) {
		// A new operator gets id 0, the current firm id, the typed name and an empty tax number.
		return new RecordOperator(0, myApp.state.getId_firm(), mainString, "");
	}

	@Override
	protected ResourceCursorAdapter provideMainListAdapter(Cursor c) {
		return new AdapterTag(getActivity(), provideListLayout(), c, 0);
	}

	@Override
	protected int provideMainLayout() {return R.layout.activity_firm_operator_material;}

	@Override
	protected ArrayList<FieldSpec> getFieldSpecs() {
		ArrayList<FieldSpec> ret = new ArrayList();
		ret.add(new FieldSpec(R.id.fieldName,FieldSpec.ViewType.EDITTEXT,"name"));
		ret.add(new FieldSpec(R.id.fieldTaxNum,FieldSpec.ViewType.EDITTEXT,"tax_id"));
		return ret;
	}

	@Override
	protected boolean customValidateViews(ArrayList<View> views) {
		String strv, errMsg;
		boolean b = true;

		View v;
		EditText editText;
		for(int i=0; i<views.size(); i++) {
			errMsg = "";
			v = views.get(i);
			switch (views.get(i).getId()) {
				case R.id.fieldName:
					editText = ((EditText)v);
					strv = editText.getText().toString();
					if (!RawValidator.required(strv)) {
						errMsg = "Obvezen vnos";
					} else if (!RawValidator.lengthLessThan(strv,31)) {
						errMsg = "Manj kot 31 znakov";
					}
					break;
				case R.id.fieldTaxNum:
					editText = (EditText) v;
					strv = editText.getText().toString();
					if (!RawValidator.required(strv)) {
						errMsg = "Obvezen vnos";
					} else if (!RawValidator.personalTaxNum(strv)) {
						errMsg = "Vnesite natanko 8 cifer";
					}
					break;
			}
			if (!errMsg.isEmpty()) {
				((EditText) v).setError(errMsg);
				b = false;
			}
		}

		return b;
	}

	@Override
	protected Cursor provideCursorForMainList() {
		// Only operators of the firm in the app state are listed, with its id bound as a string
		// parameter.
		return dataSource.getAllRecordsByCur("id_firm = ?", ""+myApp.state.getId_firm());
	}

	@Override
	protected void onSetFormFields(boolean alsoListView, RecordOperator record) {

	}
}
