/*
 * Handles payment and bill closing for the point-of-sale payment screen. It records payment lines
 * for the bill whose id is in myApp.state, and works out what is still owed by taking the payments
 * away from the bill's item total. It can start a SumUp card payment activity whose result returns
 * to ActivityPOS1. It wires the finalize button either to show a QR-coded order or to run a chain
 * of confirmation dialogs that ends in printAndCloseBill. Closing rewrites the stored bill row
 * with today's date, then hands off to myApp.fiscalisator, with or without fiscalisation. Every
 * bill-scoped method reads the current bill id from myApp.state when it runs, so changing that id
 * redirects later calls.
 */
package com.alnedor.cebelcamobi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import com.alnedor.cebelcamobi.activities.ActivityPOS1Payment;
import com.alnedor.cebelcamobi.activities.ActivityPOS1;
import com.alnedor.cebelcamobi.activities.ActivityWithAsyncTask;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceBillP;
import com.alnedor.cebelcamobi.datasources.DataSourcePaymentMethod;
import com.alnedor.cebelcamobi.records.RecordBill;
import com.alnedor.cebelcamobi.records.RecordBillB;
import com.alnedor.cebelcamobi.records.RecordBillP;
import com.alnedor.cebelcamobi.records.RecordPaymentMethod;
import com.alnedor.cebelcamobi.records.RecordSetup;
import com.alnedor.cebelcamobi.utils.Command;
import com.alnedor.cebelcamobi.utils.CommandTaskFursCall;
import com.alnedor.cebelcamobi.utils.TableUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ManagerPOS1Payment {
    /**
     * Cached ApplicationMy instance; it supplies the shared state, setup, printer and network
     * status, SumUp settings and the fiscalisator used throughout.
     */
    ApplicationMy myApp;

    /**
     * Used as the context for dialogs, toasts and data sources; close paths cast it to
     * ActivityWithAsyncTask, so it must be one for those calls to succeed.
     */
    Activity activity;
    /**
     * Payment-line data source shared with the caller; addPaymentRecord and getUnpaidAmount open
     * it if it is closed, while the other methods use it in whatever state it is in.
     */
    private DataSourceBillP dataSourceP;
    /**
     * Bill-line data source shared with the caller, with the same opening rule as dataSourceP; it
     * is also handed on to the fiscalisator when a bill is closed.
     */
    private DataSourceBillB dataSourceB;
    /**
     * When true, the SumUp activity is started through activity.getParent() instead of activity,
     * and that parent must then be an ActivityPOS1.
     */
    boolean seekParent;


    /**
     * Stores the activity and both data sources; the application object must be an ApplicationMy,
     * or the cast throws ClassCastException.
     */
    public ManagerPOS1Payment(Activity activity, DataSourceBillB dsb, DataSourceBillP dsp, boolean seeP ) {
        this.activity = activity;
        this.dataSourceB = dsb;
        this.dataSourceP = dsp;
        this.myApp = (ApplicationMy)activity.getApplication();
    }

    /**
     * Adds a new payment line with id 0 and empty text to the current bill; the amount is stored
     * as given, with no check on its sign or on zero.
     */
    public void addPaymentRecord(long id_payment_method, double amount) {
        if (!dataSourceP.isOpen()) dataSourceP.open();
        RecordBillP recordN = new RecordBillP(0, myApp.state.getId_bill(), id_payment_method, amount, "");
        dataSourceP.addOrUpdateRecord(recordN);
    }


    /**
     * Returns the first value from getBillSums minus the paid sum, adding back except_record's
     * amount so that a line being edited does not count as paid. Example: total 50.00 and payments
     * 30.00, one of them the edited 10.00 line, gives 50 − (30 − 10) = 30. The result is not
     * rounded and goes negative when payments exceed the total.
     */
    public double getUnpaidAmount(RecordBillP except_record) {
        if (!dataSourceB.isOpen()) dataSourceB.open();
        if (!dataSourceP.isOpen()) dataSourceP.open();
        double[] data = dataSourceB.getBillSums(myApp.state.getId_bill());
        double paid = dataSourceP.getPaidSum(myApp.state.getId_bill());

        return data[0] - (paid - (except_record != null ? except_record.getAmount() : 0));
    }


    /**
     * Checks run in this order: a positive amount, a configured SumUp merchant id, then a
     * connected printer; each failed check shows a long toast, except the printer check, which
     * asks instead.
     */
    public void callSumupActivity2(double amount_to_paid) {
        if (amount_to_paid > 0) {
            if (myApp.getSumupMerchantId() != null) {
                if (myApp.isPrinterConnected()) {
                    callSumupActivity2_step2(amount_to_paid);
                } else {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The positive button only closes the dialog so the user can connect
                            // the printer first; the negative button continues to the card payment
                            // without a printer.
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    callSumupActivity2_step2(amount_to_paid);
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.printer_not_connected_connect_first)
                            .setPositiveButton(R.string.yes, dialogClickListener)
                            .setNegativeButton(R.string.no, dialogClickListener)
                            .show();
                }
            } else Toast.makeText(myApp, R.string.connect_sumup_first, Toast.LENGTH_LONG).show();
        } else Toast.makeText(myApp, R.string.amount_is_zero, Toast.LENGTH_LONG).show();
    }



    /**
     * Passes the amount, current bill id, SumUp payment-method id and tap-to-pay flag as extras,
     * with state set to "call"; the result comes back under
     * ActivityPOS1Payment.RESULT_SUMUP_PAYMENT.
     */
    private void callSumupActivity2_step2(double amount_to_paid) {
        Intent intent;

        intent = new Intent(activity, ActivitySumUpPayment.class );
        intent.putExtra("state", "call");
        intent.putExtra("amount", amount_to_paid);
        intent.putExtra("bill_id", myApp.state.getId_bill());
        //----- code to obtain correct ID of table paymentmethod row 'SumUp'
        intent.putExtra("payment_method_id", new DataSourcePaymentMethod(activity) {
            // A one-off DataSourcePaymentMethod subclass that opens its own connection, looks up
            // the row named "SumUp" and closes again; when no such row exists the id sent is 0.
            public long withOpenDbGetId() {
                long id_payment = 0;
                open();
                RecordPaymentMethod record = (RecordPaymentMethod)
                        getRecordByName("SumUp");
                if (record != null) id_payment = record.get_id();
                close();
                return id_payment;
            }
        }.withOpenDbGetId());
        //----- code to obtain correct ID of table paymentmethod row 'SumUp' ends ---
        intent.putExtra("use_tap_to_pay", myApp.getSumupUseTapToPay());


        ((ActivityPOS1) (seekParent ? activity.getParent() : activity)).startActivityForResult(intent, ActivityPOS1Payment.RESULT_SUMUP_PAYMENT);
    }


    /**
     * Does nothing when there is no current bill (id ≤ 0). Otherwise it adds a line for the
     * remaining amount, using except_record's payment method when given and id_payment_method when
     * not. edit_text must not be null, since equalsIgnoreCase is called on it, and dataSourceP
     * must already be open.
     */
    public void markPaidInFull(RecordBillP except_record, long id_payment_method, String edit_text) {
        if (myApp.state.getId_bill() > 0 ) {
            // The rest is paid in whole cents, as the bill's total is shown and exported.
            double unpaid_amount = Math.round(getUnpaidAmount(except_record) * 100) / 100.0;
            RecordBillP recordN = new RecordBillP(0, myApp.state.getId_bill(), (except_record != null ? except_record.getId_payment_method() : id_payment_method), unpaid_amount, "");
            if (edit_text.equalsIgnoreCase("sumup")) {
            }

            dataSourceP.addOrUpdateRecord(recordN);
        }
    }

    /**
     * Deletes every payment line of the given bill id, which need not be the current bill;
     * dataSourceP is not opened here.
     */
    public void clearPaymentForBill(long id_bill) {
        dataSourceP.deleteRecordByIdBill(id_bill);
    }


    /**
     * Public entry point that never sends a PDF; only the neutral dialog buttons in
     * tryToPrintAndCloseBill reach the PDF variant.
     */
    public void printAndCloseBill(boolean do_not_print_in_grey_mode, boolean ask_wo_net_confirmation) {
        printAndCloseBill(do_not_print_in_grey_mode, ask_wo_net_confirmation, false);
    }
    /**
     * Runs only when a setup exists, a current bill exists and it is not yet closed; a missing
     * setup ends silently, while the other two failures show a toast. The stored bill row must
     * exist, because rb is dereferenced without a check.
     */
    private void printAndCloseBill(boolean do_not_print_in_grey_mode, boolean ask_wo_net_confirmation,
                                   boolean try_send_pdf) {
        RecordSetup setup;

        setup = myApp.getLastSetup();
        if (setup != null) {
            if (myApp.state.getId_bill() > 0) {
                if (!myApp.isCurrentBillClosed()) {
                    // Only the calendar date is written, in the device's default time zone, so two
                    // closings on the same day store the same value.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
                    // close the bill

                    DataSourceBill dsb = new DataSourceBill(activity);
                    dsb.open();

                    RecordBill rb = dsb.getRecord(myApp.state.getId_bill());
                    // Document type, company and reference bill are kept from the stored row;
                    // firm, location, tag, operator and the test and no-fiscal flags are taken
                    // from the current state at closing time.
                    RecordBill record = new RecordBill(myApp.state.getId_bill(), myApp.state.getId_firm(),
                            myApp.state.getId_location(), 0, currentDateandTime, setup.get_id(), rb.getDoc_type(),
                            rb.getId_company(), myApp.state.getId_lTag(), myApp.state.getId_operator(), (myApp.state.isTest_mode()?1:0),
                            (myApp.state.isANYNofiscal_mode()?1:0), rb.getId_bill_ref());
                    // The row is written before the branch below, so even when the no-network
                    // branch stops, the bill row already carries today's date and setup id.
                    dsb.updateRecord(record);
                    dsb.close();

                    // Without fiscal mode, the bill is finalized with no network check, and the
                    // grey-mode and PDF flags are passed straight through.
                    if (myApp.state.isANYNofiscal_mode()) { // fiscal dont exists
                        myApp.fiscalisator.finalizeBillNoFiscalMode(myApp.state.getId_bill(),
                                ((ActivityWithAsyncTask)activity),
                                dataSourceB, dataSourceP, do_not_print_in_grey_mode, try_send_pdf);
                    } else if (!myApp.isNetworkAvailable() && ask_wo_net_confirmation) {
                        myApp.notifyNoInternet();
                    } else {
                        // regular (fiscal)
                        Button btFinalize = ((Button)activity.findViewById(R.id.btFinalize));
                        // The REPORT_BILL action travels inside the command, and
                        // callAfterTaskFinished later checks the command's action type.
                        myApp.fiscalisator.finalizeAndMaybeFiscalizeBillStep1(myApp.state.getId_bill(),
                                ((ActivityWithAsyncTask)activity),
                                dataSourceB, dataSourceP, do_not_print_in_grey_mode, ask_wo_net_confirmation,
                                CommandTaskFursCall.action.REPORT_BILL, btFinalize, try_send_pdf);
                    }

                } else {
                    Toast.makeText(activity.getApplicationContext(),"Račun je že bil zaključen. Kliknite menu in Nov račun", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(activity.getApplicationContext(), "Ni računa. Dodaj artikle.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Closes the current bill the same way as printAndCloseBill, but always stores the no-fiscal
     * flag as 1 and always finalizes without fiscalisation. Unlike printAndCloseBill, a missing
     * setup also shows a toast here.
     */
    public void justCloseNonFiscalBill() {
        RecordSetup setup;

        setup = myApp.getLastSetup();
        if (setup != null) {
            if (myApp.state.getId_bill() > 0) {
                if (!myApp.isCurrentBillClosed()) {

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
                    // close the bill

                    DataSourceBill dsb = new DataSourceBill(activity);
                    dsb.open();

                    RecordBill rb = dsb.getRecord(myApp.state.getId_bill());
                    RecordBill record = new RecordBill(myApp.state.getId_bill(), myApp.state.getId_firm(),
                            myApp.state.getId_location(), 0, currentDateandTime, setup.get_id(), rb.getDoc_type(),
                            rb.getId_company(), myApp.state.getId_lTag(), myApp.state.getId_operator(), (myApp.state.isTest_mode()?1:0),
                            1, rb.getId_bill_ref());
                    dsb.updateRecord(record);
                    dsb.close();

                    // Uses the overload without the PDF flag, and passes false for the grey-mode
                    // argument.
                    myApp.fiscalisator.finalizeBillNoFiscalMode(myApp.state.getId_bill(),
                            ((ActivityWithAsyncTask)activity),
                            dataSourceB, dataSourceP, false);

                } else {
                    Toast.makeText(activity.getApplicationContext(),"Račun je že bil zaključen. Kliknite menu in Nov račun", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(activity.getApplicationContext(),"Najprej dodaj artikle.", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity.getApplicationContext(),"Nepredvidena napaka: setup manjka", Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Receives the finished command; any action other than LOAD_PROPOSAL goes to the last
     * finalization step. The command must be a CommandTaskFursCall, or the cast throws.
     */
    public void callAfterTaskFinished(Command command_f, boolean do_not_print_in_grey_mode) {
        // proposal loading does not finalize a bill
        if (command_f.getActionType() != CommandTaskFursCall.action.LOAD_PROPOSAL) {
            myApp.fiscalisator.finalizeBillLastStep((CommandTaskFursCall) command_f, activity, do_not_print_in_grey_mode);
        }
    }



    /**
     * tryToPrintAndCloseBill
     */
    public void tryToPrintAndCloseBill(final OnFinalizeListener finalize_listener) {
        new BuildConfig();
        String mode = "mobi";
        Log.i("cebmobiX", mode);

        // Two dialogs are possible: with no printer, "yes" closes the bill with printing
        // suppressed; with a printer, "yes" closes it with printing. In both, the neutral button
        // closes without printing and tries to send a PDF. Every closing choice asks before going
        // on without network, and "no" does nothing.
        if (!myApp.isPrinterConnected()) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton){
                        case DialogInterface.BUTTON_POSITIVE:
                            // The listener is told before printAndCloseBill runs, and only when
                            // the user picks a choice that closes the bill.
                            finalize_listener.onBeforeFinalize();
                            printAndCloseBill(true, true);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.printer_not_connected_finalize)
                    .setPositiveButton(R.string.yes, dialogClickListener)
                    .setNegativeButton(R.string.no, dialogClickListener)
                    .setNeutralButton(R.string.send_pdf, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finalize_listener.onBeforeFinalize();
                            printAndCloseBill(true, true, true);
                        }
                    })
                    .show();

        } else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton){
                        case DialogInterface.BUTTON_POSITIVE:
                            finalize_listener.onBeforeFinalize();
                            printAndCloseBill(false, true);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.printer_connected_finalize)
                    .setPositiveButton(R.string.yes, dialogClickListener)
                    .setNegativeButton(R.string.no, dialogClickListener)
                    .setNeutralButton(R.string.send_pdf, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finalize_listener.onBeforeFinalize();
                            printAndCloseBill(true, true, true);
                        }
                    })
                    .show();
        }
    }



    public void setupFinalizeButton(Button buttonFinalize, final OnFinalizeListener finalize_listener) {
        // The button starts disabled here and nothing in this method enables it. Whether the click
        // means QR transfer or finalize is decided once, from isQr_orders, when this method runs.
        buttonFinalize.setEnabled(false);
        if (myApp.state.isQr_orders()) {
            buttonFinalize.setText(activity.getString(R.string.transfer_order_qr));
            buttonFinalize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long b_id = myApp.state.getId_bill();
                    // dataSourceB is used as it is, without being opened, to read the lines of the
                    // current bill.
                    ArrayList<RecordBillB> positions = dataSourceB.getRecordsOf(b_id);
                    // Build a text string listing each bill position
                    StringBuilder sb = new StringBuilder();
                    // The text is "order:" followed by table name, location and register separated
                    // by commas, then one "|name;price;qty;tax;discount;itemId" group per line, in
                    // that field order.
                    sb.append("order:");
                    long l_tag = myApp.state.getId_lTag();
                    String table_name;
                    // With no tag (id ≤ 0), the table name is empty, so the text begins
                    // "order:,location,register".
                    table_name = (l_tag > 0? TableUtils.getTagName(activity, l_tag):"");
                    sb.append(table_name+",");
                    String location = myApp.state.getLocation();
                    sb.append(location+",");
                    String register = myApp.state.getRegister();
                    sb.append(register);
                    for (RecordBillB p: positions) {
                        sb.append("|");
                        sb.append(p.getName()).append(";").append(p.getPrice()).append(";").append(p.getQty())
                                .append(";").append(p.getTax()).append(";").append(p.getDiscount()).append(";").append(p.getId_item());
                    }
                    String orderText = sb.toString();




                    // Encode the order text as a QR code
                    QRGEncoder qrEncoder = new QRGEncoder(orderText, null, "TEXT_TYPE", 500);
                    qrEncoder.setColorBlack(Color.BLACK);
                    qrEncoder.setColorWhite(Color.WHITE);
                    Bitmap qrBitmap = qrEncoder.getBitmap(0);

                    // Create a popup dialog to show the QR code
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                    dialogBuilder.setTitle("QR koda za naročilo");

                    // Inflate the custom layout for the dialog
                    LayoutInflater inflater = LayoutInflater.from(activity);
                    View dialogLayout = inflater.inflate(R.layout.dialog_qr_code, null);
                    ImageView imageViewQRCode = dialogLayout.findViewById(R.id.imageViewQRCode);
                    imageViewQRCode.setImageBitmap(qrBitmap);
                    dialogBuilder.setView(dialogLayout);
                    // The positive button only dismisses the dialog, leaving the bill open.
                    dialogBuilder.setPositiveButton("Zapri", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

                    // Create and show the dialog
                    final AlertDialog dialog = dialogBuilder.create();

                    // The "transferred" button closes the bill and clears the cart
                    Button buttonTransferred = dialogLayout.findViewById(R.id.buttonTransferred);
                    buttonTransferred.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            ApplicationMy ma = (ApplicationMy) activity.getApplication();
                            // The bill must be closed before the state is reset, because
                            // justCloseNonFiscalBill reads state.getId_bill(); with the id already
                            // 0, it would take the no-bill branch.
                            justCloseNonFiscalBill();
                            ma.state.setId_bill(0);
                            ma.state.setId_lTag(0);
                            // Bill id and tag are zeroed and saved, so the cart starts a new bill;
                            // the cart list and taxi fields are refreshed only when the activity
                            // is an ActivityPOS1 and those managers exist.
                            ma.saveState();
                            if (activity instanceof ActivityPOS1) {
                                ActivityPOS1 actvCart = (ActivityPOS1)activity;
                                if (actvCart.managerCart != null) actvCart.managerCart.refreshList();
                                if (actvCart.managerTaxi != null) {
                                    actvCart.managerTaxi.clearFields();
                                }
                            }
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }

            });
        } else {
            buttonFinalize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long bill_id = myApp.state.getId_bill();
                    dataSourceB.getBillSums(bill_id);
                    // If both dates are present and the first sorts before the second as a string,
                    // a warning showing both dates is raised before finalizing; "yes" continues,
                    // "no" stops. The string comparison matches date order only for fixed-width
                    // forms such as yyyy-MM-dd.
                    Pair<String, String> dates = dataSourceB.isBillDateAfterOthers();
                    if (dates.first != null && dates.second != null && dates.first.compareTo(dates.second) < 0) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        tryToPrintAndCloseBill(finalize_listener);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }};

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(activity.getString(R.string.date_warning,
                                        ApplicationMy.formatSQLiteDateToLocal(dates.first, 2),
                                        ApplicationMy.formatSQLiteDateToLocal(dates.second, 2)
                                )).setPositiveButton(R.string.yes, dialogClickListener)
                                .setNegativeButton(R.string.no, dialogClickListener)
                                .show();
                    } else tryToPrintAndCloseBill(finalize_listener);

                }
            });

        }
        // The long press is ignored in no-fiscal mode. Otherwise it asks to confirm a bill without
        // EOR, then closes with ask_wo_net_confirmation false, so a missing network does not stop
        // the fiscal step.
        buttonFinalize.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (myApp.state.isANYNofiscal_mode()) return false; // nimamo fiskalnega menija tako da ignoroj

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton){
                            case DialogInterface.BUTTON_POSITIVE:
                                if (!myApp.isPrinterConnected()) {
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            switch (whichButton){
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    finalize_listener.onBeforeFinalize();
                                                    // With no printer, the bill closes with printing
                                                    // suppressed, after its own confirmation.
                                                    printAndCloseBill(true, false);
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    break;
                                            }
                                        }
                                    };

                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setMessage(R.string.printer_not_connected_finalize)
                                            .setPositiveButton(R.string.yes, dialogClickListener)
                                            .setNegativeButton(R.string.no, dialogClickListener)
                                            .show();
                                } else {
                                    finalize_listener.onBeforeFinalize();
                                    // With a printer, the bill closes and prints straight away,
                                    // with no second dialog.
                                    printAndCloseBill(false, false);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.bill_without_eor_confirm)
                        .setPositiveButton(R.string.yes, dialogClickListener)
                        .setNegativeButton(R.string.no, dialogClickListener)
                        .show();
                return false;
            }
        });
    }




    /**
     * The button is hidden when no inventory document name is configured. With a printer
     * connected, a click closes the document directly; without one, a dialog is shown.
     */
    public void setupInvtDocButton(Button buttonInvtDoc, final OnFinalizeListener finalize_listener) {
        if (myApp.getInvtDocName() == null) {
            buttonInvtDoc.setVisibility(View.GONE);
        } else {
            buttonInvtDoc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!myApp.isPrinterConnected()) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.printer_not_connected_create_delivery)
                                .setPositiveButton(R.string.yes, dialogClickListener)
                                .setNegativeButton(R.string.no, dialogClickListener)
                                .show();
                    } else printAndCloseInvtDoc(false);

                }
            });

        }
    }




    /**
     * Uses the same guards and the same bill-row rewrite as printAndCloseBill, including taking
     * the no-fiscal flag from state. After the write, a missing network only triggers the
     * no-internet notice.
     */
    public void printAndCloseInvtDoc(boolean force_print) {
        RecordSetup setup;

        setup = myApp.getLastSetup();
        if (setup != null) {
            if (myApp.state.getId_bill() > 0) {
                if (!myApp.isCurrentBillClosed()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
                    // close the bill
                    DataSourceBill dsb = new DataSourceBill(activity);
                    dsb.open();

                    RecordBill rb = dsb.getRecord(myApp.state.getId_bill());
                    RecordBill record = new RecordBill(myApp.state.getId_bill(), myApp.state.getId_firm(),
                            myApp.state.getId_location(), 0, currentDateandTime, setup.get_id(), rb.getDoc_type(),
                            rb.getId_company(), myApp.state.getId_lTag(), myApp.state.getId_operator(), (myApp.state.isTest_mode()?1:0),
                            (myApp.state.isANYNofiscal_mode()?1:0), rb.getId_bill_ref());
                    dsb.updateRecord(record);
                    dsb.close();

                    if (myApp.isNetworkAvailable()) {
                        Button btFinalize = ((Button)activity.findViewById(R.id.btFinalize));
                    } else myApp.notifyNoInternet();
                } else {
                    Toast.makeText(activity.getApplicationContext(),"Račun je že bil zaključen. Kliknite menu in Nov račun", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(activity.getApplicationContext(),"Ni računa. Dodaj artikle.", Toast.LENGTH_LONG).show();
            }
        }
    }


}
