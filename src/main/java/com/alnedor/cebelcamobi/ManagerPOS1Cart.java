/*
 * Drives the list of lines on the current bill. It fills a ListView from DataSourceBillB, lets the
 * user edit a line by tapping it or delete it by long-pressing it, and keeps the total and table
 * labels in step with the data. callOnCreate must run first, because it creates the data source
 * and the application reference that every other method uses. callOnResume opens the database and
 * builds the adapter, and callOnPause closes the database again. Edits and deletions are refused
 * when the current bill is closed or the line belongs to another bill, and each successful change
 * ends in refreshSums.
 */
package com.alnedor.cebelcamobi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.cebelcamobi.activities.ActivityWAfterAddAction;
import com.alnedor.cebelcamobi.activities.BillBDialog;
import com.alnedor.cebelcamobi.adapters.AdapterBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceItem;
import com.alnedor.cebelcamobi.records.RecordBillB;
import com.alnedor.cebelcamobi.records.RecordItem;
import com.alnedor.cebelcamobi.records.RecordSetup;
import com.alnedor.cebelcamobi.utils.MyUtils;
import com.alnedor.cebelcamobi.utils.TableUtils;

@SuppressWarnings("deprecation")
public class ManagerPOS1Cart implements AdapterView.OnItemClickListener {

	/**
	 * Replaced on each callOnResume, so dialogs, views and strings use the activity currently
	 * shown.
	 */
	Activity pthis;
	private DataSourceBillB datas;
	ListView listview;

	boolean adapterSet = false;
	ApplicationMy myApp;
	/**
	 * Passed through to addItemToBillB2 when an edited line is added back.
	 */
	boolean tabbedMode = false;

	public ManagerPOS1Cart(Activity acc, ListView listview, boolean tabbedMode) {
		pthis = acc;
		this.listview = listview;
		this.tabbedMode = tabbedMode;		
	}
	
	public void callOnCreate() {
		datas = new DataSourceBillB(pthis);
		myApp = (ApplicationMy) pthis.getApplication();
		listview.setOnItemClickListener(this);

		listview.setLongClickable(true);
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> listview,
					View view, final int position, long id) {
				// A closed bill cannot be changed, so only a notice is shown.
				if (!myApp.isCurrentBillClosed()) {

					Cursor cursor = (Cursor) ((ListView) listview)
							.getItemAtPosition(position);
					final RecordBillB item = datas.cursorToRecord(cursor);
					// A row from another bill means the list is stale; refreshList reloads the
					// current bill's rows.
					if (item.getId_bill() == myApp.state.getId_bill()) {
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Yes button clicked
									AdapterBillB myArrayAdapter = (AdapterBillB) listview
											.getAdapter();
									datas.deleteRecord(item);
									Context context = pthis
											.getApplicationContext();
									Toast.makeText(context,
											"Izbrisano: " + item.getName(),
											Toast.LENGTH_SHORT).show();
									// The cursor is fetched again after the delete so the removed
									// line disappears, and the totals are then recalculated.
									myArrayAdapter.changeCursor(datas
											.getRecordsOfCur(myApp.state
													.getId_bill()));
									myArrayAdapter.notifyDataSetChanged();
									refreshSums();

									break;

								case DialogInterface.BUTTON_NEGATIVE:
									// No button clicked
									break;
								}
							}
						};

