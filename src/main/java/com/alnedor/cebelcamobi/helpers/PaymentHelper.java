/*
 * Turns activity results from external card-payment apps into payment updates for the host
 * Activity. handlePaymentResult matches the request code against four constants from
 * ActivityPOS1Payment, reads the result Intent, shows toasts, and, when a payment is confirmed,
 * reports a payment method id and an amount through PaymentUpdateListener. The bill item stored
 * with setRecordBillPItem is the preferred source of the payment method in every branch, and of
 * the amount in the first branch. When it is null, a branch falls back to Intent extras or a
 * database lookup, or shows a toast and reports nothing. The two JSON-based branches also store
 * the raw response as a payment response record.
 */
package com.alnedor.cebelcamobi.helpers;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.alnedor.cebelcamobi.activities.ActivityPOS1Payment;
import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.SumUpConnector;
import com.alnedor.cebelcamobi.datasources.DataSourcePaymentMethod;
import com.alnedor.cebelcamobi.datasources.DataSourcePaymentResponse;
import com.alnedor.cebelcamobi.records.RecordBillP;
import com.alnedor.cebelcamobi.records.RecordPaymentMethod;
import com.alnedor.cebelcamobi.records.RecordPaymentResponse;

import java.io.Serializable;

import org.json.JSONObject;

public class PaymentHelper {
    private final Activity activity;
    /**
     * May be null. Each branch of handlePaymentResult checks it before use, and it should be set
     * before the external payment is launched so the result can be matched to its payment method.
     */
    private RecordBillP recordBillPItem;

    // Callback interface for payment updates
    public interface PaymentUpdateListener {
        /**
         * Receives the amount in currency units as a double, for example 12.5, not multiplied by
         * 100. Only the stored payment response records use the scaled value.
         */
        void onPaymentUpdate(long paymentMethodId, double amountPaid);
    }

    public PaymentHelper(Activity activity) {
        this.activity = activity;
    }

    public void setRecordBillPItem(RecordBillP recordBillPItem) {
        this.recordBillPItem = recordBillPItem;
    }

    public RecordBillP getRecordBillPItem() {
        return recordBillPItem;
    }

