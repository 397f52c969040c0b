/*
 * Stand-in for the SumUp Tap to Pay SDK for Android, a payment service that cannot be had here.
 * It only lets the code run: Tap to Pay is never available, so no payment is started and no
 * result is ever given. Its members are the ones SumUpTTPConnector calls.
 */
package com.sumup.taptopay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class TapToPay {

    public static void init(Context context) {
    }

    /**
     * Would start a payment whose result comes back to activity.onActivityResult under
     * requestCode. Answers false: Tap to Pay is not available.
     */
    public static boolean startPayment(Activity activity, double amount, String title, int requestCode) {
        return false;
    }

    /**
     * The payment result held in a result intent, or null when it holds none (always here).
     */
    public static Result getResult(int resultCode, Intent data) {
        return null;
    }

    public static class Result {
        public boolean successful;
        public double amount;
        public String transactionCode;
        public String message;
    }
}
