package com.alnedor.cebelcamobi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.Serializable;
import java.util.Locale;

/**
 * Card payments in other apps: the SumUp merchant app through its URL scheme
 * (sumupmerchant://pay/1.0), SumUp Tap to Pay, and the checks for the NLB and OTP Smart POS apps.
 * SumUp returns to ActivitySumUpPayment through CALLBACK, e.g.
 * CALLBACK?smp-status=success&smp-message=...&smp-receipt-sent=false&smp-tx-code=ABC123
 */
public class SumUpConnector {

    public static final String CALLBACK = "com.alnedor.cebelcamobi://sumup";
    static String affiliateKey = "YOUR_SUMUP_AFFILIATE_KEY";

    public static boolean isSumupInstalled(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("sumupmerchant://pay/1.0")).resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean hasNFC(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    public static boolean isNLBSmartPOSInstalled(Context context) {
        return isInstalled(context, "com.payten.nlb.slovenia");
    }

    public static boolean isOTPSmartPOSInstalled(Context context) {
        return isInstalled(context, "com.payten.otp.slovenia");
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the SumUp app for the amount in EUR. The answer arrives later as a new intent to
     * ActivitySumUpPayment.
     */
    public static void callSumUp(Activity activity, double amount, String title) {
        Uri uri = new Uri.Builder().scheme("sumupmerchant").authority("pay").appendPath("1.0")
                .appendQueryParameter("affiliate-key", affiliateKey)
                .appendQueryParameter("app-id", activity.getPackageName())
                .appendQueryParameter("total", String.format(Locale.US, "%.2f", amount))
                .appendQueryParameter("currency", "EUR")
                .appendQueryParameter("title", title)
                .appendQueryParameter("callback", CALLBACK)
                .build();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Returns whether the Tap to Pay payment could be started.
     */
    public static boolean callSumUpTapToPay(Activity activity, double amount, String title) {
        return SumUpTTPConnector.startPayment(activity, amount, title);
    }

    /**
     * Reads the SumUp answer from the callback URI. Null when the intent holds none.
     */
    public static Data parseData(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || uri.getQueryParameter("smp-status") == null) return null;
        Data data = new Data();
        data.result = true;
        data.status = "success".equals(uri.getQueryParameter("smp-status"));
        data.txCode = uri.getQueryParameter("smp-tx-code");
        data.message = uri.getQueryParameter("smp-message");
        data.foreignTxId = uri.getQueryParameter("foreign-tx-id");
        data.receiptSend = "true".equals(uri.getQueryParameter("smp-receipt-sent"));
        return data;
    }

    /**
     * The outcome of a SumUp payment. result: an answer came; status: the payment succeeded;
     * manuallyConfirmed: the user confirmed it by hand. amountPaid stays 0 when the answer does
     * not tell it.
     */
    public static class Data implements Serializable {
        public boolean result;
        public boolean status;
        public boolean manuallyConfirmed;
        public boolean receiptSend;
        public double amountPaid;
        public String txCode;
        public String message;
        public String foreignTxId;

        public boolean isStatus() {
            return status;
        }

        public boolean isManuallyConfirmed() {
            return manuallyConfirmed;
        }

        public double getAmountPaid() {
            return amountPaid;
        }
    }
}
