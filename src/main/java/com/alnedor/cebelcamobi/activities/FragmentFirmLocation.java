/*
 * Manages the sales locations of the current firm in the list-and-form screen of
 * AbstractFragmentFlat, which calls the provide methods for its data source, new records, list
 * adapter, layouts and cursor. It also uses the field specs and spinner mappings to move values
 * between widgets and records. A type spinner switches a block of address fields on and off, and
 * validation checks those fields only when that type is picked. Registration goes from
 * registerAtFURS through an optional confirmation to registerAtFURS_step2 and the application's
 * fiscalisator, with afterTaskFinished handling the outcome. When the location selected in the app
 * state is updated or deleted, another registered, open location is chosen in its place.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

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

public class FragmentFirmLocation extends AbstractFragmentFlat<RecordLocation> implements ActivityWithAsyncTask {
	/**
	 * Parallel lists filled by setupSpinner: names holds the labels shown and ids holds the stored
	 * type codes, matched by index.
	 */
	ArrayList<String> names = new ArrayList();
	ArrayList<String> ids = new ArrayList();

	@Override
	protected InterfaceDataSourceMy<RecordLocation> provideDataSource() {
		return new DataSourceLocation(getActivity());
	}

	@Override
	protected RecordLocation provideRecord(String mainString) {
		// A new location starts with id 0, the current firm id and the typed name. Its address
		// fields are empty, its type is "C" and all flags are false.
		return new RecordLocation(0, myApp.state.getId_firm(), mainString, "", "", "", "", "", "", "", "", "", false, "C", false, false);
	}

	@Override
	protected ResourceCursorAdapter provideMainListAdapter(Cursor c) {
		// The adapter gets the test and no-fiscal mode flags from state, and this fragment as its
		// ActivityWithAsyncTask.
		return new AdapterSalesLocation(getActivity(), provideListLayout(), c, 0, myApp.state.isTest_mode(), myApp.state.isANYNofiscal_mode(), this);
	}

	@Override
	protected int provideMainLayout() {return R.layout.activity_location;}

	@Override
	protected int provideListLayout() {return R.layout.view_sales_location;}

	@Override
	protected ArrayList<FieldSpec> getFieldSpecs() {
		// Each spec ties a widget id and its kind to a record field name. "type" is the only name
		// the two spinner mapping methods below accept.
		ArrayList<FieldSpec> ret = new ArrayList();
		ret.add(new FieldSpec(R.id.fieldName,FieldSpec.ViewType.EDITTEXT,"name"));
		ret.add(new FieldSpec(R.id.fieldRegName,FieldSpec.ViewType.EDITTEXT,"reg_name"));
		ret.add(new FieldSpec(R.id.fieldCadastral, FieldSpec.ViewType.EDITTEXT,"cadastral"));
		ret.add(new FieldSpec(R.id.fieldBuilding, FieldSpec.ViewType.EDITTEXT,"building"));
		ret.add(new FieldSpec(R.id.fieldBuildingSection, FieldSpec.ViewType.EDITTEXT,"building_section"));
		ret.add(new FieldSpec(R.id.fieldStreet, FieldSpec.ViewType.EDITTEXT,"street"));
		ret.add(new FieldSpec(R.id.fieldHouseNum, FieldSpec.ViewType.EDITTEXT,"house_num"));
		ret.add(new FieldSpec(R.id.fieldCommunity, FieldSpec.ViewType.EDITTEXT,"community"));
		ret.add(new FieldSpec(R.id.fieldCity, FieldSpec.ViewType.EDITTEXT,"city"));
		ret.add(new FieldSpec(R.id.fieldPostal, FieldSpec.ViewType.EDITTEXT,"postal"));
		ret.add(new FieldSpec(R.id.spinnerType, FieldSpec.ViewType.SPINNER,"type"));
		ret.add(new FieldSpec(R.id.checkClosedOnFURS, FieldSpec.ViewType.CHECKBOX,"closed_on_furs"));

		return ret;
	}

	@Override
	protected boolean customValidateViews(ArrayList<View> views) {
		boolean b = true;

		// This is the spinner position, not the type code: position 1 is the entry whose id is "B"
		// in setupSpinner.
		int type = ((Spinner)mainView.findViewById(R.id.spinnerType)).getSelectedItemPosition();
		View v;
		EditText editText;

		String strv, errMsg;
		for(int i=0; i<views.size(); i++) {
			errMsg = "";
			v = views.get(i);
			switch (views.get(i).getId()) {
				case R.id.fieldName:
				case R.id.fieldRegName:
					editText = ((EditText)v);
					strv = editText.getText().toString();
					// Checks run in order and stop at the first failure. For example, "AB C" gets
					// the spaces message before any length or character rule is tried.
					if (!RawValidator.required(strv)) {
						errMsg = "Obvezen vnos";
					} else if (!RawValidator.noSpaces(strv)) {
						errMsg = "Vnesite brez presledkov";
					} else if (!RawValidator.lengthLessThan(strv,9)) {
						errMsg = "Vnesite manj kot 9 znakov";
					} else if (!RawValidator.asciiCharsAndNums(strv)) {
						errMsg = "Le črke brez šumnikov in števke";
					} else {
						errMsg = "";
					}
					break;
			}
				// "Nepremični prostor" needs the extra address fields
				if (type == 1) {
					// The name fields are not listed in this switch, so a message set for them by
					// the first switch is kept.
					switch (views.get(i).getId()) {
						case R.id.fieldCadastral:
							strv = ((EditText) v).getText().toString();
							// Cadastral and building section both need an integer and pass 5 to
							// lengthLessThan; building passes 6.
							if (!RawValidator.integer(strv)) {
								errMsg = "Vnesite številsko vrednost";
							} else if (!RawValidator.lengthLessThan(strv,5)) {
								errMsg = "Vnesite manj kot 5 cifer";
							}
							break;
						case R.id.fieldBuilding:
							strv = ((EditText) v).getText().toString();
							if (!RawValidator.integer(strv)) {
								errMsg = "Vnesite številko vrednost";
							} else if (!RawValidator.lengthLessThan(strv,6)) {
								errMsg = "Vnesite manj kot 6 cifer";
							}
							break;
						case R.id.fieldBuildingSection:
							strv = ((EditText) v).getText().toString();
							if (!RawValidator.integer(strv)) {
								errMsg = "Vnesite številsko vrednost";
							} else if (!RawValidator.lengthLessThan(strv,5)) {
								errMsg = "Vnesite manj kot 5 cifer";
							}
							break;
						case R.id.fieldStreet:
							strv = ((EditText) v).getText().toString();
							if (!RawValidator.required(strv)) {
								errMsg = "Obvezen podatek";
							}
							break;
						case R.id.fieldHouseNum:
							strv = ((EditText) v).getText().toString();
							// The house number goes through houseNum only and is not marked
							// required here.
							if (!RawValidator.houseNum(strv)) {
								errMsg = "Lahko vsebuje le cifre in črko";
							}
							break;
						case R.id.fieldCommunity:
							strv = ((EditText) v).getText().toString();
							if (!RawValidator.required(strv)) {
								errMsg = "Obvezen podatek";
							}
							break;
						case R.id.fieldCity:
							strv = ((EditText) v).getText().toString();
							if (!RawValidator.required(strv)) {
								errMsg = "Obvezen podatek";
							}
							break;
						case R.id.fieldPostal:
							strv = ((EditText) v).getText().toString();
							// Both the integer check and the length-4 check must pass; failing
							// either one gives the same message.
							if ((!RawValidator.integer(strv)) || (!RawValidator.length(strv, 4))) {
								errMsg = "Vnesite poštno št.";
							}
							break;
					}
				}
			// An empty message means the view passed or was not checked at all.
			if (!errMsg.isEmpty()) {
				((EditText) v).setError(errMsg);
				b = false;
			}
		}

		return b;
	}

	@Override
	protected Cursor provideCursorForMainList() {
		// Only locations of the firm in the app state are listed, with its id bound as a string
		// parameter.
		return dataSource.getAllRecordsByCur("id_firm = ?", ""+myApp.state.getId_firm());
	}

	/**
	 * Reads the location under the given cursor and the current firm before asking anything. A
	 * location flagged closed_on_furs needs a yes in the confirmation dialog before step 2, and
	 * the no button does nothing. Other locations go straight to step 2.
	 */
	public void registerAtFURS(Cursor selectedCursor) {
		final RecordLocation location = dataSource.cursorToRecord(selectedCursor);

		// An anonymous DataSourceFirm whose withOpenDbRecord looks up the firm id from state;
		// goGetRecord returns that record.
		final RecordFirm firm = new DataSourceFirm(getActivity()) {
			@Override
			public RecordFirm withOpenDbRecord() {
				return getRecord(myApp.state.getId_firm());
			}
		}.goGetRecord();

		if (location.isClosed_on_furs()) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							registerAtFURS_step2(location, firm);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							//No button clicked
							break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.confirm_close_location).setPositiveButton(R.string.yes, dialogClickListener)
					.setNegativeButton(R.string.no, dialogClickListener).show();


		} else {

			registerAtFURS_step2(location, firm);
		}
	}

	public void registerAtFURS_step2(final RecordLocation location, RecordFirm firm) {
		// Outside test mode, a name or register name containing TEST in any case is refused. For
		// example, "Test1" becomes "TEST1" and is blocked. In test mode every location is passed
		// on to the fiscalisator.
		if (myApp.state.isTest_mode() == false && (location.getName().toUpperCase().contains("TEST") || location.getReg_name().toUpperCase().contains("TEST"))) {
			Toast.makeText(getActivity(), "Prostora ki v oznaki vsebuje TEST ne morete potrditi.", Toast.LENGTH_LONG).show();
		} else {
			myApp.fiscalisator.registerLocationToFurs(this, location, firm);
		}
	}

	@Override
	public void afterTaskFinished(Command op, boolean success) {
		// The list is reloaded only when the task reports success; a failure leaves it as it was.
		if (success) {
			refreshMainList();
		}
	}

	@Override
	protected void postOnCreate() {
		// The type spinner gets its adapter and listener here, after the main view exists.
		Spinner typeSpinner = mainView.findViewById(R.id.spinnerType);
		setupSpinner(typeSpinner,0);

	}

	@Override
	protected void onSetFormFields(boolean showCheckoutFiscals, RecordLocation record) {
		// Name and register name are locked while showCheckoutFiscals is true.
		mainView.findViewById(R.id.fieldName).setEnabled(!showCheckoutFiscals);
		mainView.findViewById(R.id.fieldRegName).setEnabled(!showCheckoutFiscals);
		// determine if location editable
		boolean nonEditable = false;
		// A location is locked only when it is closed_on_furs and also registered in the active
		// mode: registered_test in test mode, registered otherwise.
		if (record.isClosed_on_furs()) {
			nonEditable = myApp.state.isTest_mode() ? record.isRegistered_test() : record.isRegistered();
		}
		mainView.findViewById(R.id.buttonAdd).setEnabled(!nonEditable);
		mainView.findViewById(R.id.checkClosedOnFURS).setEnabled(!nonEditable);
	}

	/**
	 * The order of the adds sets the positions: 0 is "A", 1 is "B" and 2 is "C". Validation and
	 * field visibility both rely on position 1 being "B".
	 */
	void setupSpinner(Spinner spinner, int pos){

		names.add("A - premičen objekt");
		ids.add("A");
		names.add("Nepremični prostor");
		ids.add("B");
		names.add("C - elektronska naprava");
		ids.add("C");

		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, names);

		spinner.setAdapter(adapter);

		// if selected "Nepremični prostor", show special fields
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 1 shows the extra address labels and fields. Any other position hides
				// them with GONE, so they take no space.
				setFormFieldsVisibility(position == 1 ? View.VISIBLE : View.GONE);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	protected void setFormFieldsVisibility(int visibility) {
		mainView.findViewById(R.id.fieldCadastralLbl).setVisibility(visibility);
		mainView.findViewById(R.id.fieldBuildingLbl).setVisibility(visibility);
		mainView.findViewById(R.id.fieldBuildingSectionLbl).setVisibility(visibility);
		mainView.findViewById(R.id.fieldStreetLbl).setVisibility(visibility);
		mainView.findViewById(R.id.fieldHouseNumLbl).setVisibility(visibility);
		mainView.findViewById(R.id.fieldCommunityLbl).setVisibility(visibility);
		mainView.findViewById(R.id.fieldCityLbl).setVisibility(visibility);
		mainView.findViewById(R.id.fieldPostalLbl).setVisibility(visibility);
		mainView.findViewById(R.id.fieldCadastral).setVisibility(visibility);
		mainView.findViewById(R.id.fieldBuilding).setVisibility(visibility);
		mainView.findViewById(R.id.fieldBuildingSection).setVisibility(visibility);
		mainView.findViewById(R.id.fieldStreet).setVisibility(visibility);
		mainView.findViewById(R.id.fieldHouseNum).setVisibility(visibility);
		mainView.findViewById(R.id.fieldCommunity).setVisibility(visibility);
		mainView.findViewById(R.id.fieldCity).setVisibility(visibility);
		mainView.findViewById(R.id.fieldPostal).setVisibility(visibility);
	}

	@Override
	protected String getSpinnerValueFromPosition(String fieldName, int pos) {
		switch (fieldName) {
			case "type":
				return ids.get(pos);
			default:
				throw new NullPointerException("Spinner name not recognised: "+fieldName);

		}
	}

	@Override
	protected int getSpinnerPositionFromValue(String fieldName, String value) {
		switch (fieldName) {
			case "type":
				return ids.indexOf(value);
			default:
				throw new NullPointerException("Spinner name not recognised: "+fieldName);

		}

	}

	/**
	 * Select one of the registered, not-closed locations.
	 * Select current or test, depending what is active at the moment.
	 * If can't find where to select, select none.
	 */
	private void determineNewSelectedLocation() {
		// The condition is built from state: only locations of the current firm are considered,
		// and in test mode it ends in "registered_test", otherwise in "registered". The first match
		// wins. With no match the selection is cleared to id 0 and empty names, and state is saved
		// either way.
		ArrayList<RecordLocation> list = dataSource.getAllRecordsBy2("id_firm = ? and not closed_on_furs and registered"+(myApp.state.isTest_mode() ? "_test" : ""), new String[]{""+myApp.state.getId_firm()});
		if (list.size() > 0) {
			RecordLocation rl = list.get(0);
			myApp.state.setId_location(rl.get_id());
			myApp.state.setLocation(rl.getName());
			myApp.state.setRegister(rl.getReg_name());
		} else {
			myApp.state.setId_location(0);
			myApp.state.setLocation("");
			myApp.state.setRegister("");
		}
		myApp.saveState();
	}

	@Override
	protected void afterDeleteRecord(RecordLocation dRec) {
		// Only a change to the currently selected location triggers a reselection; other records
		// leave the selection alone.
		if (dRec.get_id() == myApp.state.getId_location()) {
			determineNewSelectedLocation();
		}
	}

	@Override
	protected void afterUpdateRecord(RecordLocation dRec) {
		// The updated record may no longer match the registered, open condition, so the selection
		// is recomputed the same way as after a delete.
		if (dRec.get_id() == myApp.state.getId_location()) {
			determineNewSelectedLocation();
		}
	}
}
