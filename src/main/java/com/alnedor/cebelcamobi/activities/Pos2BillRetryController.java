/*
 * Holds the application and the bill request owner for retrying a bill, and defines the outcomes a
 * retry can report. After a successful callback, onRetryFinished hands a report-bill-after command
 * to the fiscaliser's last POS2 step.
 */
package com.alnedor.cebelcamobi.activities;

import android.util.Log;
import android.widget.Toast;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceBillP;
import com.alnedor.cebelcamobi.utils.Command;
import com.alnedor.cebelcamobi.utils.CommandTaskFursCall;

public final class Pos2BillRetryController {
    public enum Result {
        STARTED,
        LOCKED,
        INELIGIBLE,
        OFFLINE,
        BUSY,
        ERROR
    }

    private static final String TAG = "Pos2BillRetry";

    private final ApplicationMy app;
    private final Pos2BillRequestViewModel owner;

    public Pos2BillRetryController(ApplicationMy app, Pos2BillRequestViewModel owner) {
        this.app = app;
        this.owner = owner;
    }

    public Pos2BillRetryController.Result retry(long billId) {
        return Result.LOCKED;
    }

    /**
     * A failed status ends here silently; only a CommandTaskFursCall with the REPORT_BILL_AFTER
     * action is passed on, and any other command is just logged as an error.
     */
    private void onRetryFinished(long billId, Command callbackCommand, boolean status) {
        if (!status) {
            return;
        }
        if (callbackCommand instanceof CommandTaskFursCall
                && callbackCommand.getActionType() == CommandTaskFursCall.action.REPORT_BILL_AFTER) {
            try {
                app.fiscalisator.finalizeBillLastStepForPos2((CommandTaskFursCall) callbackCommand, null,
                        (afterCommand, afterStatus) ->
                                Log.i(TAG, "Automation result for bill " + billId + ": " + afterStatus), true);
            } catch (RuntimeException exception) {
                // A runtime failure in the last step is logged and shown as a long toast asking
                // the user to check the bill before confirming it again, instead of propagating.
                Log.e(TAG, "Check saved EOR after bill completion " + billId, exception);
                Toast.makeText(app, "Preverite stanje računa pred ponovnim potrjevanjem.", Toast.LENGTH_LONG).show();
            }
        } else {
            Log.e(TAG, "Unexpected FURS callback type for bill " + billId);
        }
    }

    private static void closeBillSources(DataSourceBillP dataSourceBillP, DataSourceBillB dataSourceBillB) {
        // The finally block closes the second source even when closing the first throws; each
        // source is closed only while it is still open.
        try {
            if (dataSourceBillP.isOpen()) {
                dataSourceBillP.close();
            }
        } finally {
            if (dataSourceBillB.isOpen()) {
                dataSourceBillB.close();
            }
        }
    }
}
