package com.alnedor.cebelcamobi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sumup.taptopay.TapToPay;

/**
 * SumUp Tap to Pay on this phone through the SumUp Tap to Pay SDK. The result comes back to
 * ActivitySumUpPayment.onActivityResult under REQUEST_CODE.
 */
public class SumUpTTPConnector {

    public static final int REQUEST_CODE = 9348723;

    public static void initialize(Context context) {
        TapToPay.init(context.getApplicationContext());
    }

    /**
     * Returns false when Tap to Pay is not available, and no payment was started.
     */
    static boolean startPayment(Activity activity, double amount, String title) {
        return TapToPay.startPayment(activity, amount, title, REQUEST_CODE);
    }

    /**
     * Null when the result is not a Tap to Pay result or holds none.
     */
    public static TTPResult parseResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) return null;
        TapToPay.Result result = TapToPay.getResult(resultCode, data);
        return result == null ? null : new TTPResult(result);
    }

    public static class TTPResult {
        private final TapToPay.Result result;

        TTPResult(TapToPay.Result result) {
            this.result = result;
        }

        public SumUpConnector.Data toSumUpData() {
            SumUpConnector.Data data = new SumUpConnector.Data();
            data.result = true;
            data.status = result.successful;
            data.amountPaid = result.amount;
            data.txCode = result.transactionCode;
            data.message = result.message;
            return data;
        }
    }
}
