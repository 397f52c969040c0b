/*
 * Runs one SumUp card payment for an amount passed in by the caller and returns the outcome as a
 * SumUpConnector.Data extra named "data". A launch with state "call" rounds the amount and then
 * does one of three things: starts Tap to Pay, reports that SumUp is not installed, or opens the
 * SumUp app. Any other launch, and onNewIntent, treat the intent as SumUp's answer, while Tap to
 * Pay answers arrive through onActivityResult. Until a result arrives the user can confirm or deny
 * the payment by hand. The same three buttons are relabelled and rewired by each flow. The amount,
 * flags, result and info text are saved so that a recreated screen shows the same state.
 */
package com.alnedor.cebelcamobi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alnedor.cebelcamobi.generators.GeneratorSumupReceipt;
import com.alnedor.cebelcamobi.utils.MyUtils;

public class ActivitySumUpPayment extends Activity {
    ApplicationMy myApp;
    // static: SumUp's answer may open a new instance of this screen, which still needs the amount
    // asked for
    static double amount = 0d;
    /**
     * Result of the payment, taken from SumUp's answer, the Tap to Pay result or a manual choice.
     * It is null until one of these arrives and is sent back to the caller as the "data" extra.
     */
    SumUpConnector.Data returnedData = null;
    /**
     * Set once the Tap to Pay flow starts; otherwise only saved and restored with the instance
     * state.
     */
    private boolean isTapToPayMode = false;
    /**
     * True between a successful launch of the Tap to Pay screen and its result arriving in
     * onActivityResult.
     */
    private boolean waitingForTTPResult = false;
    /**
     * True while the manual confirm, not-made and cancel handlers are bound to the buttons.
     * showReturnedData clears it, and onCreate checks it so it does not overwrite those handlers.
     */
    private boolean manualConfirmationShown = false;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Update the activity's intent so subsequent lifecycle callbacks see the latest one
        setIntent(intent);
        // Parsing here lets an answer delivered to an already open instance update that screen in
        // place.
        processReturnCall(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle Tap to Pay result
        if (requestCode == 9348723) {
            waitingForTTPResult = false;

            // A null result means no usable Tap to Pay answer, and execution then falls through to
            // the manual buttons below.
            SumUpTTPConnector.TTPResult ttpResult = SumUpTTPConnector.parseResult(requestCode, resultCode, data);

            if (ttpResult != null) {
                // Process the TTP result directly
                this.returnedData = ttpResult.toSumUpData();
                showReturnedData();

                // Update UI
                TextView tvInfo = findViewById(R.id.tvInfo);
                if (returnedData.status) {
                    tvInfo.setText(getString(R.string.sumup_confirm_payment_successful) + " (TTP: " + returnedData.txCode + ")");
                    hideShowButtons(false);
                } else {
                    tvInfo.setText(getString(R.string.sumup_payment_cancelled));
                    hideShowButtons(true);
                }
                return;
            }

            // If TTP failed/cancelled, fall back to manual confirmation
            setupTapToPayConfirmation(amount);
        }
    }

    /**
     * If parseData returns null, returnedData stays null and showReturnedData leaves only the
     * close button visible.
     */
    private void processReturnCall(Intent intent) {
        this.returnedData = SumUpConnector.parseData(intent);
        // SumUp's answer does not tell the amount: a successful payment is of the amount asked for
        if (returnedData != null && returnedData.status) returnedData.amountPaid = amount;
        showReturnedData();
    }

