/*
 * Lists the stored items and edits them in a form that stays hidden until needed. The add button
 * works in two phases: the first press clears and shows the form, and the second press saves the
 * form as a new or updated record. Tapping a row loads that record into the form for editing, and
 * long-pressing a row asks before deleting it. The editedItemId field decides between adding (0)
 * and updating (positive id). The data source is opened in onResume and closed in onPause, and the
 * list adapter is rebuilt from a fresh cursor after every change.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.adapters.AdapterItem;
import com.alnedor.cebelcamobi.datasources.DataSourceFirm;
import com.alnedor.cebelcamobi.datasources.DataSourceItem;
import com.alnedor.cebelcamobi.records.RecordFirm;
import com.alnedor.cebelcamobi.records.RecordItem;
import com.alnedor.cebelcamobi.records.RecordSetup;
import com.alnedor.cebelcamobi.utils.MyUtils;

public class ActivityPOS2Item extends TwoThemeListActivity {

	ApplicationMy myApp;
	private DataSourceItem dataSource;
	Button addButton;
	LinearLayout formArea;
	/**
	 * Zero means the next save adds a record. onListItemClick sets it to the tapped record's id so
	 * the next save updates that record, and opening an empty form resets it to zero.
	 */
	private long editedItemId = 0l;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myApp = (ApplicationMy)getApplication();
				
		setContentView(R.layout.activity_pos2_item);
		
		formArea = (LinearLayout)findViewById(R.id.formItem);
		// The form starts hidden, and its visibility is what the add button checks to choose
		// between opening the form and saving it.
		formArea.setVisibility(View.GONE);
		
		// tax view hiding
		RecordFirm firm = new DataSourceFirm(this){
			@Override
			public RecordFirm withOpenDbRecord() { return getRecord(myApp.state.getId_firm()); }
			}.goGetRecord();	
		if(!firm.isTax_reg()) {
			EditText tax = (EditText)findViewById(R.id.fieldTax);
			tax.setVisibility(View.GONE);			
		}
		RecordSetup setup = myApp.getLastSetup();
		// The net/gross price toggle is only offered to tax-registered firms whose setup has a
		// non-zero neto_bruto_price.
		if(!firm.isTax_reg() || setup.getNeto_bruto_price() == 0) {
			ToggleButton toggleNetto = (ToggleButton)findViewById(R.id.tbNetBrutto);
			toggleNetto.setVisibility(View.GONE);
		}
		// A setup value of zero for barcode, scale or barcode-quantity mode hides the matching
		// control.
		if(setup.getBarcode_mode() == 0) {
			EditText barcode = (EditText)findViewById(R.id.fieldBarCode);
			barcode.setVisibility(View.GONE);
		}
		if(setup.getScale_mode() == 0) {
			ToggleButton tbWeighted = (ToggleButton)findViewById(R.id.tbWeighted);
			tbWeighted.setVisibility(View.GONE);
		}
		if(setup.getBarcode_qty_entry_mode() == 0) {
			CheckBox cbBarcodeQuantity = (CheckBox)findViewById(R.id.tbBarcodeQty);
			cbBarcodeQuantity.setVisibility(View.GONE);
		}
		
		addButton = (Button)findViewById(R.id.buttonAdd);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View argView) {
				final Button button = (Button)argView;
				EditText fName = (EditText)findViewById(R.id.fieldName);
				EditText fTax = (EditText)findViewById(R.id.fieldTax);
				EditText fPrice = (EditText)findViewById(R.id.fieldPrice);
				EditText fTag = (EditText)findViewById(R.id.fieldTag);
				ToggleButton tbNetBrutto = (ToggleButton)findViewById(R.id.tbNetBrutto);
				EditText fBarCode = (EditText)findViewById(R.id.fieldBarCode);
				ToggleButton tbWeighted = (ToggleButton)findViewById(R.id.tbWeighted);
				CheckBox cbHidden = (CheckBox)findViewById(R.id.tbHidden);
				CheckBox cbBarcodeQuantity = (CheckBox)findViewById(R.id.tbBarcodeQty);
				// The form is hidden, so this press resets every field, clears editedItemId and
				// shows an empty form labelled for adding.
				if(formArea.getVisibility() == View.GONE) {
					editedItemId = 0l;
					fName.setText("");
					fTax.setText("");
					fPrice.setText("");
					fTag.setText("");
					tbNetBrutto.setChecked(true);
					fBarCode.setText("");
					tbWeighted.setChecked(false);
					cbHidden.setChecked(false);
					cbBarcodeQuantity.setChecked(false);
					button.setText(getString(R.string.add));
					formArea.setVisibility(View.VISIBLE);
				} else {
					// add/update record
					AdapterItem adapter = (AdapterItem) getListAdapter();
					// When the toggle is checked, the entered price is treated as gross and
					// converted to net with the entered tax before it is stored. The record's net
					// flag is stored as the inverse of the toggle.
					double tax = MyUtils.parseDouble(fTax.getText().toString());		
					double price = MyUtils.parseDouble(fPrice.getText().toString());
					if(tbNetBrutto.isChecked()) price = MyUtils.calcNetPrice(price, tax);
					String barcode = fBarCode.getText().toString();
				
					// A positive id means an update. The record is built with id 0 and then given
					// the edited id so that updateRecord targets that row.
					if(editedItemId>0) { // update
						RecordItem itemRecord = new RecordItem(0, fName.getText().toString(), tax, price, 
								fTag.getText().toString(), (fBarCode==null ? "" : barcode), !tbNetBrutto.isChecked(),
								tbWeighted.isChecked(), cbHidden.isChecked(), cbBarcodeQuantity.isChecked());
						itemRecord.set_id(editedItemId);
						dataSource.updateRecord(itemRecord);
					    Toast.makeText(getApplicationContext(), "Spremenjen: "+itemRecord.getName(),
					            Toast.LENGTH_SHORT).show();
					} else { // add
						dataSource.addRecord(new RecordItem(0, fName.getText().toString(), tax, price, 
								fTag.getText().toString(), (fBarCode==null ? "" : barcode), !tbNetBrutto.isChecked(),
								tbWeighted.isChecked(), cbHidden.isChecked(), cbBarcodeQuantity.isChecked()));
						Toast.makeText(getApplicationContext(), "Dodan: "+fName.getText().toString(),
					            Toast.LENGTH_SHORT).show();
					} 
					// The adapter gets a new cursor so the list shows the change, and the form is
					// hidden again with the button relabelled for a new entry.
					adapter.changeCursor(dataSource.getAllRecordsCur());
					adapter.notifyDataSetChanged();
					formArea.setVisibility(View.GONE);
					button.setText(getString(R.string.new_entry));
				}
			}
        });
        //long click for quick adding similar items
		addButton.setOnLongClickListener(new View.OnLongClickListener() {
			// When the form is open, this adds another record from the current form contents and
			// leaves the form and its fields unchanged, so similar items can be added by editing a
			// field and long-pressing again. It always adds, even while a record is being edited.
			// Returning true consumes the press so the normal click does not also run, including
			// when the form is hidden and nothing is done.
			public boolean onLongClick(View argView) {
				if(formArea.getVisibility() != View.GONE) {
					AdapterItem adapter = (AdapterItem) getListAdapter();
					EditText fName = (EditText)findViewById(R.id.fieldName);
					EditText fTax = (EditText)findViewById(R.id.fieldTax);
					EditText fPrice = (EditText)findViewById(R.id.fieldPrice);
					EditText fTag = (EditText)findViewById(R.id.fieldTag);
					ToggleButton tbNetBrutto = (ToggleButton)findViewById(R.id.tbNetBrutto);
					EditText fBarCode = (EditText)findViewById(R.id.fieldBarCode);
					ToggleButton tbWeighted = (ToggleButton)findViewById(R.id.tbWeighted);
					CheckBox cbHidden = (CheckBox)findViewById(R.id.tbHidden);
					CheckBox cbBarcodeQuantity = (CheckBox)findViewById(R.id.tbBarcodeQty);

					double tax = MyUtils.parseDouble(fTax.getText().toString());		
					double price = MyUtils.parseDouble(fPrice.getText().toString());
					if(tbNetBrutto.isChecked()) price = MyUtils.calcNetPrice(price, tax);
					// add new record
					dataSource.addRecord(new RecordItem(0, fName.getText().toString(), tax, price, 
							fTag.getText().toString(), fBarCode.getText().toString(), !tbNetBrutto.isChecked(),
							tbWeighted.isChecked(), cbHidden.isChecked(), cbBarcodeQuantity.isChecked()));
					adapter.changeCursor(dataSource.getAllRecordsCur());
					adapter.notifyDataSetChanged();
					Toast.makeText(getApplicationContext(), "Dodan: "+fName.getText().toString(),
				            Toast.LENGTH_SHORT).show();
				}
				return true;
			}
        });
		
		// The listeners above only use dataSource when clicked, and onResume opens it before the
		// list can be touched.
		dataSource = new DataSourceItem(this);
		ListView lv = getListView();
		lv.setLongClickable(true);		
		final Context context = this;
		
		getListView().setOnItemLongClickListener(
		    new AdapterView.OnItemLongClickListener() {
		    
				@Override
				public boolean onItemLongClick(AdapterView<?> adapter,
						View view, int position, long id) {
					// The adapter's item at this position is its cursor moved to that row, and
					// this cursor is turned into a record before the dialog is shown.
					Cursor item = (Cursor)((ListView)adapter).getItemAtPosition(position);
					final RecordItem itemRecord = dataSource.cursorToRecord(item);
					
					final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					            //Yes button clicked
    							AdapterItem adapter = (AdapterItem) getListAdapter();
    							
    							// After the confirmed delete, a fresh cursor replaces the old one
    							// so the removed row disappears from the list.
    							dataSource.deleteRecord(itemRecord);
    							Toast.makeText(getApplicationContext(), "Izbrisano: "+itemRecord.getName(),
    						            Toast.LENGTH_SHORT).show();
    							adapter.changeCursor(dataSource.getAllRecordsCur());
    							adapter.notifyDataSetChanged();
						        break;
					        case DialogInterface.BUTTON_NEGATIVE:
					            //No button clicked
					        	break;
					        }
					    }
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(R.string.confirm_delete).setPositiveButton(R.string.yes, dialogClickListener)
					    .setNegativeButton(R.string.no, dialogClickListener).show();					

					return true;
				}
		    }
		);

		
	
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Cursor item = (Cursor)l.getItemAtPosition(position);
		RecordItem itemRecord = dataSource.cursorToRecord(item);
		// show item record hidden view form
		formArea.setVisibility(View.VISIBLE);
		// fill data
		EditText fName = (EditText)findViewById(R.id.fieldName);
		EditText fTax = (EditText)findViewById(R.id.fieldTax);
		EditText fPrice = (EditText)findViewById(R.id.fieldPrice);
		EditText fTag = (EditText)findViewById(R.id.fieldTag);
		ToggleButton tbNetBrutto = (ToggleButton)findViewById(R.id.tbNetBrutto);
		EditText fBarCode = (EditText)findViewById(R.id.fieldBarCode);
		ToggleButton tbWeighted = (ToggleButton)findViewById(R.id.tbWeighted);
		CheckBox cbHidden = (CheckBox)findViewById(R.id.tbHidden);
		CheckBox cbBarcodeQuantity = (CheckBox)findViewById(R.id.tbBarcodeQty);
		
		fName.setText(itemRecord.getName());		
		fTax.setText(""+itemRecord.getTax());
		// Net-mode items show their stored price unchanged, while other items show it converted
		// back to gross with their tax. This mirrors the net conversion done on save.
		fPrice.setText( ""+(itemRecord.isNet_price_mode()? itemRecord.getPrice() : MyUtils.calcGrossPrice(itemRecord.getPrice(), itemRecord.getTax())) );
		fTag.setText(itemRecord.getTag());
		tbNetBrutto.setChecked(!itemRecord.isNet_price_mode());
		fBarCode.setText(itemRecord.getBarcode());
		tbWeighted.setChecked(itemRecord.isWeighted());
		cbHidden.setChecked(itemRecord.isHidden());
		cbBarcodeQuantity.setChecked(itemRecord.isBarcode_qty());
		// change button text
		addButton = (Button)findViewById(R.id.buttonAdd);
		addButton.setText(getString(R.string.save));
		// save item record id
		editedItemId = itemRecord.get_id();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putLong("form_record_id", editedItemId);
		outState.putBoolean("form_open", (formArea.getVisibility() == View.VISIBLE));
		outState.putCharSequence("form_button_text", addButton.getText());
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Restores what onSaveInstanceState stored. A missing id defaults to 0, which means
		// adding.
		super.onRestoreInstanceState(state);
		
		editedItemId = state.getLong("form_record_id", 0);
		formArea.setVisibility(state.getBoolean("form_open")? View.VISIBLE : View.GONE);
		if(state.containsKey("form_button_text"))
			addButton.setText(state.getCharSequence("form_button_text"));
	}
	
	@Override
	public void onBackPressed() {
		formArea = (LinearLayout)findViewById(R.id.formItem);
		if(formArea.getVisibility() == View.GONE) {
	        super.onBackPressed();		
	        finish();
		} else {
			formArea.setVisibility(View.GONE);
			addButton = (Button)findViewById(R.id.buttonAdd);
			addButton.setText(getString(R.string.new_item));
		}
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// Opens the data source that onPause closes. The old adapter's cursor is detached with
		// changeCursor(null) before a new adapter is built on a fresh cursor.
		dataSource.open();

		AdapterItem oldAdapter = (AdapterItem) getListAdapter();
		if(oldAdapter != null) oldAdapter.changeCursor(null);

		AdapterItem adapter = new AdapterItem(this,
		        R.layout.view_item_row, dataSource.getAllRecordsCur(), 0);
		
		setListAdapter(adapter);
		
		RecordSetup setup = myApp.getLastSetup();
		// The barcode field is hidden again using the latest setup, since that setup may have
		// changed while the activity was paused.
		if(setup.getBarcode_mode() == 0) {
			EditText barcode = (EditText)findViewById(R.id.fieldBarCode);
			barcode.setVisibility(View.GONE);
		}

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Closes the data source and pairs with the open call in onResume.
		dataSource.close();
	}
}
