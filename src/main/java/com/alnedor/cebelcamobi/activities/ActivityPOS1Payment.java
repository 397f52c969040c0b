/*
 * Shows the payment methods recorded for the current bill and books payments against it, either
 * directly or through external card and payment apps. onResume opens both bill data sources,
 * rebuilds the list and recomputes the sums, and onPause closes them, so database work is expected
 * only while the screen is in front. A tap on a method pays the unpaid rest; a long tap asks for a
 * custom amount. External apps are started from the parent ActivityPOS1, which first stores the
 * chosen record, so their results reach the parent rather than this screen, except Beepay, whose
 * result is handled in onActivityResult here.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mypos.smartsdk.Currency;
import com.mypos.smartsdk.MyPOSAPI;
import com.mypos.smartsdk.MyPOSPayment;
import com.alnedor.cebelcamobi.ActivitySumUpPayment;
import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.ClockerToServer;
import com.alnedor.cebelcamobi.ManagerPOS1Payment;
import com.alnedor.cebelcamobi.OnFinalizeListener;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.SumUpConnector;
import com.alnedor.cebelcamobi.adapters.AdapterBillP;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceBillP;
import com.alnedor.cebelcamobi.datasources.DataSourcePaymentRequest;
import com.alnedor.cebelcamobi.records.RecordBillP;
import com.alnedor.cebelcamobi.records.RecordPaymentRequest;
import com.alnedor.cebelcamobi.utils.Command;
import com.alnedor.cebelcamobi.utils.CommandOther;
import com.alnedor.cebelcamobi.utils.CommandTaskFursCall;
import com.alnedor.cebelcamobi.utils.MyUtils;
import com.alnedor.cebelcamobi.utils.SecureLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class ActivityPOS1Payment extends TwoThemeListActivity implements ActivityWithAsyncTask, OnFinalizeListener {
    /**
     * Kept as the context for the dialogs built in enterPayment, since inside listener classes
     * "this" would be the listener rather than the activity.
     */
    final Context context = this;
    ApplicationMy myApp;

    private DataSourceBillB dataSourceB;
    private DataSourceBillP dataSourceP;

    /**
     * Manager built over the same two data sources; it computes unpaid amounts, writes payment
     * records and wires the finalize and inventory-document buttons.
     */
    public ManagerPOS1Payment manager;

    final ArrayList<RecordBillP> items = new ArrayList<RecordBillP>();


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopened here because onPause closes both sources; addItemsOnList and refreshPaymentSums
        // both query them.
        dataSourceB.open();
        dataSourceP.open();
        addItemsOnList();
        refreshPaymentSums();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The data sources and manager are created before super.onCreate, so they already exist
        // when any code run by the superclass setup reaches them.
        dataSourceB = new DataSourceBillB(this);
        dataSourceP = new DataSourceBillP(this);
        manager = new ManagerPOS1Payment(this, dataSourceB, dataSourceP, false);
        myApp = (ApplicationMy) getApplication();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pos1_payment);

        manager.setupFinalizeButton((Button) (findViewById(R.id.btFinalize)), this);
        manager.setupInvtDocButton((Button) (findViewById(R.id.btInvtDoc)), this);

        getListView().setLongClickable(true);
        // A long tap lets the user type the amount for a method, unlike a plain tap
        // (onListItemClick), which pays the whole unpaid rest.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!myApp.isCurrentBillClosed()) {
                    // ListView Clicked item value
                    Cursor itemValue = (Cursor) ((ListView) parent).getItemAtPosition(position);
                    enterPayment(itemValue);
                } else {
                    Toast.makeText(myApp, "Račun je že zaključen! Kliknite menu in Nov račun", Toast.LENGTH_LONG).show();
                }
                // Returning true consumes the long tap, so no ordinary item click follows it.
                return true;
            }
        });

    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Reads the tapped row into a record and shows a non-cancelable amount prompt. On confirm the
     * typed text is parsed as a double and stored on the record; a SumUp row then goes to the
     * SumUp flow with that amount, and every other row is saved through addPaymentUpdateUI.
     */
    public void enterPayment(Cursor cursor) {
        RecordBillP item = dataSourceP.cursorToRecord(cursor);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        LayoutInflater dialog_inflater = LayoutInflater.from(context);
        View view = dialog_inflater.inflate(R.layout.view_prompt, null);


        alertDialogBuilder.setView(view);

        final EditText userInput = view.findViewById(R.id.editTextDialogUserInput);

        // Captured before the dialog is shown so the confirm listener can book the payment against
        // this row's method.
        final Long method = item.getId_payment_method();

        // set dialog message
        alertDialogBuilder.setCancelable(false).setPositiveButton("V redu",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                double sm = MyUtils.parseDouble(userInput.getText().toString());
                item.setAmount(sm);
                if (item.getName().equalsIgnoreCase("sumup")) {
                    callSumupActivity(item);
                } else {
                    addPaymentUpdateUI(method, sm);
                }
            }
        }).setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Saves a payment of the given method and amount for the current bill, then swaps a fresh
     * cursor into the list and recomputes the totals so the new row and the remaining sum show at
     * once.
     */
    public void addPaymentUpdateUI(long id_method, double amount) {

        // A dialog can be confirmed after onPause has closed the source, so it is reopened before
        // writing.
        if (!dataSourceP.isOpen()) {
            dataSourceP.open();
        }

        // The record is built with id 0 and an empty note; the data source's addOrUpdateRecord
        // decides whether this inserts a row or changes an existing one.
        dataSourceP.addOrUpdateRecord(new RecordBillP(0, Long.valueOf(myApp.state.getId_bill()), id_method, amount, ""));
        AdapterBillP adapter = (AdapterBillP) getListAdapter();
        adapter.changeCursor(dataSourceP.getWPaymentMethodsOfCur(Long.valueOf(myApp.state.getId_bill())));
        adapter.notifyDataSetChanged();

        refreshPaymentSums();
    }

    /**
     * Skipped while either source is closed. The remainder is the first value of the bill sums
     * minus the sum paid so far, compared in whole cents. Example: bill 12.50, paid 10.00 gives
     * 2.50, shown as still to pay; paid 15.00 gives -2.50, shown as 2.50 to return; paid 12.50
     * gives 0 cents, shown as "/".
     */
    public void refreshPaymentSums() {
        if (dataSourceB.isOpen() && dataSourceP.isOpen()) {
            TextView txt = (TextView) findViewById(R.id.txtToPay);
            TextView txt2 = (TextView) findViewById(R.id.txtToPayStill);
            long id_bill = myApp.state.getId_bill();
            double amount = dataSourceB.getBillSums(id_bill)[0];
            double paidSum = dataSourceP.getPaidSum(id_bill);
            double toPay = amount - paidSum;
            // The txtToPayStill view receives the bill total, and txtToPay below receives the
            // remainder or the change.
            txt2.setText(getString(R.string.bill_amount, ApplicationMy.numberFormat.format(amount)));
            if (Math.round(toPay * 100) > 0) {
                txt.setText(getString(R.string.to_pay_still) + ": " + ApplicationMy.numberFormat.format(toPay));
            } else {
                txt.setText(getString(R.string.to_return) + ": " + (Math.round(toPay * 100) == 0 ? "/" : ApplicationMy.numberFormat.format(toPay * -1)));
            }
            ((Button) findViewById(R.id.btFinalize)).setEnabled(toPay <= 0.005 && id_bill > 0);
        }
    }

    /**
     * Builds a new adapter over the current bill's payment-method cursor and installs it before
     * the old adapter lets go of its cursor, so the list never points at a released cursor.
     */
    public void addItemsOnList() {
        AdapterBillP oldAdapter = (AdapterBillP) getListAdapter();
        AdapterBillP adapter = new AdapterBillP(this, R.layout.view_payments, dataSourceP.getWPaymentMethodsOfCur(myApp.state.getId_bill()), 0);
        setListAdapter(adapter);
        if (oldAdapter != null) oldAdapter.changeCursor(null); // closes the previous cursor
    }
    
    /**
     * SumUp needs a stored merchant id; without one the user is told to connect SumUp first. When
     * no printer is connected the user is asked first: "yes" does nothing, so they can connect the
     * printer, and "no" continues without it.
     */
    public void callSumupActivity(RecordBillP recP) {
        if (myApp.getSumupMerchantId() != null) {
            if (!myApp.isPrinterConnected()) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked: connect the printer first
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked: continue without printer
                                callSumupActivity_step2(recP);
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.printer_not_connected_connect_first)
                        .setPositiveButton(R.string.yes, dialogClickListener)
                        .setNegativeButton(R.string.no, dialogClickListener).show();
            } else {
                callSumupActivity_step2(recP);
            }
        } else {
            Toast.makeText(myApp, R.string.connect_sumup_first, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The extras tell ActivitySumUpPayment to start a charge for the record's amount, with or
     * without tap to pay. The record is stored on the parent before the start so the parent can
     * book it when the result returns there.
     */
    private void callSumupActivity_step2(RecordBillP record) {
        final Intent i = new Intent(this, ActivitySumUpPayment.class);
        i.putExtra("state", "call");
        i.putExtra("amount", record.getAmount());
        i.putExtra("use_tap_to_pay", myApp.getSumupUseTapToPay());
        ActivityPOS1 parent = (ActivityPOS1) getParent();
        parent.setRecordBillPItem(record);
        parent.startActivityForResult(i, ActivityPOS1Payment.RESULT_SUMUP_PAYMENT);
    }

    /**
     * Sends a EUR charge to the myPOS payment activity on the device. The reference is
     * zero-padded: firm 7, location 12 and bill 345 give "0007" + "0012" + "00000345" =
     * "0007001200000345". A random UUID serves as the foreign transaction id, and the operator id
     * is passed as the operator code.
     */
    private void callMyPOSActivity(RecordBillP recP) {
        // Reference: firm (4 digits) + location (4 digits) + bill (8 digits)
        String firmId = String.format("%04d", myApp.state.getId_firm());
        String pointId = String.format("%04d", myApp.state.getId_location());
        String billId = String.format("%08d", myApp.state.getId_bill());
        String reference = firmId + pointId + billId;
        MyPOSPayment payment = ((MyPOSPayment.Builder) MyPOSPayment.builder()
                .productAmount(recP.getAmount())
                .currency(Currency.EUR)

                .foreignTransactionId(UUID.randomUUID().toString())
                .operatorCode(String.valueOf(myApp.state.getId_operator()))
                .reference(reference, 1)
                .printMerchantReceipt(2)
                .printCustomerReceipt(2))
                .build();


        ActivityPOS1 parent = (ActivityPOS1) getParent();
        parent.setRecordBillPItem(recP);
        // These extras are merged into the parent's own intent after the payment screen opens, so
        // the bill, method and amount can still be read from the parent when the myPOS result
        // comes back.
        Intent i = new Intent();
        i.putExtra("bill_id", myApp.state.getId_bill());
        i.putExtra("payment_method_id", recP.getId_payment_method());
        i.putExtra("amount", recP.getAmount());
        MyPOSAPI.openPaymentActivity(parent, payment, RESULT_MYPOS_PAYMENT);
        parent.getIntent().putExtras(i);
    }

    /**
     * Returns the current local time as a 12-digit yyMMddHHmmss string, so it changes only once
     * per second.
     */
    public static String generateId() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        Date date = new Date();
        String strDate= sdf.format(date);
        return strDate;
    }

    /**
     * Starts a purchase in the NLB Smart POS app when it is installed, passing a JSON request in
     * the REQUEST_JSON_STRING extra; otherwise it shows a toast. The firm, location and bill
     * strings built first are not used later in this method.
     */
    private void callNLBSmartPOSActivity(RecordBillP recP) {

        String firmId = String.format("%04d", myApp.state.getId_firm());
        String pointId = String.format("%04d", myApp.state.getId_location());
        String billId = String.format("%08d", myApp.state.getId_bill());

        if (SumUpConnector.isNLBSmartPOSInstalled(myApp)) {


            Intent purchaseIntent = new Intent();
            purchaseIntent.setClassName("com.payten.nlb.slovenia", "com.payten.nlb.slovenia.activities.SplashActivity");

            // The amount goes in whole cents, rounded: 12.34 becomes 1234.
            long cents=Math.round(recP.getAmount()*100);

            // A fresh authorization code for each request lets this request be matched later to
            // the stored RecordPaymentRequest; the merchant id joins tax id, location and
            // register.
            String authCode="cebmobi_"+UUID.randomUUID().toString();
            String merchantUID="cebmobi_"+
                    myApp.state.getTax_id()+"_"+
                    myApp.state.getLocation()+"-"+
                    myApp.state.getRegister();

            // JSONObject.quote escapes each value and wraps it in quotes, so a pin with quotes or
            // backslashes still gives valid JSON; the amount is sent as a quoted string of cents.
            String requestString="{\n" +
                    "\"request\": {\n" +
                    "\"pin\": "+ JSONObject.quote(myApp.getNlbsposPin())+" ,\n"+
                    "\"amount\": "+JSONObject.quote(""+cents)+" ,\n"+
                    "\"packageName\": "+JSONObject.quote("com.alnedor.cebelcamobi")+" ,\n"+
                    "\"transactionType\": "+JSONObject.quote("POS")+" ,\n"+
                    "\"transactionClass\": "+JSONObject.quote("purchase")+" ,\n"+
                    "\"authorizationCode\": "+JSONObject.quote(authCode)+" ,\n"+
                    "\"merchantUniqueID\": "+JSONObject.quote(merchantUID)+" \n"+
                    "}\n" +
                    "}";


            SecureLog.sensitive("cebiz", "Payment authorization code", authCode);
            SecureLog.sensitive("cebiz", "Merchant unique ID", merchantUID);

            double amountToPay = recP.getAmount();
            // store this request
            double amount = amountToPay*100;
            ApplicationMy myApp = (ApplicationMy) getApplication();
            RecordPaymentRequest recPayment = new RecordPaymentRequest(0, myApp.state.getId_bill(), myApp.state.getId_operator(), myApp.state.isTest_mode() ? 1 : 0, "", "nlbsmartpos", amount, authCode, merchantUID);

            // The request is written to the payment-request table before the external app starts,
            // with provider "nlbsmartpos", the test-mode flag, operator and both codes.
            new DataSourcePaymentRequest(this) {
                @Override
                public void withOpenDb() {
                    addRecord( recPayment );
                }
            }.go();


            ActivityPOS1 parent = (ActivityPOS1) getParent();
            parent.setRecordBillPItem(recP);
            purchaseIntent.putExtra("REQUEST_JSON_STRING", requestString);


            // Started from the parent with its own request code, so the result arrives in
            // ActivityPOS1, which holds the record set just above.
            parent.startActivityForResult(purchaseIntent, ActivityPOS1Payment.RESULT_NLBSMARTPOS_PAYMENT);
        } else {
            Toast.makeText(getApplicationContext(), "NLB Smart POS ni nameščen, namestite ga.", Toast.LENGTH_SHORT).show();
        }
    }

    // ========================= Beepay ===============================

    /**
     * Request Beepay to process a payment for the given record.
     * Beepay returns the result to this Activity (return_mode=activity_result).
     * If Beepay is not installed, offers to install it.
     */
    private void callBeepay(RecordBillP recP) {
        // Worked reference: location 3 and register 1 give "3-1-BILL-42" for open bill 42, and
        // "3-1-" plus a yyMMddHHmmss stamp once the current bill is closed.
        final double amount = recP.getAmount();
        // Reference format: LOCATION-REGISTER-BILL
        final String pos = String.valueOf(myApp.state.getLocation());
        final String state = String.valueOf(myApp.state.getRegister());
        // For open bills use the bill id.
        // For closed/finalized bills, generate a fresh one-off reference.
        final String reference = pos + "-" + state + "-" + (myApp.isCurrentBillClosed()
                ? generateId()
                : ("BILL-" + myApp.state.getId_bill()));

        // Build deep link
        final Uri payUri = Uri.parse("beepay://pay").buildUpon()
                .appendQueryParameter("amount", String.format(Locale.US, "%.2f", amount))
                .appendQueryParameter("reference", reference)
                .appendQueryParameter("return_mode", "activity_result")
                .build();

        final Intent intent = new Intent(Intent.ACTION_VIEW, payUri);
        intent.setPackage("com.refaktorlabs.cebelcapayments");

        try {
            ActivityPOS1 parent = (ActivityPOS1) getParent();
            parent.setRecordBillPItem(recP);
            parent.startActivityForResult(intent, RESULT_BEEPAY_PAYMENT);
        } catch (ActivityNotFoundException e) {
            // Beepay not installed -> offer to install
            new AlertDialog.Builder(this)
                    .setTitle(R.string.beepay_install_title)
                    .setMessage(getString(R.string.beepay_not_installed) + "\n\nURI=" + payUri)
                    .setPositiveButton(R.string.install, (dialog, which) -> {
                        // Try Google Play market link first; fallback to web URL
                        try {
                            // The market: link needs a store app; if starting it throws, the same
                            // listing is opened as a web page.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.refaktorlabs.cebelcapayments")));
                        } catch (Exception ignored) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.refaktorlabs.cebelcapayments")));
                        }
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }
    /**
     * Forwards to callOTPSmartPOSActivity_Real, which does all the work.
     */
    private void callOTPSmartPOSActivity(RecordBillP recP) {
        callOTPSmartPOSActivity_Real(recP);
    }

    // ========================= OTP ===============================
    private void callOTPSmartPOSActivity_Real(RecordBillP recP) {

        if (SumUpConnector.isOTPSmartPOSInstalled(myApp)) {


            Intent purchaseIntent = new Intent();
            purchaseIntent.setClassName("com.payten.otp.slovenia", "com.payten.otp.slovenia.activities.SplashActivity");

            long cents=Math.round(recP.getAmount()*100);

            String authCode="cebmobi_"+UUID.randomUUID().toString();
            String merchantUID="cebmobi_"+
                    myApp.state.getTax_id()+"_"+
                    myApp.state.getLocation()+"-"+
                    myApp.state.getRegister();

            String requestString="{\n" +
                    "\"request\": {\n" +
                    "\"pin\": "+ JSONObject.quote(myApp.getOtpsposPin())+" ,\n"+
                    "\"amount\": "+JSONObject.quote(""+cents)+" ,\n"+
                    "\"packageName\": "+JSONObject.quote("com.alnedor.cebelcamobi")+" ,\n"+
                    "\"transactionType\": "+JSONObject.quote("POS")+" ,\n"+
                    "\"transactionClass\": "+JSONObject.quote("purchase")+" ,\n"+
                    "\"authorizationCode\": "+JSONObject.quote(authCode)+" ,\n"+
                    "\"merchantUniqueID\": "+JSONObject.quote(merchantUID)+" \n"+
                    "}\n" +
                    "}";


            SecureLog.sensitive("cebiz", "Payment authorization code", authCode);
            SecureLog.sensitive("cebiz", "Merchant unique ID", merchantUID);


            // store this request
            double amount = recP.getAmount()*100;
            ApplicationMy myApp = (ApplicationMy) getApplication();
            RecordPaymentRequest recPayment = new RecordPaymentRequest(0, myApp.state.getId_bill(), myApp.state.getId_operator(), myApp.state.isTest_mode() ? 1 : 0, "", "otpsmartpos", amount, authCode, merchantUID);

            new DataSourcePaymentRequest(this) {
                @Override
                public void withOpenDb() {
                    addRecord( recPayment );
                }
            }.go();


            ActivityPOS1 parent = (ActivityPOS1) getParent();
            parent.setRecordBillPItem(recP);
            purchaseIntent.putExtra("REQUEST_JSON_STRING", requestString);

            parent.startActivityForResult(purchaseIntent, ActivityPOS1Payment.RESULT_OTPSMARTPOS_PAYMENT);
        } else {
            Toast.makeText(getApplicationContext(), "OTP Smart POS ni nameščen, namestite ga.", Toast.LENGTH_SHORT).show();
        }
    }




    // Listener when a payment method is clicked ... paying for bill starts here
    protected void onListItemClick(ListView l, View v, int position, long id)  {
        if (myApp.state.getId_bill() > 0) {
            if (!myApp.isCurrentBillClosed()) {
                Cursor itemValue = (Cursor) l.getItemAtPosition(position);
                final RecordBillP recP = dataSourceP.cursorToRecord(itemValue);
                AdapterBillP adapter = (AdapterBillP) getListAdapter();

                if (recP.getName().equalsIgnoreCase("sumup")) {
                    double amount = manager.getUnpaidAmount(recP);
                    recP.setAmount(amount);

                    callSumupActivity(recP);

                } else
                if (recP.getName().equalsIgnoreCase("mypos")) {
                    // myPOS works only on myPOS hardware; on other devices only a toast is shown.
                    if (MyPOSAPI.isMyPOSDevice()) {
                        recP.setAmount(manager.getUnpaidAmount(recP));
                        callMyPOSActivity(recP);
                    } else
                    Toast.makeText(myApp, "myPOS je na voljo le na myPOS napravah.", Toast.LENGTH_LONG).show();
                } else
                if (recP.getName().equalsIgnoreCase("nlb smart pos")) {
                    double amount = manager.getUnpaidAmount(recP);
                    recP.setAmount(amount);
                    callNLBSmartPOSActivity(recP);

                } else
                if (recP.getName().equalsIgnoreCase("otp smart pos")) {
                    double amount = manager.getUnpaidAmount(recP);
                    recP.setAmount(amount);
                    callOTPSmartPOSActivity(recP);

                } else
                if (recP.getName().equalsIgnoreCase("beepay")) {
                    double amount = manager.getUnpaidAmount(recP);
                    recP.setAmount(amount);
                    callBeepay(recP);
                } else

                if (recP.getName().equalsIgnoreCase("beepay")) {
                    double amount = manager.getUnpaidAmount(recP);
                    recP.setAmount(amount);
                    callBeepay(recP);
                } else

                if (recP.getName().equalsIgnoreCase("mbills")) {
                    double amount = manager.getUnpaidAmount(recP);
                    recP.setAmount(amount);

                    // mBills is called only for a positive amount. The sale goes to the server
                    // asynchronously, and its completion continues in afterTaskFinished.
                    if (recP.getAmount() > 0) {
                        ClockerToServer.makeMBillsSales(myApp, this, recP.getAmount(), "Plačilo računa " + myApp.state.getFirm(), myApp.state.getId_bill() + "");
                    } else {
                        Toast.makeText(myApp, "Znesek je 0 €", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Booked at once as paid in full with a zero second argument and an empty
                    // note, then the list and totals are refreshed just as in addPaymentUpdateUI.
                    manager.markPaidInFull(recP, 0, "");
                    adapter.changeCursor(dataSourceP.getWPaymentMethodsOfCur(myApp.state.getId_bill()));
                    adapter.notifyDataSetChanged();
                    refreshPaymentSums();
                    Toast.makeText(getApplicationContext(), "Plačano v celoti.", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(myApp, "Račun je že zaključen! Kliknite menu in Nov račun", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(myApp, "Trenutni račun je prazen. Dodajte artikle.", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Public entry point to mark a record paid in full through the manager, with the same
     * arguments as a direct tap; it does not refresh the list or the totals.
     */
    public void markPaidAfterCallback(RecordBillP recP) {
        manager.markPaidInFull(recP, 0, "");
    }

    // Payments are entered in the list before finalizing, so nothing is left to fill here.
    @Override
    public void onBeforeFinalize() {
    }


    /**
     * Handles finished tasks: shows the mBills QR code, requests it after a sale,
     * or passes other commands to the manager.
     */
    public void afterTaskFinished(Command command, boolean success) {

        if (command.getActionType() == CommandTaskFursCall.action.MBILLS_GET_QR) {
            if (success) showMBillsQRDialog();
        } else
        if (command.getActionType() == CommandTaskFursCall.action.MBILLS_MAKE_SALE) {
            CommandOther ccc = (CommandOther) command;

            if (success) ClockerToServer.getMBillsQRCode(myApp, this, ccc.getStringResponse());

        } else {
            manager.callAfterTaskFinished(command, success);

            try {
                ((ActivityPOS1)getParent()).refreshUnfiscalizedNotification();
            } catch (ClassCastException ccex) {
                // parent is not ActivityPOS1
            }
        }
    }

    /**
     * Shows the QR image from temp_qrcode.png in the app's files directory, which the mBills QR
     * request is expected to have written. If the file is missing, decodeFile returns null and the
     * dialog shows no image.
     */
    private void showMBillsQRDialog() {
        // custom dialog
        final Dialog dialog = new Dialog(this);
        // requestFeature must come before setContentView; Android throws when a window feature is
        // requested after content has been set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_image, null);
        dialog.setContentView(view);

        ImageView imageView = (ImageView) dialog.findViewById(R.id.image);
        File imgFile = new  File(getFilesDir(),"temp_qrcode.png");

        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

        imageView.setImageBitmap(myBitmap);


        // show dialog on screen
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closed here and reopened in onResume; refreshPaymentSums and addPaymentUpdateUI check
        // isOpen for calls made in between.
        dataSourceB.close();
        dataSourceP.close();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (requestCode == RESULT_BEEPAY_PAYMENT) {
            if (resultCode != RESULT_OK || result == null) {
                Toast.makeText(this, R.string.beepay_payment_cancelled, Toast.LENGTH_SHORT).show();
                return;
            }

            String status = result.getStringExtra("status");
            double paidAmount = result.getDoubleExtra("amount", 0.0);
            if ("success".equalsIgnoreCase(status) && paidAmount > 0) {
                // The record stored by callBeepay is reused; if the parent no longer holds one, a
                // record with method id 0 is made for the current bill.
                RecordBillP recP = ((ActivityPOS1) getParent()).getRecordBillPItem();
                if (recP == null) {
                    // Fallback: create from our known bill/payment
                    recP = new RecordBillP(0, myApp.state.getId_bill(), 0, paidAmount, "Beepay");
                } else {
                    recP.setAmount(paidAmount);
                }
                // books the amount Beepay paid (markPaidInFull would count recP's amount as paid already)
                manager.addPaymentRecord(recP.getId_payment_method(), paidAmount);
                AdapterBillP adapter = (AdapterBillP) getListAdapter();
                adapter.changeCursor(dataSourceP.getWPaymentMethodsOfCur(myApp.state.getId_bill()));
                adapter.notifyDataSetChanged();
                refreshPaymentSums();
            } else if ("cancel".equalsIgnoreCase(status)) {
                Toast.makeText(this, R.string.beepay_payment_cancelled, Toast.LENGTH_SHORT).show();
            } else if ("error".equalsIgnoreCase(status)) {
                String message = result.getStringExtra("message");
                Toast.makeText(this, message != null ? message : "Beepay error", Toast.LENGTH_SHORT).show();
            } else if ("pending".equalsIgnoreCase(status)) {
                // Payment initiated but not finished yet; nothing to do
            }
        } else {
            // Any other request code is only written to the debug log.
            Log.d("cebmobi", "onActivityResult 33333" + resultCode);
            Toast.makeText(this, "ACTIVITY RESULT 3333", Toast.LENGTH_LONG);
        }
    }

    /**
     * Request codes passed to startActivityForResult; the parent and onActivityResult use them to
     * tell which payment app answered, so each must stay distinct.
     */
    public static final int RESULT_MYPOS_PAYMENT = 487450893;
    public static final int RESULT_NLBSMARTPOS_PAYMENT = 834592123;
    public static final int RESULT_OTPSMARTPOS_PAYMENT = 834592124;
    public static final int RESULT_SUMUP_PAYMENT = 932943112;
    public static final int RESULT_BEEPAY_PAYMENT = 834592125;

}
