/*
 * Runs the product list of a point-of-sale screen and adds tapped items to the current bill.
 * callOnCreate makes the item data source and wires the row click and long-click handlers.
 * callOnResume opens the data source and fills the list. When tag mode is on it also builds the
 * table spinner and the add-table button, and in every case it wires the search buttons. The
 * spinner, the add-table dialog and the bill calls read and write the shared ma.state (current tag
 * and bill id) and save it. callOnCreate must run before callOnResume, because dataSource is only
 * created there; callOnPause closes it again.
 */
package com.alnedor.cebelcamobi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnedor.cebelcamobi.activities.ActivityWAfterAddAction;
import com.alnedor.cebelcamobi.activities.BillBDialog;
import com.alnedor.cebelcamobi.adapters.AdapterShop;
import com.alnedor.cebelcamobi.datasources.DataSourceItem;
import com.alnedor.cebelcamobi.datasources.DataSourceTag;
import com.alnedor.cebelcamobi.records.RecordItem;
import com.alnedor.cebelcamobi.records.RecordSetup;
import com.alnedor.cebelcamobi.records.RecordTag;
import com.alnedor.cebelcamobi.utils.MyUtils;
import com.alnedor.cebelcamobi.utils.TableUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ManagerPOS1Shop implements AdapterView.OnItemClickListener {
	private DataSourceItem dataSource;
	/**
	 * Replaced on every callOnResume, so it always points at the activity that last resumed.
	 */
	Activity pthis;
	ListView listView;
	boolean tabbedMode;
	/**
	 * Category whose items are listed now; empty means the top level, which callOnBackPressed
	 * relies on.
	 */
	String currentTag = "";
	/**
	 * Row index of the last long-pressed item; -1 until a row is long-pressed.
	 */
	int selectedPosition = -1;
	/**
	 * Cursor behind the current list adapter, kept so it can be closed once a new one replaces it.
	 */
	private Cursor shownCursor;

	public ManagerPOS1Shop(Activity pthis, ListView listView, boolean tabbedMode) {
		this.pthis = pthis;
		this.listView = listView;
		this.tabbedMode = tabbedMode;
	}
	
	public void callOnCreate() {
		// Only creates the source; it is opened later in callOnResume or lazily in
		// addItemsOnSpinner1.
		dataSource = new DataSourceItem(pthis);
		listView.setOnItemClickListener(this);
		listView.setLongClickable(true);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				selectedPosition = position; // Save the selected position
				Cursor selectedItem = (Cursor) listView.getItemAtPosition(position);
				RecordItem itemRec = dataSource.cursorToRecord(selectedItem);
				// A long press always goes to the detail dialog, even for items that a normal
				// click would add straight away.
				showDetailAddDialog(itemRec);
				return true;
			}
		});
	}
	public void showDetailAddDialog(RecordItem itemRec) {
		// Rows with id 0 are category entries, not sellable items, so they get no dialog.
		if (itemRec.get_id()==0) { return; }
		Activity activity = pthis;
		BillBDialog billBDialog = new BillBDialog() {
			@Override
			public void onSubmit(TextView tvQuantity, TextView tvPrice, TextView tvNetPrice, TextView tvNote, Dialog dialog) {
				addItemToBillB(
						itemRec,
						MyUtils.parseDouble(tvQuantity.getText().toString()),
						MyUtils.parseDouble(tvPrice.getText().toString()),
						MyUtils.calcNetPrice(MyUtils.parseDouble(tvNetPrice.getText().toString()), itemRec.getTax()),
						tvNote.getText().toString(),
						false
				);
				dialog.cancel();
			}
		};
		// The last argument allows price editing only when the setup's change_price flag is above
		// zero.
		billBDialog.showBillBForm(activity, itemRec, null, (((ApplicationMy) pthis.getApplication()).getLastSetup()).getChange_price()>0);
	}

	/**
	 * Both buttons are optional in the layout; each one is wired only if found.
	 */
	void setupSearchInput() {
		Button button = pthis.findViewById(R.id.btSearch);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText searchInput = pthis.findViewById(R.id.etSearch);
					String query = searchInput.getText().toString();
					// Searches across all categories, with an empty category, using the typed
					// query.
					addItemsOnSpinner1("", query);
					searchInput.clearFocus();
					View currentFocus = pthis.getCurrentFocus();
					// Hides the soft keyboard through the window token of whatever view still
					// holds focus.
					if (currentFocus != null) { InputMethodManager imm = (InputMethodManager) pthis.getSystemService(Context.INPUT_METHOD_SERVICE); imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0); }
				}
			});
		}
		Button button1 = pthis.findViewById(R.id.btSearchReset);
		if (button1 != null) {
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText searchInput = pthis.findViewById(R.id.etSearch);
					searchInput.setText("");
					// Reset empties the field and lists the top level with no filter.
					addItemsOnSpinner1("", "");
					searchInput.clearFocus();
					View currentFocus = pthis.getCurrentFocus();
					if (currentFocus != null) { InputMethodManager imm = (InputMethodManager) pthis.getSystemService(Context.INPUT_METHOD_SERVICE); imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0); }
				}
			});
		}
	}

	/**
	 * Builds three parallel lists that share one index: the label shown, the tag's bill id and the
	 * tag's own id. Index 0 is the "choose table" placeholder, with both ids 0.
	 */
	public void setupLTagSpinner(Spinner spin) {
		DataSourceTag dataSourceLTag = new DataSourceTag(pthis);
		dataSourceLTag.open(); // Open the database connection
		ArrayList<RecordTag> tags = dataSourceLTag.getAllRecordsWBills();
		dataSourceLTag.close(); // Close the database connection
		ArrayList<String> spinnerData = new ArrayList<String>();
		ArrayList<Long> spinnerIds = new ArrayList<Long>();
		ArrayList<Long> spinnerIds2 = new ArrayList<Long>();
		spinnerData.add("[ IZBERI MIZO ]");
		spinnerIds.add(0L);
		spinnerIds2.add(0L);
		int selectedPos = 0; int counter = 1;
		ApplicationMy ma = (ApplicationMy) pthis.getApplication();
		RecordSetup recsetup = ma.getLastSetup();
		// When tags are entered directly, only tags that have a bill, plus the current tag, are
		// listed; otherwise every returned tag is listed.
		boolean show_closed = (recsetup!=null && recsetup.getEnter_tags_directly()>0);
		Long lastId = ma.state.getId_lTag();
		for (RecordTag rec : tags) {
			if (!show_closed || rec.getId_bill()>0 || (ma.state.getId_lTag()==rec.get_id())) {
					String scheduled_time = rec.getPickup_at();
					spinnerData.add(rec.getName() + ((scheduled_time != null && !scheduled_time.isEmpty()) ? (" " + scheduled_time) : ""));
					spinnerIds.add(rec.getId_bill());
					spinnerIds2.add(rec.get_id());
					// counter starts at 1 to skip the placeholder. Example: the placeholder, then
					// tag A filtered out, then the current tag B gives selectedPos 1.
					if (rec.get_id() == lastId) { selectedPos = counter; }
					counter++;
			}
		}
		ArrayAdapter<String> spinnersArrayAdapter = new ArrayAdapter<String>(pthis, R.layout.table_spinner_item, spinnerData) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				// Change background color based on id
				int bgcolor = ((spinnerIds.get(position)>0) ? 0xeeb32018 : 0xee33653a);
				TextView textView = (TextView) view.findViewById(R.id.text1);
				textView.setBackgroundColor(bgcolor);
				textView.setTextColor(Color.WHITE);
				return view;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// I want different style for the first item (position=0)
				TextView txtView = (TextView) view.findViewById(R.id.text1);
				if (position == 0) {
					txtView.setTextColor(MyUtils.getColorFromAttribute(pthis, R.attr.fontColorExclamation));
					txtView.setTextSize(18);
					txtView.setAllCaps(true);
					txtView.setPadding(30,30,30,30);
					txtView.setBackgroundColor(0x11ff0000);
				} else {
					// Keep your style for the rest
					txtView.setTextColor(0xffeeeeee);
					txtView.setTextSize(18);
					txtView.setAllCaps(false);
					txtView.setPadding(30,30,30,30);
					txtView.setBackgroundColor(0x00000000);

				}
				return view;
			}
		};
		spin.setAdapter(spinnersArrayAdapter);
		spin.setSelection(selectedPos);
		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				ApplicationMy ma = ((ApplicationMy) pthis.getApplication());
				Long pos = spinnerIds2.get(position);
				// Acts only when the picked tag differs from the stored one, so re-selecting the
				// same entry changes nothing.
				if (ma.state.getId_lTag() != pos) {
					Long pos2 = spinnerIds.get(position);
					ma.state.setId_lTag(pos);
					if (ma.state.getId_bill() != pos2) {
						ma.state.setId_bill(pos2);
						// A bill id of 0 means the tag has no bill yet, so a new bill is started.
						if (pos2 == 0) {
							((ApplicationMy) pthis.getApplication()).showProminentToast("Nov račun.");
						} else {
							((ApplicationMy) pthis.getApplication()).showProminentToast("Račun zamenjan.");
						}
						// Lets the host activity refresh its bill view after the switch.
						if (pthis != null && pthis instanceof ActivityWAfterAddAction) {
							((ActivityWAfterAddAction) pthis).afterAddItemAction();
						}
					}
					// The state is saved whenever the tag changes, even if the bill id stays the
					// same.
					ma.saveState();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
	}

	public void callOnResume(Activity activity) {
		this.pthis = activity;
		dataSource.open();
		addItemsOnSpinner1("", "");
		// With tag mode 0 the whole tag area is hidden and the spinner is never built.
		if (ApplicationMy.SETUP_LTagMode == 0) {
			LinearLayout llLTag = (LinearLayout) pthis.findViewById(R.id.work_buttonArea); llLTag.setVisibility(View.GONE);
		} else {
			Spinner spin = pthis.findViewById(R.id.tagspinner);
			setupLTagSpinner(spin); // I could prerequisite that spinner was added before calling this
			setupAddTableButton();
		}
		setupSearchInput();
	}

	private void setupAddTableButton() {
		Button btnAddTable = pthis.findViewById(R.id.btnAddTable);
		if (btnAddTable != null) {
			// The button is shown only when the setup allows entering tags directly.
			btnAddTable.setVisibility(((ApplicationMy)pthis.getApplication()).getLastSetup().getEnter_tags_directly()>0 ? View.VISIBLE : View.GONE);
			btnAddTable.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAddTableDialog();
				}
			});
		}
	}

	private void showAddTableDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(pthis);
		builder.setTitle("Dodaj novo mizo");
		final EditText input = new EditText(pthis);
		input.setHint("Vnesite številko mize");
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		builder.setView(input);
		builder.setPositiveButton("Dodaj", new DialogInterface.OnClickListener()  {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String tableNumber = input.getText().toString().trim();
				// Blank input closes the dialog without doing anything.
				if (!tableNumber.isEmpty()) {
					ApplicationMy ma = (ApplicationMy) pthis.getApplication();
					// This adds new tag
					long newTag = addNewTable(tableNumber);
					// The new table becomes the current tag with bill 0, so the next item starts a
					// new bill on it.
					ma.state.setId_lTag(newTag);
					ma.state.setId_bill(0L);
					ma.saveState();
					// Add or update entry in the Spinner
					Spinner spin = pthis.findViewById(R.id.tagspinner);
					setupLTagSpinner(spin);

					if (pthis instanceof ActivityWAfterAddAction) {
						((ActivityWAfterAddAction) pthis).afterAddItemAction();
					}
				}
			}
		});
		builder.setNegativeButton("Prekliči", new DialogInterface.OnClickListener()  {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	private long addNewTable(String tableNumber) {
		// Get the current time as a string
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		// The table name is the typed number followed by the current hour and minute in HH:mm
		// form, e.g. "5" plus a space and the time.
		String currentTime = sdf.format(new Date());
		// Name of the new table by concatenating the input table number with the current time
		String tableName = tableNumber + " " + currentTime;
		// Add the new table to the database and get its ID
		long newTag = TableUtils.addNewTable(pthis, tableName, true);
		// Update the Spinner
		Spinner spin = pthis.findViewById(R.id.tagspinner);
		setupLTagSpinner(spin);

		return newTag;
	}

	public void callOnPause() {
		dataSource.close();
	}

	public void addItemsOnSpinner1(String itemCategory, String search) {
		currentTag = itemCategory;
		ApplicationMy ma = (ApplicationMy)pthis.getApplication();
		if (!dataSource.isOpen()) { dataSource.open(); }
		ma.asignColorsToTags(dataSource.getAllTags());
		// Uses the listing grouped by tags when the display mode is nonzero and there is no search
		// text; otherwise it uses the query filtered by category and search text.
		Cursor valuesCur = ((ApplicationMy.SETUP_ItemDisplayMode!=0) && (search.isEmpty())) ? dataSource.getAllRecordsAndTagsCur(itemCategory) : dataSource.getAllRecordsCur2(itemCategory, search);
		listView.setAdapter(new AdapterShop(pthis, R.layout.view_projects, valuesCur, 0, ma));
		// The old cursor is closed only after the new adapter is set, so the list never points at
		// a closed cursor.
		if (shownCursor != null && !shownCursor.isClosed()) { shownCursor.close(); }
		shownCursor = valuesCur;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		callOnItemClick(position);
	}
	/**
	 * Weighted items go to the Bluetooth scale when scale mode is on, or to the detail dialog when
	 * it is off. Every other item is added as one unit.
	 */
	public void callOnItemClick(int position) {
		ApplicationMy ma = (ApplicationMy)pthis.getApplication();
		RecordSetup recSetup = ma.getLastSetup();
		Cursor selectedItem = (Cursor) listView.getItemAtPosition(position);
		RecordItem itemRec = dataSource.cursorToRecord(selectedItem);
		if (itemRec.isWeighted()) {
			if (recSetup != null && recSetup.getScale_mode() >0) {
				if (ma.blueToothWrap != null && ma.blueToothWrap.isConnected()) {
					// Sends the item's gross price, encoded for the scale, together with the item
					// record.
					String message = LibelaScale.encodeMessage(itemRec.getBrutoPrice());
					ma.blueToothWrap.sendMessage(message, itemRec);
				} else {
					((ApplicationMy) pthis.getApplication()).showProminentToast("Poveži Libela tehtnico.");
				}
			} else {
				showDetailAddDialog(itemRec);
			}
		} else {
			addItemToBillB(itemRec);
		}
	}
	/**
	 * Adds one unit with price 0.0, no net price, an empty note and edit off.
	 */
	public void addItemToBillB(RecordItem itemRec) {
		addItemToBillB(itemRec, 1.0, 0.0, null, "",false);
	}

	public void addItemToBillB(RecordItem itemRec, Double quantity) {
		addItemToBillB(itemRec, quantity, 0.0, null, "",false);
	}

	/** @noinspection UnnecessaryLocalVariable*/
	public void addItemToBillB(RecordItem itemRec, Double quantity, Double totalPrice, Double totalNetPrice, String note, boolean edit) {
		ApplicationMy ma = ((ApplicationMy) pthis.getApplication());
		// Category rows carry the category name with two characters of padding on each side, which
		// are stripped before that category is listed. For a 9-character name, indexes 2 to 6
		// remain.
		if (itemRec.get_id() == 0) {
			String name = itemRec.getName();
			int size = name.length();
			name = name.substring(2, size-2);
			addItemsOnSpinner1(name, "");
			return;
		}
		// pthis is cast to ActivityWAfterAddAction, so the host activity must implement it for
		// this call.
		long rc = ma.addItemToBillB2(itemRec, quantity, totalPrice, totalNetPrice, note, edit, (ActivityWAfterAddAction) pthis, tabbedMode, false);
		Button btnAddTable = pthis.findViewById(R.id.btnAddTable);
		// When the add returns -1 and the layout has an add-table button, the user is asked to
		// create a table.
		if (rc == -1 && btnAddTable != null) {
			showAddTableDialog();
		}
	}

	/**
	 * Returns false when it used the back press to go from a category back to the top level.
	 * Returns true when already at the top, so the caller handles the press.
	 */
	public boolean callOnBackPressed() {
		if (!currentTag.equals("")) {
			addItemsOnSpinner1("", "");
		} else {
			return true;
		}
		return false;
	}
}