						AlertDialog.Builder ab = new AlertDialog.Builder(pthis);
						ab.setMessage(R.string.confirm_delete).setPositiveButton(R.string.yes, dialogClickListener)
								.setNegativeButton(R.string.no, dialogClickListener).show();

					} else {
						Toast.makeText(myApp,
								R.string.item_not_current_bill,
								Toast.LENGTH_LONG).show();
						refreshList();
					}

				} else {
					Toast.makeText(myApp, R.string.bill_already_finalized,
							Toast.LENGTH_LONG).show();
				}
				// Returning true consumes the long press, so the item click that opens the edit
				// dialog does not also fire.
				return true;
			}
		});

		View rl = pthis.findViewById(R.id.empty);
		listview.setEmptyView(rl);
	}

	/**
	 * Does nothing before addItemsOnList has set the adapter (a cart tab not shown yet). The data
	 * source is reopened because callOnPause closes it.
	 */
	public void refreshList() {
		if (listview.getAdapter() == null) return;
		if (!datas.isOpen()) {
			datas.open();
		}
		AdapterBillB myArrayAdapter = (AdapterBillB) listview
				.getAdapter();
		myArrayAdapter.changeCursor(datas.getRecordsOfCur(myApp.state
				.getId_bill()));
		myArrayAdapter.notifyDataSetChanged();
		refreshSums();
	}

	private void refreshSums() {
		if (!datas.isOpen()) {
			datas.open();
		}
		// Only sums[0] is used here, as the amount to pay.
		double[] sums = datas.getBillSums(myApp.state.getId_bill());

		TextView textView2 = (TextView) pthis.findViewById(R.id.textViewTag);
		if(textView2!=null){
			long idLtag=myApp.state.getId_lTag();
			// A tag id above zero means the bill is tied to a table, whose name is shown;
			// otherwise the label is hidden.
			if(idLtag>0){
				textView2.setText(pthis.getString(R.string.table_with_name, TableUtils.getTagName(pthis, idLtag)));
				textView2.setVisibility(TextView.VISIBLE);
			}else{
				textView2.setText(pthis.getString(R.string.table_empty));
				textView2.setVisibility(TextView.GONE);
			}
		}
		// In that mode sums[0] is multiplied by 7.5345, so 10.00 becomes 75.345 before it is
		// passed to MyUtils.formatNum.
		TextView textView1 = (TextView) pthis.findViewById(R.id.textView1);

		// in HR non-fiscal mode the total is also shown in kuna
		textView1.setText(pthis.getString(R.string.to_pay_format,
				ApplicationMy.numberFormat.format(sums[0]))
				+ (myApp.state.isNofiscal_mode_hrfarm() ? " ("
						+ MyUtils.formatNum(1, sums[0]
								* 7.5345) + " KN)" : ""));
	}

	public void removeFromCart(RecordBillB item) {

		// Applies the same checks as the long-press delete, but without a confirmation dialog;
		// refreshList then redraws the rows and totals.
		if (!myApp.isCurrentBillClosed()) {
			if (item.getId_bill() == myApp.state.getId_bill()) {
				datas.deleteRecord(item);
				Context context = pthis.getApplicationContext();
				Toast.makeText(context, "Izbrisano: " + item.getName(),
						Toast.LENGTH_SHORT).show();

				refreshList();
			} else {
				Toast.makeText(myApp,
						"Postavka ne pripada trenutnemu računu.",
						Toast.LENGTH_LONG).show();
				refreshList();
			}
		} else {
			Context context = pthis.getApplicationContext();
			Toast.makeText(	context,"Račun je že zaključen! Kliknite menu in Nov račun", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Resume activity. Open DataBase.
	 */
	public void callOnResume(Activity acc) {
		pthis = acc;
		datas.open();
		addItemsOnList();

		
		LinearLayout llBarcode = (LinearLayout ) pthis.findViewById(R.id.llBarcode);
		RecordSetup set = myApp.getLastSetup();
		if(llBarcode!=null){
			// The barcode row is shown only when the last setup has a barcode mode above zero.
			if(set.getBarcode_mode()>0){
				llBarcode.setVisibility(View.VISIBLE);
			}else{
				llBarcode.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Pause activity. Close DataBase.
	 */
	public void callOnPause() {
		// refreshList, refreshSums and addItemsOnList reopen the data source when it is closed, so
		// calls made after this still work.
		datas.close();
	}

	/**
	 * Add items in list form database.
	 */
	public void addItemsOnList() {
		if (!datas.isOpen()) {
			datas.open();
		}

		// The previous adapter is kept so that its cursor can be released once the new adapter has
		// taken over the list.
		AdapterBillB oldAdapter = (AdapterBillB) listview.getAdapter();
		AdapterBillB adapter = new AdapterBillB(pthis,
				R.layout.view_list_items, datas.getRecordsOfCur(myApp.state
						.getId_bill()), 0, this);

		listview.setAdapter(adapter);
		if (oldAdapter != null) {
			oldAdapter.changeCursor(null);
		}

		refreshSums();
	}

	@Override
	public void onItemClick(AdapterView<?> listview, View view, int position, long id) {

		callOnListItemClick(position);
	}

	protected void callOnListItemClick(int position) {

		if (!myApp.isCurrentBillClosed()) {
			Cursor cursor = (Cursor)listview.getItemAtPosition(position);
			final RecordBillB billB = datas.cursorToRecord(cursor);
			if (billB.getId_bill() == myApp.state.getId_bill()) {

				// The hosting activity must implement ActivityWAfterAddAction, or this cast throws
				// ClassCastException.
				final ActivityWAfterAddAction activity = (ActivityWAfterAddAction) pthis;

				BillBDialog dialog = new BillBDialog() {

					@Override
					public void onSubmit(TextView editAmount, TextView editPrice, TextView editFinalPrice, TextView editNote, Dialog dialogAlert) {

						// Looks up the catalogue item behind the line by the line's item id.
						DataSourceItem dataSource = new DataSourceItem((Context) activity) {
							@Override
							public RecordItem withOpenDbRecord() {
								return getRecord(billB.getId_item());
							}
						};

						RecordItem item = dataSource.goGetRecord();
						// a line without a catalogue item (loaded order, reward) is edited as an item made from the line
						if (item == null) item = new RecordItem(0, billB.getName(), billB.getTax(), billB.getPrice());

						boolean addPack = false;

						// the edited line replaces the old one
						datas.deleteRecordById(billB.get_id());

						// The line is added back with the typed amount and price and the final
						// price converted to a net price using the line's original tax. Packaging
						// is not added and the last flag is false.
						myApp.addItemToBillB2(item, Double.valueOf(MyUtils.parseDouble(editAmount.getText().toString())), Double
								.valueOf(MyUtils.parseDouble(editPrice.getText().toString())), Double.valueOf(MyUtils.calcNetPrice(
								MyUtils.parseDouble(editFinalPrice.getText().toString()), billB
										.getTax())), editNote.getText().toString(), addPack, activity, tabbedMode, false);

						dialogAlert.cancel();
					}
				};
				// The last argument tells the form whether price changes are enabled, which holds
				// when the last setup's change_price is above zero.
				dialog.showBillBForm((Context) activity, null, billB, myApp.getLastSetup().getChange_price()>0);
			}else{
				Toast.makeText(myApp,"Postavka ne pripada trenutnemu računu.",Toast.LENGTH_LONG).show();
				this.refreshList();
			}
		} else {
			Toast.makeText(myApp,"Račun je že zaključen! Kliknite menu in Nov račun.",Toast.LENGTH_LONG).show();
		}

	}

}