    /**
     * Wires the buttons for a received result. Continue returns it with RESULT_OK, print prints
     * the receipt and returns it, and close just finishes. A successful status shows continue and
     * print; a failed one shows only close with the cancelled message.
     */
    private void showReturnedData()
    {
        manualConfirmationShown = false; // Reset flag when showing normal flow

        if (returnedData == null) {
            hideShowButtons(true);
            return;
        }

        Button btPrintContinue = (Button) findViewById(R.id.btPrintContinue);
        btPrintContinue.setText(R.string.print_receipt);

        // Rebound here because the manual flow may have attached its cancel handler to this
        // button.
        findViewById(R.id.btClose).setOnClickListener(v -> finish());

        Button btReturnBack = findViewById(R.id.btReturnBack);
        btReturnBack.setText(R.string.continue_btn);
        btReturnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("data", returnedData);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        Activity activity = this;
        btPrintContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a printer the user may still view the receipt on screen. That path keeps
                // the screen open so the dialog can be read, and no result is sent until continue
                // is pressed.
                if (!myApp.isPrinterConnected()) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Yes button clicked
                                    printReceipt(returnedData, true);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // No button clicked
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("Tiskalnik ni povezan. Prikažem le na zaslonu?").setPositiveButton("Da", dialogClickListener)
                            .setNegativeButton("Ne", dialogClickListener).show();
                } else {
                    // With a printer connected, the receipt is printed and the screen closes at
                    // once, returning the same result as continue.
                    printReceipt(returnedData, false);

                    // then also return back and finish
                    Intent intent = new Intent();
                    intent.putExtra("data", returnedData);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });

        if(returnedData.status)
        {
            hideShowButtons(false);
        }
        else
        {
            TextView tvInfo =  findViewById(R.id.tvInfo);
            tvInfo.setText(getString(R.string.sumup_payment_cancelled));
            hideShowButtons(true);

        }
    }

    /**
     * Builds the receipt from the merchant id, the transaction code and the static amount asked
     * for, not from returnedData.amountPaid. The last argument is true only when printing. In
     * dialog mode the text is shown only while the activity is not finishing.
     */
    private void printReceipt(final SumUpConnector.Data returnedData, boolean onlyInDialog)
    {
        GeneratorSumupReceipt gsr = new GeneratorSumupReceipt(this, myApp, myApp.getSumupMerchantId(), returnedData.txCode, amount, !onlyInDialog);
        if(onlyInDialog && !isFinishing())
            MyUtils.showTextPrintInDialog(this, "Prikaz potrdila o plačilu", gsr.getOutput(), R.layout.dialog_txt_only, gsr.getLink());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myApp = (ApplicationMy)getApplication();

        setContentView(R.layout.activity_sum_up_result);

        TextView tvInfo =  findViewById(R.id.tvInfo);

        findViewById(R.id.btClose).setOnClickListener(view-> finish());

        // Check if this is a restored instance (activity recreated)
        if (savedInstanceState != null && savedInstanceState.containsKey("sumup_amount")) {
            // Read from the bundle because the static value does not survive if the process itself
            // was recreated.
            amount = savedInstanceState.getDouble("sumup_amount");
            isTapToPayMode = savedInstanceState.getBoolean("sumup_ttp");
            waitingForTTPResult = savedInstanceState.getBoolean("sumup_waiting");
            this.returnedData = (SumUpConnector.Data) savedInstanceState.getSerializable("sumup_result");

            // A received result takes precedence over the manual buttons, in line with
            // showReturnedData clearing the manual flag.
            if(this.returnedData != null){
                showReturnedData();
            } else if(savedInstanceState.getBoolean("sumup_manual", false)) {
                // Manual confirmation was shown - restore it
                setupTapToPayConfirmation(amount);
            } else {
                hideShowButtons(true);
            }

            // Set last, so the saved text replaces any text the branches above wrote.
            tvInfo.setText(savedInstanceState.getCharSequence("sumup_info"));
            return;
        }

        Intent intent = getIntent();
        String state = intent.getStringExtra("state");
        boolean useTapToPay = intent.getBooleanExtra("use_tap_to_pay", false);

        // For example, an amount of 12.3456 becomes 1234.56 cents, which rounds to 1235 and is
        // stored as 12.35. A missing amount gives 0.
        if(state != null && state.equals("call")){
            // CALL SUMUP
            amount = Math.round(intent.getDoubleExtra("amount", 0d) * 100) / 100.0; // amount to charge, in whole cents

            // Check if Tap to Pay is requested and device supports NFC
            if (useTapToPay && SumUpConnector.hasNFC(myApp)) {
                // Tap to Pay is used only with NFC present. Without NFC the request falls back to
                // the installed-app check and the regular SumUp call.
                startTapToPayFlow(amount);
            } else if(!SumUpConnector.isSumupInstalled(myApp)) {
                tvInfo.setText(R.string.sumup_install_message);
                // The caller gets RESULT_CANCELED with no data, and only the close button stays
                // visible.
                setResult(Activity.RESULT_CANCELED);
                hideShowButtons(true);
                return;
            } else {
                tvInfo.setText(getString(R.string.sumup_opening_amount, ApplicationMy.numberFormat.format(amount)));
                SumUpConnector.callSumUp(this, amount, "Racun pri "+myApp.state.getFirm());
            }

            // In Tap to Pay mode the close button already carries the manual cancel handler, so it
            // is rebound to a plain finish only otherwise.
            if (!manualConfirmationShown) ((Button)findViewById(R.id.btClose)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

            // Don't hide buttons if manual confirmation is being shown
            if (!manualConfirmationShown) {
                hideShowButtons(true);
            }
        }
        else{
            // SUMUP IS RETURNING DATA TO US
            processReturnCall(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves every value that onCreate reads back. returnedData can be put here because Data is
        // Serializable.
        outState.putDouble("sumup_amount", amount);
        outState.putBoolean("sumup_ttp", isTapToPayMode);
        outState.putBoolean("sumup_waiting", waitingForTTPResult);
        outState.putBoolean("sumup_manual", manualConfirmationShown);
        outState.putSerializable("sumup_result", returnedData);
        TextView tvInfo = findViewById(R.id.tvInfo);
        outState.putCharSequence("sumup_info", tvInfo.getText());
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts the Tap to Pay flow.
     */
    private void startTapToPayFlow(double amount) {
        // Both outcomes of the launch end with the manual buttons, so the user can still settle
        // the payment if no result returns. waitingForTTPResult is set only when the SumUp screen
        // actually opened.
        isTapToPayMode = true;
        String formattedAmount = ApplicationMy.numberFormat.format(amount);

        // Call SumUp with Tap to Pay
        boolean activityOpened = SumUpConnector.callSumUpTapToPay(this, amount, "Racun pri "+myApp.state.getFirm());

        TextView tvInfo = findViewById(R.id.tvInfo);
        if (activityOpened) {
            waitingForTTPResult = true;
            tvInfo.setText(getString(R.string.sumup_tap_to_pay_instructions, formattedAmount));
            setupTapToPayConfirmation(amount);
        } else {
            tvInfo.setText("Tap to Pay ni na voljo. Namestite SumUp aplikacijo ali uporabite karti\u010dni \u010ditalec.");
            setupTapToPayConfirmation(amount);
        }
    }

    /**
     * Shows manual confirmation buttons for Tap to Pay.
     * The user must manually confirm if payment was successful.
     */
    private void setupTapToPayConfirmation(final double amount) {
        // Mark that we're showing manual confirmation (survives activity recreation)
        manualConfirmationShown = true;

        // Setup "Confirm payment successful" button
        Button btConfirm = findViewById(R.id.btReturnBack);
        // The three buttons are reused under new labels: return-back confirms, print-continue
        // denies and close cancels.
        btConfirm.setText(getString(R.string.sumup_confirm_payment_successful));
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Payment was successful
                returnedData = new SumUpConnector.Data();
                returnedData.result = true;
                returnedData.status = true;
                returnedData.manuallyConfirmed = true;
                // amountPaid comes from the amount asked for, because no SumUp answer is
                // available. txCode and foreignTxId include the current time in milliseconds, so
                // each manual confirmation gets a distinct code.
                returnedData.amountPaid = amount;
                returnedData.txCode = "TTP_MANUAL_" + System.currentTimeMillis();
                returnedData.message = "Tap to Pay - ročno potrjeno";
                returnedData.foreignTxId = "ttp-manual-" + System.currentTimeMillis();
                returnedData.receiptSend = false;

                Intent intent = new Intent();
                intent.putExtra("data", returnedData);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // Setup "Payment was not made" button
        Button btNotMade = findViewById(R.id.btPrintContinue);
        btNotMade.setText(getString(R.string.sumup_payment_was_not_made));
        btNotMade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnedData = new SumUpConnector.Data();
                // This choice sends result true with status false under RESULT_OK, while cancel
                // below sends result false under RESULT_CANCELED.
                returnedData.result = true;
                returnedData.status = false;
                returnedData.message = "Tap to Pay - ni bilo plačila";
                Intent intent = new Intent();
                intent.putExtra("data", returnedData);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // Setup "Cancel" button
        Button btCancel = findViewById(R.id.btClose);
        btCancel.setText(getString(R.string.sumup_cancel_payment));
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnedData = new SumUpConnector.Data();
                returnedData.result = false;
                returnedData.status = false;
                returnedData.message = "Tap to Pay - preklicano";
                Intent intent = new Intent();
                intent.putExtra("data", returnedData);
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });

        // hideShowButtons(false) hides close, so close is made visible again here to offer all
        // three choices.
        hideShowButtons(false);
        btCancel.setVisibility(View.VISIBLE);
    }


    /**
     * Passing true shows only close; passing false hides close and shows continue and print.
     * Callers that need all three make close visible afterwards.
     */
    private void hideShowButtons(boolean closeVisible){
        Button btClose =  ((Button)findViewById(R.id.btClose));
        Button btReturnBack =  ((Button)findViewById(R.id.btReturnBack));
        Button btPrintContinue =  ((Button)findViewById(R.id.btPrintContinue));

        if(closeVisible) {
            btClose.setVisibility(View.VISIBLE);
            btReturnBack.setVisibility(View.GONE);
            btPrintContinue.setVisibility(View.GONE);
        }
        else{
            btClose.setVisibility(View.GONE);
            btReturnBack.setVisibility(View.VISIBLE);
            btPrintContinue.setVisibility(View.VISIBLE);
        }


    }

}
