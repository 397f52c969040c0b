/*
 * Edits the single firm record for the firm id held in the application state. onCreateView
 * inflates the form, wires the save button and then calls loadData, which opens the data source,
 * copies the stored record into the fields and closes it again. Saving runs customValidateViews
 * first. Only when every field passes is a RecordFirm built from the widgets, written with
 * updateRecord, mirrored into the shared state as firm name and tax id, and persisted with
 * saveState. Each database use is bracketed by open and close on the same DataSourceFirm.
 */
package com.alnedor.cebelcamobi.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.datasources.DataSourceFirm;
import com.alnedor.cebelcamobi.records.RecordFirm;
import com.alnedor.cebelcamobi.utils.RawValidator;

public class FragmentFirmData extends Fragment {
/**
 * Created per view in onCreateView, and opened and closed around each load and save rather than
 * held open.
 */
private DataSourceFirm dataSource;
Button saveButton;
private ApplicationMy myApp;
View mainView;

  	@Override
  	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// get my application
		myApp = (ApplicationMy) this.getActivity().getApplication();
		dataSource = new DataSourceFirm(getActivity());
		mainView = inflater.inflate(R.layout.activity_firm_data, container, false);

		saveButton = mainView.findViewById(R.id.buttonSave);

		final Context ctx = getActivity().getApplicationContext();
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (customValidateViews()) {
					dataSource.open();
					// The id comes from the shared state, so the update targets the same row that
					// loadData read. The empty strings fill constructor slots this form does not
					// edit, and the bank account is the last argument.
					RecordFirm rf = new RecordFirm(myApp.state.getId_firm(), ""
							,((TextView)mainView.findViewById(R.id.editName)).getText().toString()
							,((TextView)mainView.findViewById(R.id.editTaxId)).getText().toString()
							,((CheckBox)mainView.findViewById(R.id.checkTaxReg)).isChecked()
							,((TextView)mainView.findViewById(R.id.editStreet)).getText().toString()
							,((TextView)mainView.findViewById(R.id.editPostal)).getText().toString()
							,((TextView)mainView.findViewById(R.id.editCity)).getText().toString()
							,"","",((TextView)mainView.findViewById(R.id.editBankacc)).getText().toString());
					dataSource.updateRecord(rf);
					// Name and tax id are copied into the shared state so it matches the saved
					// record; saveState below persists that state.
					myApp.state.setFirm(rf.getName());
					myApp.state.setTax_id(rf.getTax_id());

					Toast.makeText(ctx, "Nastavitve shranjene", Toast.LENGTH_SHORT).show();

					myApp.saveState();
					dataSource.close();
				}
			}
		});



		// Fields are filled after the listener is set, and the record read here is the one the
		// save button overwrites.
		loadData();
		return mainView;
	}

	/**
	 * Checks every field even after a failure, so all errors are shown together. Within one field
	 * the else-if chain reports only the first failed rule. Returns true only if no field set an
	 * error.
	 */
	protected boolean customValidateViews() {
		boolean b = true;
		String strv;

		View v;
		EditText editText;

		// name
		v = mainView.findViewById(R.id.editName);
		editText = (EditText) v;
		strv = editText.getText().toString();
		if (!RawValidator.required(strv)) {
			editText.setError("Obvezen vnos");
			b =  false;
		} else if (!RawValidator.lengthLessThan(strv,61)) {
			editText.setError("Vnesite manj kot 61 znakov");
			b =  false;
		}
		// tax id
		v = mainView.findViewById(R.id.editTaxId);
		editText = (EditText) v;
		strv = editText.getText().toString();
		if (!RawValidator.required(strv)) {
			editText.setError("Obvezen vnos");
			b =  false;
		} else if (!RawValidator.noSpaces(strv) || !RawValidator.noNewlines(strv)) {
			editText.setError("Odstranite presledke, nove vrstice");
			b =  false;
		} else if (!RawValidator.vatIdOrTaxNum(strv)) {
			editText.setError("Vnesite 8 cifer ali 2 črki in 8 cifer");
			b =  false;
		}
		// street
		v = mainView.findViewById(R.id.editStreet);
		editText = (EditText) v;
		strv = editText.getText().toString();
		if (!RawValidator.required(strv)) {
			editText.setError("Obvezen vnos");
			b =  false;
		} else if (!RawValidator.lengthLessThan(strv,101)) {
			editText.setError("Vnesite manj kot 101 znakov");
			b =  false;
		}
		// postal
		v = mainView.findViewById(R.id.editPostal);
		editText = (EditText) v;
		strv = editText.getText().toString();
		if (!RawValidator.required(strv)) {
			editText.setError("Obvezen vnos");
			b = false;
		} else if ((!RawValidator.length(strv, 4)) && (!RawValidator.length(strv, 5))) {
			editText.setError("Vnesite 4 ali 5 cifer");
			b = false;
		}
		// city
		v = mainView.findViewById(R.id.editCity);
		editText = (EditText) v;
		strv = editText.getText().toString();
		if (!RawValidator.required(strv)) {
			editText.setError("Obvezen vnos");
			b =  false;
		} else if (!RawValidator.lengthLessThan(strv,41)) {
			editText.setError("Vnesite manj kot 41 znakov");
			b =  false;
		}

		return b;
	}

  	@Override
	public void onResume(){
    	super.onResume();
	}

	@Override
	public void onStop(){
    	super.onStop();
	}



	/**
	 * Fields are left untouched when no record exists for the firm id. The data source is closed
	 * on both paths.
	 */
	public void loadData() {
		dataSource.open();

		RecordFirm rf = dataSource.getRecord(myApp.state.getId_firm());
		if (rf != null) {
			((TextView)mainView.findViewById(R.id.editName)).setText(rf.getName());
			((TextView)mainView.findViewById(R.id.editCity)).setText(rf.getCity());
			((TextView)mainView.findViewById(R.id.editPostal)).setText(rf.getPostal());
			((TextView)mainView.findViewById(R.id.editStreet)).setText(rf.getStreet());
			((TextView)mainView.findViewById(R.id.editTaxId)).setText(rf.getTax_id());
			((TextView)mainView.findViewById(R.id.editBankacc)).setText(rf.getBankacc());
			((CheckBox)mainView.findViewById(R.id.checkTaxReg)).setChecked(rf.isTax_reg());
		}

		dataSource.close();
	}
}
