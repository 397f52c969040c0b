/*
 * Lists the current location's bills for one day (today by default) and lets the user view, print,
 * share as PDF, finalize, fiscalize or reverse them. Tapping a row opens a printable preview.
 * Long-pressing builds an action menu whose entries depend on the bill's document number, fiscal
 * state, the nofiscal mode and whether fiscal info exists. The bill data source is opened in
 * onResume and closed in onPause, while the item and payment sources stay open from onCreate to
 * onDestroy. Refreshes go through refreshMainList, which also updates the day total and the
 * finalize button; fiscal calls report back through afterTaskFinished.
 */
package com.alnedor.cebelcamobi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.adapters.AdapterBill;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceBillInfo;
import com.alnedor.cebelcamobi.datasources.DataSourceBillP;
import com.alnedor.cebelcamobi.datasources.DataSourceBillPrint;
import com.alnedor.cebelcamobi.datasources.DataSourceCompany;
import com.alnedor.cebelcamobi.datasources.DataSourceDayFinal;
import com.alnedor.cebelcamobi.datasources.DataSourceFirm;
import com.alnedor.cebelcamobi.datasources.DataSourceInvLogB;
import com.alnedor.cebelcamobi.datasources.DataSourceInvLogH;
import com.alnedor.cebelcamobi.datasources.DataSourceSalesReport;
import com.alnedor.cebelcamobi.generators.GeneratorSmallBill;
import com.alnedor.cebelcamobi.pdf.PosPdf;
import com.alnedor.cebelcamobi.records.RecordBill;
import com.alnedor.cebelcamobi.records.RecordBillInfo;
import com.alnedor.cebelcamobi.records.RecordCompany;
import com.alnedor.cebelcamobi.records.RecordFirm;
import com.alnedor.cebelcamobi.records.RecordSalesReportLine;
import com.alnedor.cebelcamobi.records.RecordSetup;
import com.alnedor.cebelcamobi.utils.BillActionType;
import com.alnedor.cebelcamobi.utils.Command;
import com.alnedor.cebelcamobi.utils.CommandTaskFursCall;
import com.alnedor.cebelcamobi.utils.HelpDialog;
import com.alnedor.cebelcamobi.utils.MyUtils;
import com.alnedor.cebelcamobi.utils.Reporting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ActivityPOS2Bills extends TwoThemeListActivity implements ActivityWithAsyncTask {

	/**
	 * Request code matched in onActivityResult to take the date chosen in another activity.
	 */
	private static final int ACTIVITY_RESULT_DATE = 3;

	/**
	 * Opened in onResume and closed in onPause; showPrintBill and refreshMainList reopen it if
	 * they run while it is closed.
	 */
	private DataSourceBill dataSource;
	private DataSourceBillB dataSourceB;
	private DataSourceBillP dataSourceP;
	private DataSourceBillInfo dataSourceBI;
	/**
	 * Day being shown, in the yyyy-MM-dd form the daily cursor and sum queries take; changed by
	 * the yesterday button, the date picker and the activity result.
	 */
	String dateStr;
	ApplicationMy myApp;

	boolean adapterSet = false;

	/**
	 * Row of the last long press, read by the menu's click handler; -1 until the first long press.
	 */
	int selectedPosition = -1;
	
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (ApplicationMy) getApplication();

		setContentView(R.layout.activity_pos2_bills);

		dataSource = new DataSourceBill(this);
		dataSourceB = new DataSourceBillB(this); dataSourceB.open();
		dataSourceP = new DataSourceBillP(this); dataSourceP.open();
		
		Log.i("cebelcamobi", "TEST MODE" + (myApp.state.isTest_mode() ? "1":"0"));

		// Starts on today's date; the list itself is loaded in onResume, not here.
		dateStr = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

		final ListView listView = getListView();
		final ActivityPOS2Bills activity = this;


		listView.setLongClickable(true);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long arg) {
				selectedPosition = position;
				// The list item is the adapter's cursor positioned at the pressed row, so it is
				// converted to a record rather than used as an object.
				Cursor curBill = (Cursor) listView.getItemAtPosition(position);

				final RecordBill bill = dataSource.cursorToRecordMore(curBill);
				final long selectedBillId = bill.get_id();
				final long selectedBillLTag = bill.getId_tag();

				// Fiscal info stored for this bill; null means none exists, which selects the
				// "generate" entry below.
				final RecordBillInfo billInfo = new DataSourceBillInfo(myApp) {
					@Override
					public RecordBillInfo withOpenDbRecord() {
						return getRecord(bill.get_id());
					}
				}.goGetRecord();


				AlertDialog.Builder builderSingle;
				final ArrayList<String> list = new ArrayList<>();
				final ArrayList<BillActionType> actionTypes = new ArrayList<>();


				// Exactly one branch fills the menu: doc number 0 means unissued (finalize, edit,
				// help); otherwise, in fiscal mode, an unfiscalized bill gets "generate info" if
				// it has no info, or "fiscalize later" if it does; every other bill gets the
				// credit-note entry. Example: doc number 15, not fiscalized, fiscal mode on, info
				// present gives only "Naknadno potrdi na FURS".
				if (bill.getDoc_num() == 0) {

					if (!myApp.state.isANYNofiscal_mode()) {
						list.add("Zaključi neizdani račun in potrdi na FURS");
						actionTypes.add(BillActionType.FINALIZE_AND_FISCALIZE);
					}
					else {
						list.add("Zaključi račun / dobropis");
						actionTypes.add(BillActionType.FINALIZE_NOFISCAL_MODE);
					}

					list.add("Urejaj račun v Davčni blagajni");
					actionTypes.add(BillActionType.CONTINUE_BILL);

					list.add("Kaj pomeni NEIZDANO?");
					actionTypes.add(BillActionType.HELP_UNISSUED_BILL);

				} else if (!bill.isFiscalized() && !myApp.state.isANYNofiscal_mode() && billInfo == null) {
					list.add("Generiraj fiskalne podatke (null)");
					actionTypes.add(BillActionType.GENERATE_BILL_INFO);
				} else if (!bill.isFiscalized() && !myApp.state.isANYNofiscal_mode()) {
					list.add("Naknadno potrdi na FURS");
					actionTypes.add(BillActionType.FISCALIZE_FINALIZED);
				}
				else {
					// Doc type 2 is labelled as re-billing, but both labels map to TO_CREDIT_NOTE,
					// so the same createCreditNote call handles them.
					list.add(bill.getDoc_type() == 2 ? "Ponovno v račun" : "V dobropis / storno");
					actionTypes.add(BillActionType.TO_CREDIT_NOTE);
				}


				builderSingle = new AlertDialog.Builder(activity);
				// list and actionTypes are filled in step, so the dialog's "which" index picks the
				// matching action.
				String[] items = new String[list.size()];

				final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_item, list.toArray(items));

				builderSingle.setTitle("Z računom naredi");
				builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (actionTypes.get(which)) {
							case TO_CREDIT_NOTE:
								createCreditNoteOfBill(listView, selectedPosition);
								break;
							case FISCALIZE_FINALIZED:
								fiscalizeFinalizedBill(listView, selectedPosition);
								break;
							case FINALIZE_AND_FISCALIZE:
								finalizeAndFiscalizeBill(listView, selectedPosition);
								break;
							case FINALIZE_NOFISCAL_MODE:
								finalizeBillNofiscalMode(listView, selectedPosition);
								break;
							case CONTINUE_BILL: {
								// Makes this bill the app's current bill and persists the state;
								// the dialog then sends the user back to the register to finish
								// it.
								myApp.state.setId_bill(selectedBillId);
								myApp.state.setId_lTag(selectedBillLTag);
								myApp.saveState();
								new AlertDialog.Builder(activity)
										.setTitle("Urejaj račun v Davčni blagajni")
										.setMessage("Račun je postavljen kot aktualni račun v Davčni blagajni. " +
												"Vrnite se v blagajno, kjer ga lahko uredite, dodate plačilo in zaključite. Če ga želite pustiti kot je, " +
												"v Davčni blagajni kliknite »Nov račun«.")
										.setPositiveButton(R.string.alert_dialog_ok, null)
										.show();
							}
							break;
							case HELP_UNISSUED_BILL:
								HelpDialog.show(activity, "Kaj pomeni NEIZDANO?", "<p><b>NEIZDANO</b> pomeni, da račun ali storno še ni bil zaključen: nima številke dokumenta in še ni potrjen na FURS.</p>" +
										"<p>Če ste na primer začeli delati račun in postopek prekinili, storitev ni bila opravljena, tak zapis le pustite in ni nič narobe. NEIZDANO še ni račun in se nikjer ne upošteva.</p>" +
										"<p>Če ste naredili storno, ste dobili NEIZADNO z negativnim zneskom računa, ki ste ga stornirali. Tak storno morate <b>Zaključiti in poslati na FURS</b>, da bo upoštevan.<p>" +
										"Če želite izdati NEIZDANI račun, lahko kliknete <b>Urejaj račun v Davčni blagajni</b>, po potrebi dodajte plačilo in ga zaključite v blagajni. Če je račun že označen kot plačan, ga " +
										"lahko zaključite tudi tukaj z možnostjo <b>Zaključi neizdani račun in potrdi na FURS</b>.</p>" +
										"<p>Negativni dobropis/storno zaključite brez dodajanja plačila.</p>");
								break;
							case GENERATE_BILL_INFO:
								generateBillInfo(listView, selectedPosition);
								break;
						}
					}
				});
				AlertDialog dialog = builderSingle.create();
				dialog.show();

				return true;
			}
		});
		
		// Shown only when setFinalizeButton finds that yesterday should be finalized.
		Button btnSm = (Button) findViewById(R.id.btnFinalize);
		btnSm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The date is switched before the refresh and the report, so the list, the total
				// and the daily report all use yesterday.
				dateStr = MyUtils.getYesterdayDateString();
				refreshMainList();

				Reporting.showPrintDailyReport(false,
						false, new Reporting.ReportingContext(myApp, activity, getDateStr(), dataSource, Reporting.mode.DAY_MODE));

			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Turns a bill into a template through changeToTemplate, storing the entered position plus
	 * 1000; for example position 3 is stored as 1003.
	 */
	protected void showToBillTemplateDialog(final long billId) {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.view_bill_to_template_dialog);

		TextView txtName = dialog.findViewById(R.id.txtName);
		// Both fields start at "0", so an untouched dialog saves position 0 (stored as 1000).
		txtName.setText("0");
		final TextView txtIndex = dialog.findViewById(R.id.txtIndex);
		txtIndex.setText("0");

		final TextView textName = txtName;
		final Activity activity = this;

		Button btnOk = (Button) dialog.findViewById(R.id.btnSave);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final int index;
				try {
					index = Integer.parseInt(txtIndex.getText().toString());
				} catch (NumberFormatException e) {
					// A non-numeric position leaves the dialog open and changes nothing.
					return;
				}
				new DataSourceBill(activity) {
					@Override
					public void withOpenDb() {
						changeToTemplate(billId, index + 1000, textName.getText().toString());
					}
				}.go();
				// If the converted bill is the register's current bill, the current bill id and
				// tag are reset to 0.
				if (billId == myApp.state.getId_bill()) {myApp.state.setId_bill(0); myApp.state.setId_lTag(0);}
				Toast.makeText(getApplicationContext(), "Predloga " + textName.getText().toString() + " nastavljena na pozicijo " + txtIndex.getText().toString() + ".", Toast.LENGTH_LONG).show();
				dialog.cancel();
			}
		});

		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.show();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// false lets the generator build only the preview; printing happens from the preview's
		// button.
		showPrintBill(l, position, false);
	}
	

	/**
	 * Creates a credit note for the tapped bill, then writes the bill into the inventory log. The
	 * header must be stored first because its returned partId is what the body lines are filed
	 * under. The number returned by createCreditNote is shown in the toast.
	 */
	protected void createCreditNoteOfBill(ListView l, int position) {
		Cursor curBill = (Cursor) l.getItemAtPosition(position);
		RecordSetup setup = myApp.getLastSetup();

		RecordBill bill = dataSource.cursorToRecord(curBill);
		String no = dataSource.createCreditNote(bill.get_id(), myApp.state, setup);

		DataSourceInvLogH dsInvLogH = new DataSourceInvLogH(this);
		dsInvLogH.open();
		int partId = dsInvLogH.storeBillToInvLog(dataSource, bill.get_id(), setup);
		dsInvLogH.close();
		
		DataSourceInvLogB dsInvLogB = new DataSourceInvLogB(this);
		dsInvLogB.open();
		dsInvLogB.storeBillToInvLog(dataSource, bill.get_id(), partId, setup);
		dsInvLogB.close();
		
		refreshMainList();
		Toast.makeText(getApplicationContext(), "Dobropis " + no + " ustvarjen!", Toast.LENGTH_LONG).show();
	}

	/**
	 * Sends an already finalized bill to fiscalization only when a network is available. This
	 * activity is passed along and implements afterTaskFinished.
	 */
	protected void fiscalizeFinalizedBill(ListView l, int position) {
		Cursor curBill = (Cursor) l.getItemAtPosition(position);
		RecordBill bill = dataSource.cursorToRecord(curBill);

		if (myApp.isNetworkAvailable()) {
			myApp.fiscalisator.fiscalizeFinalizedBill(bill.get_id(),
					this, dataSourceB, dataSourceP, true);

		} else {
			myApp.notifyNoInternet();
		}
	}

	/**
	 * Once the info is stored, the refreshed row's long-press menu offers "fiscalize later"
	 * instead of "generate".
	 */
	protected void generateBillInfo(ListView l, int position) {
		Cursor curBill = (Cursor) l.getItemAtPosition(position);
		RecordBill bill = dataSource.cursorToRecord(curBill);

		myApp.fiscalisator.generateAndStoreBillInfo(bill.get_id());
		refreshMainList();
	}

	protected void finalizeAndFiscalizeBill(ListView l, int position) {
		Cursor curBill = (Cursor) l.getItemAtPosition(position);
		RecordBill bill = dataSource.cursorToRecord(curBill);

		// billSums[0] is the bill total. Only a non-negative total must be fully paid, so negative
		// credit notes skip this check. The 0.005 margin absorbs rounding: a total of 12.30 with
		// 12.00 paid leaves 0.30 and is blocked, while 12.299 paid leaves 0.001 and passes.
		double[] billSums = dataSourceB.getBillSums(bill.get_id());

		if (billSums[0] >= 0.00 && billSums[0] - dataSourceP.getPaidSum(bill.get_id()) > 0.005) {
			new AlertDialog.Builder(this)
				.setTitle("Račun ni v celoti plačan")
				.setMessage("Izberite »Urejaj račun v Davčni blagajni«, vrnite se v Davčno blagajno, izberite način plačila in račun zaključite tam.")
				.setPositiveButton(R.string.alert_dialog_ok, null)
				.show();
			return;
		}

		if (myApp.isNetworkAvailable()) {

			// Without a network nothing is finalized either, because finalizing and fiscalizing
			// are started together here.
			myApp.fiscalisator.finalizeAndMaybeFiscalizeBillStep1(bill
					.get_id(), this, dataSourceB, dataSourceP, true, true,
					CommandTaskFursCall.action.REPORT_BILL, null);

		} else {
			myApp.notifyNoInternet();
		}
	}

	/**
	 * Finalizes without fiscalization. The toast is shown right after the call and does not depend
	 * on its outcome.
	 */
	protected void finalizeBillNofiscalMode(ListView l, int position) {
		Cursor curBill = (Cursor) l.getItemAtPosition(position);
		RecordSetup setup = myApp.getLastSetup();
		RecordBill bill = dataSource.cursorToRecord(curBill);

		myApp.fiscalisator.finalizeBillNoFiscalMode(bill.get_id(),
				this, dataSourceB, dataSourceP, true);
		Toast.makeText(getApplicationContext(), "Račun zaključen!", Toast.LENGTH_LONG).show();
	}

	/**
	 * Reloads the bill with its tags by _id and gathers the company, fiscal info and firm. It
	 * renders the bill text with GeneratorSmallBill and shows that text in a preview dialog with
	 * print and PDF buttons. The item and payment sources opened here are closed before the method
	 * returns, so the print handler opens its own.
	 */
	protected void showPrintBill(ListView l, int position, boolean printNoDialog) {
		Cursor curBill = (Cursor) l.getItemAtPosition(position);
		if (!dataSource.isOpen()) dataSource.open(); //TODO: a to moreš v onResume-u? drgač se na neki novi activity piše edino še kake transakcije

		// The id is read by column name from the row cursor, so the full record comes from the
		// database, not from the list's columns.
		int columnIndex = curBill.getColumnIndex("_id");
		final RecordBill bill = dataSource.getRecordWTags(curBill.getLong(columnIndex));

		RecordCompany company = null;
		// A company id of 0 or less means no company, and null is passed to the generators.
		if (bill.getId_company() > 0) {
			DataSourceCompany dsCompany = new DataSourceCompany(getApplicationContext());
			dsCompany.open();
			company = dsCompany.getVariant(bill.getId_company());
			dsCompany.close();
		}

		final RecordCompany finalCompany = company;
		DataSourceBillB dataSourceB = new DataSourceBillB(this);
		dataSourceB.open();
		final DataSourceBillP dataSourceP = new DataSourceBillP(this);
		dataSourceP.open();
		final ApplicationMy myApp = (ApplicationMy) getApplication();
		RecordBillInfo billInfoTmp = new DataSourceBillInfo(this) {
			@Override
			public RecordBillInfo withOpenDbRecord() {
				return getRecord(bill.get_id());
			}
		}.goGetRecord();
		final RecordFirm firm = new DataSourceFirm(this) {
			@Override
			public RecordFirm withOpenDbRecord() {
				return getRecord(myApp.state.getId_firm());
			}
		}.goGetRecord();
		final RecordBillInfo finalBillInfo = billInfoTmp;
		// This rendered text is reused as the PDF body when sharing.
		String billOutput = (new GeneratorSmallBill(this, myApp, bill,
				billInfoTmp, finalCompany, dataSourceB, dataSourceP, printNoDialog, 0, firm)).getOutput();
		final String printOut = billOutput;
		Dialog dialog = MyUtils.showTextPrintInDialog(this, "Prikaz računa", billOutput, R.layout.dialog_view_bill_print);


		final Button printButton = (Button) dialog.findViewById(R.id.btPrint);
		printButton.setText(getString(R.string.print_copy));

		final ApplicationMy app = myApp;
		Dialog dialogToCancel = dialog;
		final RecordBill printBill  = bill;
		final ActivityPOS2Bills activity = this;

		printButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no printer the yes/no dialog only closes itself: both buttons use the same
				// listener, and only the positive case cancels explicitly.
				if (!app.isPrinterConnected()) {
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									dialog.cancel();
									break;
							}
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(R.string.printer_not_connected).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();
				} else {
					// Closes the preview before printing, then records a new print and renders
					// again with print enabled.
					dialogToCancel.cancel();
					DataSourceBillB dsB = new DataSourceBillB(activity);
					dsB.open();
					DataSourceBillP dsP = new DataSourceBillP(activity);
					dsP.open();
					// addNewPrint's return value is passed to the generator as its count argument
					// and logged as the copy number.
					int count = new DataSourceBillPrint(activity) {
						@Override
						public int withOpenDbInt() {
							return addNewPrint(printBill.get_id());
						}
					}.goGetInt();
					Log.i("cebelcamobi","print copy: "+ count);
					new GeneratorSmallBill(activity, myApp, printBill,
							finalBillInfo, finalCompany, dsB, dsP, true, count, firm);
					dsB.close();
					dsP.close();
				}
			}
		});
		Dialog dialogWithButtons = dialog;
		final RecordBill billForPdf = bill;
		final RecordBillInfo billInfoForPdf = finalBillInfo;
		Button finalizeButton = (Button) dialogWithButtons.findViewById(R.id.btFinalize);
		// Finalizing is not offered from this preview; the long-press menu handles it.
		finalizeButton.setVisibility(View.GONE);
		Button sendPdfButton = (Button) dialogWithButtons.findViewById(R.id.btSendPdf);
		// PDF sharing is offered only for issued bills (doc number above 0) that have fiscal info.
		if (billForPdf.getDoc_num() > 0 && billInfoForPdf != null) {
			sendPdfButton.setVisibility(View.VISIBLE);
			sendPdfButton.setOnClickListener(v -> {
				Bitmap qr = null;
				try {
					String qrPayload = billInfoForPdf.getBar_code();
					// A QR code of the stored bar code, 440 pixels, is added only when
					// nofiscal_mode is not 1 and the bar code is non-empty; otherwise the PDF is
					// shared without one.
					if (billForPdf.getNofiscal_mode() != 1 && qrPayload != null && !qrPayload.isEmpty()) {
						QRGEncoder qrgEncoder = new QRGEncoder(qrPayload, null, "TEXT_TYPE", 440);
						qrgEncoder.setColorBlack(Color.BLACK);
						qrgEncoder.setColorWhite(Color.WHITE);
						qr = qrgEncoder.getBitmap(0);
					}
					PosPdf.share(this, printOut, qr, billForPdf, billInfoForPdf);
				} catch (Exception ex) {
					Log.e("cebelcamobi", "Unable to share saved bill PDF", ex);
					Toast.makeText(this, R.string.pdf_share_failed, Toast.LENGTH_LONG).show();
				} finally {
					// The bitmap is recycled whether sharing succeeded or threw.
					if (qr != null) {
						qr.recycle();
					}
				}
			});
		}
		// These are this method's local sources, not the activity fields of the same names.
		dataSourceB.close();
		dataSourceP.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Must open before addItemsToList queries it; onActivityResult runs before onResume, so a
		// date chosen there is loaded here.
		dataSource.open();
		addItemsToList();
	}

	@Override
	protected void onPause() {
		dataSource.close();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		dataSourceB.close();
		dataSourceP.close();
		super.onDestroy();
	}

	public String getDateStr() {
		return dateStr;
	}

	public void setDateStr(String _dateStr) {
		dateStr = _dateStr;
	}

	public void addItemsToList() {

		// Replaces the adapter with a fresh cursor for dateStr, then releases the old adapter's
		// cursor through changeCursor(null).
		AdapterBill oldAdapter = (AdapterBill) getListAdapter();
		setListAdapter(new AdapterBill(this,
				R.layout.view_bills, dataSource.getDailyCurWTags(
				myApp.state.getId_location(), dateStr,
				myApp.state.isTest_mode(), false, false), 0));
		if (oldAdapter != null) oldAdapter.changeCursor(null);

		setSumField(null, dateStr);
		setFinalizeButton();
	}

	/**
	 * The label comes from date using the locale's date format when one is given, else from
	 * dateStr converted from SQLite form. The total shown is net value plus tax from the daily
	 * sales line.
	 */
	public void setSumField(Date date, String dateStr) {
		String dateSmall;
		if (date != null) {
			java.text.DateFormat df = DateFormat.getDateFormat(this);
			dateSmall = df.format(new Date(date.getTime()));
		} else
			dateSmall = ApplicationMy.formatSQLiteDateToLocal(dateStr, 2);
		DataSourceSalesReport dsSR = new DataSourceSalesReport(this);
		RecordSalesReportLine line = dataSource
				.getDailySum(myApp.state.getId_location(), dateStr, 
						dsSR, myApp.state.isTest_mode(), false);
		Double suma = line.getValue() + line.getTax_value();
		final TextView sumField = (TextView) findViewById(R.id.textView1);
		sumField.setText(dateSmall + " = "
				+ ApplicationMy.numberFormat.format(suma.doubleValue()));

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		dataSource.open();

		switch (requestCode) {
		case ACTIVITY_RESULT_DATE:
			if (resultCode == RESULT_OK) {
				// Only stores the new date; onResume, which follows, reloads the list for it.
				dateStr = data.getStringExtra("selected_date");
			}
			break;
		}

	}

	@SuppressWarnings("deprecation")
	public void selectAnotherDateOld() {

		Calendar c = Calendar.getInstance();
		int yy = c.get(Calendar.YEAR);
		int mm = c.get(Calendar.MONTH);
		int dd = c.get(Calendar.DAY_OF_MONTH);

		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@SuppressLint("SimpleDateFormat")
			public void onDateSet(DatePicker view, int year, int month, int day) {

				// The deprecated constructor takes the year minus 1900 and a zero-based month,
				// which is what the picker hands in.
				Date actDate = new Date(year - 1900, month, day);
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				dateStr = df.format(actDate);
				refreshMainList();
			}
		}, yy, mm, dd).show();
	}

	
	/**
	 * Needs the adapter set by addItemsToList, since it swaps the cursor of the existing adapter
	 * instead of creating one.
	 */
	public void refreshMainList() {
		if (!dataSource.isOpen()) dataSource.open();
		AdapterBill adapter = (AdapterBill) getListAdapter();
		Cursor cursor = dataSource.getDailyCurWTags(
				myApp.state.getId_location(), dateStr,
				myApp.state.isTest_mode(), false, false);
		adapter.changeCursor(cursor);
		adapter.notifyDataSetChanged();
		setSumField(null, dateStr);
		setFinalizeButton();
	}

	/**
	 * Asks the day-final source whether yesterday still needs finalizing in the current test or
	 * live mode, and shows or hides the button to match.
	 */
	private void setFinalizeButton() {
		DataSourceDayFinal dsDayFinal = new DataSourceDayFinal(this) {
			@Override
			public boolean withOpenDbBoolean() {
				return shouldFinalizeYesterday(myApp.state.isTest_mode());
			}
		};
		if (dsDayFinal.goGetBoolean())
			((Button)findViewById(R.id.btnFinalize)).setVisibility(View.VISIBLE);
		else
			((Button)findViewById(R.id.btnFinalize)).setVisibility(View.GONE);
	}

	@Override
	public void afterTaskFinished(Command lastCmd, boolean gotResponse) {

		// Only a received response triggers the last finalization step; either way the list is
		// refreshed so changed bill states show.
		if (gotResponse) {
			myApp.fiscalisator.finalizeBillLastStep((CommandTaskFursCall) lastCmd, this, gotResponse);
			refreshMainList();
		}
		else {
			refreshMainList();
		}
	}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		 // Links the layout's empty view to the list each time content is set, so a day without
		 // bills shows that view.
		 View empty = findViewById(R.id.empty);
		 getListView().setEmptyView(empty);
	}
	
	public DataSourceBill getDataSource(){
		return dataSource;
	}
}