    /**
     * Handle payment result from external payment activities (SumUp, myPOS, OTP, NLB).
     *
     * @param requestCode The request code
     * @param resultCode The result code
     * @param data The intent data
     * @param listener Callback to handle payment updates
     * @return true if the result was handled, false otherwise
     */
    public boolean handlePaymentResult(int requestCode, int resultCode, Intent data, final PaymentUpdateListener listener) {
        // SumUp
        if (requestCode == ActivityPOS1Payment.RESULT_SUMUP_PAYMENT) {
            // In this branch a non-OK result code only returns true, with no toast.
            if (resultCode == Activity.RESULT_OK) {
                Serializable serializableExtra = data != null ? data.getSerializableExtra("data") : null;
                // A null Intent gives a null extra, and null also fails the instanceof test, so
                // both cases show the unknown-result toast.
                if (!(serializableExtra instanceof SumUpConnector.Data)) {
                    Toast.makeText(activity, "Rezultat plačila ni znan. Preverite ga v SumUp, preden poskusite znova.", Toast.LENGTH_LONG).show();
                    return true;
                }
                SumUpConnector.Data sumUpData = (SumUpConnector.Data) serializableExtra;
                if (sumUpData.isStatus()) {
                    if (sumUpData.isManuallyConfirmed()) {
                        Log.d("JM", "SUMUP TAP-TO-PAY SUCCESS (manually confirmed)");
                    } else {
                        Log.d("JM", "SUMUP SUCCESS");
                    }
                    if (recordBillPItem != null) {
                        // Prefers the amount the terminal reports. When that is zero or less, the
                        // bill item amount is reported instead.
                        double sumUpAmt = (sumUpData.getAmountPaid() > 0) ? sumUpData.getAmountPaid() : recordBillPItem.getAmount();
                        listener.onPaymentUpdate(recordBillPItem.getId_payment_method(), sumUpAmt);
                    } else {
                        // Fallback: use payment method and amount from the extras, or look up the SumUp method
                        long pm = (data != null ? data.getLongExtra("payment_method_id", 0) : 0);
                        double amt = (data != null ? data.getDoubleExtra("amount", 0.0) : 0.0);
                        if (pm == 0) {
                            // Looks up the payment method by the name "SumUp", opening and closing
                            // the data source itself. It returns 0 when no such record exists.
                            pm = new DataSourcePaymentMethod(activity) {
                                public long withOpenDbGetId() {
                                    open();
                                    RecordPaymentMethod rpm = getRecordByName("SumUp");
                                    long id = 0L;
                                    if (rpm != null) {
                                        id = rpm.get_id();
                                    }
                                    close();
                                    return id;
                                }
                            }.withOpenDbGetId();
                        }
                        if (pm > 0) {
                            // For example, a reported amount of 0 and an extra of 12.5 give 12.5.
                            // If both are 0, nothing is reported and a toast asks the user to
                            // contact support.
                            double sumUpAmt = (sumUpData.getAmountPaid() > 0) ? sumUpData.getAmountPaid() : amt;
                            if (sumUpAmt > 0) {
                                listener.onPaymentUpdate(pm, sumUpAmt);
                            } else {
                                Toast.makeText(activity, "SumUp: plačilo potrjeno, a znesek neznan. Povejte podpori.", Toast.LENGTH_LONG).show();
                                Log.w("JM", "SUMUP SUCCESS but amount unknown; skipping addPaymentRecord");
                            }
                        } else {
                            Toast.makeText(activity, "SumUp: plačilo potrjeno, a način plačila manjka. Povejte podpori.", Toast.LENGTH_LONG).show();
                            Log.w("JM", "SUMUP SUCCESS but payment method not found; skipping addPaymentRecord");
                        }
                    }
                } else {
                    // A failed payment is only logged, and the user sees no toast here.
                    Log.d("JM", "SUMUP FAILURE");
                }
            }
            return true;
        }

        // myPOS
        if (requestCode == ActivityPOS1Payment.RESULT_MYPOS_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    Toast.makeText(activity, "Rezultat plačila neznan", Toast.LENGTH_LONG).show();
                    return true;
                }
                long pmId = data.getLongExtra("payment_method_id", 0);
                double amt = data.getDoubleExtra("amount", 0.0);

                // When the result Intent lacks the payment method or amount, the values from the
                // Intent that started this Activity are used.
                if (pmId == 0 && activity.getIntent() != null) {
                    pmId = activity.getIntent().getLongExtra("payment_method_id", 0);
                }
                if (amt == 0.0 && activity.getIntent() != null) {
                    amt = activity.getIntent().getDoubleExtra("amount", 0.0);
                }

                // Result fields returned by myPOS
                int status = data.getIntExtra("status", 3);
                // Reads the same amount extra as amt but without the launching-Intent fallback. As
                // a result, finalAmount can still come from the launching Intent, for example a
                // result amount of 0 with a launch amount of 20 gives 20.
                double aAmount = data.getDoubleExtra("amount", 0.0);
                boolean approved = data.getBooleanExtra("transaction_approved", false);
                
                String statusText = data.getStringExtra("status_text");
                String referenceNumber = data.getStringExtra("reference_number");
                String foreignTransactionId = data.getStringExtra("foreign_transaction_id");
                String posResponseCode = data.getStringExtra("response_code");
                String pan = data.getStringExtra("pan");
                String applicationName = data.getStringExtra("application_name");
                int requestCodeExtra = data.getIntExtra("request_code", 0);

                // Always show what status myPOS returned
                Toast.makeText(activity, "MyPOS je vrnil status: " + status, Toast.LENGTH_LONG).show();

                if (status == 0) {
                    if (approved) {
                        Toast.makeText(activity, "Plačilo potrjeno.", Toast.LENGTH_LONG).show();

                        // Prefer the payment method of the bill item, otherwise use the one from the extras
                        long finalPmId = pmId;
                        // The bill item's payment method overrides any id found in the extras.
                        if (recordBillPItem != null) {
                            finalPmId = recordBillPItem.getId_payment_method();
                        }
                        // Use aAmount if available, otherwise fall back to the amount parameter
                        double finalAmount = (aAmount > 0) ? aAmount : amt;

                        // Both values must be positive. If both are zero, only the missing-method
                        // toast is shown.
                        if (finalPmId > 0 && finalAmount > 0) {
                            listener.onPaymentUpdate(finalPmId, finalAmount);
                        } else {
                            if (finalPmId == 0) {
                                Toast.makeText(activity, "myPOS: plačilo potrjeno, a način plačila manjka. Povejte podpori.", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(activity, "myPOS: plačilo potrjeno, a znesek neznan. Povejte podpori.", Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(activity, "Plačilo NI potrjeno: " + posResponseCode, Toast.LENGTH_LONG).show();
                    }
                }
            } else { // cancel or strange error
                // Covers every result code other than RESULT_OK.
                Toast.makeText(activity, "Plačilo preklicano", Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        // NLB Smart POS
        if (requestCode == ActivityPOS1Payment.RESULT_NLBSMARTPOS_PAYMENT) {
            Log.i("cebmobi", "RESPONSE_JSON_STRING 1::::::::::::::::::::::::::::::::");
            Log.i("cebmobi", resultCode + "");
            // -1 is the value of Activity.RESULT_OK.
            if (resultCode == -1) { // RESULT_OK
                // An OK result without a response string is silently ignored, but the method still
                // returns true.
                if (data != null && data.getStringExtra("RESPONSE_JSON_STRING") != null) {
                    String respStr = data.getStringExtra("RESPONSE_JSON_STRING");
                    Log.i("cebmobi", respStr);
                    try {
                        // Expects a response object holding a status object with message, code and
                        // receiptData. receiptData is itself a JSON string with a string amount.
                        // Any missing key or unparsable amount throws, lands in the catch below,
                        // and then nothing is stored, reported or shown.
                        JSONObject responseJSON = new JSONObject(respStr);
                        JSONObject response = responseJSON.getJSONObject("response");
                        JSONObject status = response.getJSONObject("status");

                        String responseJSONString = response.toString();
                        String message = status.getString("message");
                        String code = status.getString("code");
                        System.out.println("response: " + responseJSONString);
                        System.out.println("message: " + message);
                        System.out.println("code: " + code);

                        String receiptData = status.getString("receiptData");
                        JSONObject receiptDataJSON = new JSONObject(receiptData);
                        String amount = receiptDataJSON.getString("amount");
                        System.out.println("amount: " + amount);

                        double doubleAmount = Double.parseDouble(amount);
                        // Both the code and the message must match exactly for the payment to
                        // count as successful.
                        boolean success = code.equals("00") && message.equals("000 Approved");
                        int paymentSuccessful = success ? 1 : 0;

                        // Store response in database
                        ApplicationMy app = (ApplicationMy) activity.getApplication();
                        // The record is stored for both success and failure. The amount is
                        // multiplied by 100, so "12.50" is stored as 1250.0, and the bill id comes
                        // from the app state rather than from the bill item.
                        RecordPaymentResponse rp = new RecordPaymentResponse(
                                0L, app.state.getId_bill(), "", "nlbsmartpos", doubleAmount * 100, "", paymentSuccessful, responseJSONString
                        );
                        new DataSourcePaymentResponse(activity) {
                            @Override
                            public void withOpenDb() {
                                addRecord(rp);
                            }
                        }.go();

                        if (paymentSuccessful == 1) {
                            Toast.makeText(activity, "Plačilo sprejeto!", Toast.LENGTH_LONG).show();
                            if (recordBillPItem != null) {
                                // Reports the unscaled amount parsed from receiptData.
                                listener.onPaymentUpdate(recordBillPItem.getId_payment_method(), doubleAmount);
                            } else {
                                Toast.makeText(activity, "NLB: plačilo potrjeno, a način plačila manjka. Povejte podpori.", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(activity, "Plačilo preklicano: " + message, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Toast.makeText(activity, "Plačilo preklicano", Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        // OTP Smart POS
        if (requestCode == ActivityPOS1Payment.RESULT_OTPSMARTPOS_PAYMENT) {
            Log.i("cebmobi", "RESPONSE_JSON_STRING OTP::::::::::::::::::::::::::::::::");
            Log.i("cebmobi", resultCode + "");

            // Same flow as the branch above, except that the record is tagged otpsmartpos and
            // nothing is printed to standard output.
            if (resultCode == -1) { // RESULT_OK
                if (data != null && data.getStringExtra("RESPONSE_JSON_STRING") != null) {
                    String respStr = data.getStringExtra("RESPONSE_JSON_STRING");
                    Log.i("cebmobi", respStr);
                    try {
                        JSONObject responseJSON = new JSONObject(respStr);
                        JSONObject response = responseJSON.getJSONObject("response");
                        JSONObject status = response.getJSONObject("status");

                        String responseJSONString = response.toString();
                        String message = status.getString("message");
                        String code = status.getString("code");

                        String receiptData = status.getString("receiptData");
                        JSONObject receiptDataJSON = new JSONObject(receiptData);
                        String amount = receiptDataJSON.getString("amount");

                        double doubleAmount = Double.parseDouble(amount);
                        boolean success = code.equals("00") && message.equals("000 Approved");
                        int paymentSuccessful = success ? 1 : 0;

                        // Store response in database
                        ApplicationMy app = (ApplicationMy) activity.getApplication();
                        // As above, the stored amount is the parsed amount times 100, and the
                        // record is written whatever the outcome.
                        RecordPaymentResponse rp = new RecordPaymentResponse(
                                0L, app.state.getId_bill(), "", "otpsmartpos", doubleAmount * 100, "", paymentSuccessful, responseJSONString
                        );
                        new DataSourcePaymentResponse(activity) {
                            @Override
                            public void withOpenDb() {
                                addRecord(rp);
                            }
                        }.go();

                        if (paymentSuccessful == 1) {
                            Toast.makeText(activity, "Plačilo sprejeto!", Toast.LENGTH_LONG).show();
                            if (recordBillPItem != null) {
                                listener.onPaymentUpdate(recordBillPItem.getId_payment_method(), doubleAmount);
                            } else {
                                Toast.makeText(activity, "OTP: plačilo potrjeno, a način plačila manjka. Povejte podpori.", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(activity, "Plačilo preklicano: " + message, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Toast.makeText(activity, "Plačilo preklicano", Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        // Request codes that match none of the four constants return false, so the caller can
        // handle them itself.
        return false; // Result was not handled
    }
}
