/*
 * Builds a single-screen payment panel: one toggle per stored payment method, acting as a radio
 * group, plus a finalize button registered with ManagerPOS1Payment with this object as its
 * listener. Choosing a method enables finalize. A method named "sumup" also starts the external
 * payment for the unpaid amount, but only when that amount is above zero. On finalize,
 * onBeforeFinalize clears the current bill's payments, marks the bill paid in full with the chosen
 * method and resets the choice. setupSingleScreen must run before any of this works.
 */
package com.alnedor.cebelcamobi;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alnedor.cebelcamobi.datasources.DataSourcePaymentMethod;
import com.alnedor.cebelcamobi.records.RecordPaymentMethod;

import java.util.ArrayList;

public class ManagerPOS1SingleScr implements OnFinalizeListener {
    Activity activity;
    ManagerPOS1Payment managerPayment;
    ApplicationMy myApp;
    ArrayList<ToggleButton> toggles;
    /**
     * 0 means no payment method has been chosen.
     */
    long selectedPaymentMethod = 0;
    String selectedPaymentMethodName = "";

    public ManagerPOS1SingleScr(Activity activity, ManagerPOS1Payment managerPayment) {
        this.activity = activity;
        this.managerPayment = managerPayment;
        toggles = new ArrayList<>();
        myApp = (ApplicationMy) activity.getApplication();
        selectedPaymentMethod = 0;
        selectedPaymentMethodName = "";
    }

    public void setupSingleScreen() {
        Button btn = (Button) this.activity.findViewById(R.id.btFinalize);
        managerPayment.setupFinalizeButton(btn, this);

        // The anonymous subclass supplies getAllRecords as the query that goGetArrayListRecord
        // runs.
        ArrayList<RecordPaymentMethod> RecordsPaymentM = (new DataSourcePaymentMethod(this.activity) {
            @Override
            public ArrayList<RecordPaymentMethod> withOpenDbArrayListRecord() {
                return getAllRecords();
            }
        }).goGetArrayListRecord();
        LinearLayout buttonLayout = this.activity.findViewById(R.id.lyPaymentButtons);
        for (RecordPaymentMethod rec: RecordsPaymentM) {
            ToggleButton tb = new ToggleButton(activity);
            tb.setText(rec.getName());
            tb.setTextOff(rec.getName());
            tb.setTextOn(rec.getName());
            tb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tb.isChecked()) {
                        // Compared ignoring case, so any capitalisation of "sumup" takes this
                        // path.
                        if (rec.getName().equalsIgnoreCase("sumup")) {
                            double total = managerPayment.getUnpaidAmount(null);
                            if (total > 0) {
                                // The payment is started before the method is recorded, and only
                                // when something is owed.
                                managerPayment.callSumupActivity2(total);
                                btn.setEnabled(true);
                                resetToggles(tb);
                                selectedPaymentMethod = rec.get_id();
                                selectedPaymentMethodName = rec.getName();
                            } else {
                                btn.setEnabled(false);
                                // With nothing owed, every toggle is unchecked and finalize stays
                                // disabled.
                                resetToggles(null);
                                Toast.makeText(activity, "Znesek je 0 €", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            btn.setEnabled(true);
                            resetToggles(tb);
                            selectedPaymentMethod = rec.get_id();
                            selectedPaymentMethodName = rec.getName();
                        }
                    } else {
                        // Unchecking disables finalize but keeps the last recorded method until
                        // clearPayments runs.
                        btn.setEnabled(false);
                    }
                }
            });
            // Weight 1 gives each toggle an equal share of the row's width.
            tb.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1f));
            int p = (int)this.activity.getResources().getDimension(R.dimen.button_padding);
            tb.setPadding(0, p, 0, p);
            toggles.add(tb);
            buttonLayout.addView(tb);
        }
    }

    /**
     * Unchecks every toggle except the active one, matched by label, so toggles with the same name
     * count as one. Passing null unchecks all of them.
     */
    private void resetToggles(ToggleButton activeTb) {
        for (ToggleButton tbr: toggles) {
            if (activeTb==null || !(activeTb.getText().equals(tbr.getText()))) {
                tbr.setChecked(false);
            }
        }
    }

    public long getSelectedPaymentMethod() { return selectedPaymentMethod; }

    public void clearPayments() {
        selectedPaymentMethod = 0;
        selectedPaymentMethodName = "";
        resetToggles(null);
    }

    @Override
    public void onBeforeFinalize() {
        // Existing payments for the current bill are cleared first, so marking it paid in full
        // does not add to earlier entries.
        managerPayment.clearPaymentForBill(myApp.state.getId_bill());
        managerPayment.markPaidInFull(null, getSelectedPaymentMethod(), selectedPaymentMethodName);
        clearPayments();
    }
}
