/*
 * Stand-in for the myPOS Smart SDK's MyPOSAPI (com.mypos.smartsdk), the SDK of a payment device
 * that cannot be had here. openPaymentActivity starts an implicit payment Intent for result; off a
 * myPOS device nothing answers it, so a run that wants a result feeds one to the activity
 * (extras as PaymentHelper reads them: status, transaction_approved, amount, ...).
 */
package com.mypos.smartsdk;

import android.app.Activity;
import android.content.Intent;

public class MyPOSAPI {

    public static final String ACTION_PAYMENT = "com.mypos.smartsdk.action.PAYMENT";

    /** Whether the app runs on a myPOS device; false here unless a run sets it. */
    public static boolean myPOSDevice = false;

    public static boolean isMyPOSDevice() {
        return myPOSDevice;
    }

    public static void openPaymentActivity(Activity activity, MyPOSPayment payment, int requestCode) {
        Intent intent = new Intent(ACTION_PAYMENT);
        intent.putExtra("amount", payment.productAmount);
        intent.putExtra("currency", payment.currency != null ? payment.currency.name() : null);
        intent.putExtra("foreign_transaction_id", payment.foreignTransactionId);
        intent.putExtra("operator_code", payment.operatorCode);
        intent.putExtra("reference_number", payment.reference);
        intent.putExtra("reference_number_type", payment.referenceType);
        intent.putExtra("print_merchant_receipt", payment.printMerchantReceipt);
        intent.putExtra("print_customer_receipt", payment.printCustomerReceipt);
        activity.startActivityForResult(intent, requestCode);
    }
}
