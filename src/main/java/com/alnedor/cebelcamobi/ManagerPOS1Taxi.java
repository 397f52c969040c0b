/*
 * Runs the taxi-fare screen of ActivityPOS1. It fills spinners with taxi rates and payment methods
 * from their data sources, and watches the amount and distance fields. Each change recomputes the
 * waiting share of the fare, which enables or disables the finalize button. setupScreen wires all
 * of this and registers this object with ManagerPOS1Payment. On finalize, onBeforeFinalize splits
 * the amount into start, drive and waiting bill items, sets the company, replaces the bill's
 * payments with one full payment, and callAfterTaskFinished then resets the inputs.
 */
package com.alnedor.cebelcamobi;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnedor.cebelcamobi.activities.ActivityPOS1;
import com.alnedor.cebelcamobi.datasources.DataSourceFirm;
import com.alnedor.cebelcamobi.datasources.DataSourcePaymentMethod;
import com.alnedor.cebelcamobi.datasources.DataSourceTaxiRate;
import com.alnedor.cebelcamobi.records.RecordFirm;
import com.alnedor.cebelcamobi.records.RecordItem;
import com.alnedor.cebelcamobi.records.RecordPaymentMethod;
import com.alnedor.cebelcamobi.records.RecordTaxiRate;
import com.alnedor.cebelcamobi.utils.Command;
import com.alnedor.cebelcamobi.utils.MyUtils;

import java.text.NumberFormat;
import java.util.ArrayList;

public class ManagerPOS1Taxi implements OnFinalizeListener {

    long selectedCompany = 0;
    long selectedPaymentMethod = 0;
    String selectedPaymentMethodName = "";
    /**
     * Stays null until the rate spinner selects a positive id; recalculateNumbers skips the label
     * and button update while it is null, and createBillContent reads it directly.
     */
    RecordTaxiRate rate;

    ActivityPOS1 activity;
    ApplicationMy myApp;
    ManagerPOS1Payment managerPayment;

    public ManagerPOS1Taxi(ActivityPOS1 activity, ManagerPOS1Payment managerPayment) {
        this.activity = activity;
        this.myApp = ((ApplicationMy) activity.getApplication());
        this.managerPayment = managerPayment;
    }

    /**
     * The chosen rate is loaded only when a listed id is positive, and the numbers are recalculated
     * for it. Until a rate is chosen, recalculateNumbers only disables the button on unparseable
     * input.
     */
    public void setupRateSpinner() {
        // The anonymous subclass overrides withOpenDbArrayListRecord to return every rate record.
        DataSourceTaxiRate dsTaxiRate = new DataSourceTaxiRate(activity) {
            @Override
            public ArrayList<RecordTaxiRate> withOpenDbArrayListRecord() {
                return getAllRecords();
            }
        };
        ArrayList<RecordTaxiRate> records = dsTaxiRate.goGetArrayListRecord();
        // Parallel lists: spinner position n maps to names[n] and ids[n].
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<Long> ids = new ArrayList<>();
        for (RecordTaxiRate rec : records) {
            names.add(rec.getName());
            ids.add(rec.get_id());
        }
        Spinner spBills = (Spinner) activity.findViewById(R.id.spRates);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, names);
        spBills.setAdapter(adapter);
        spBills.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final Long curRate = ids.get(position);
                if (curRate > 0) {
                    DataSourceTaxiRate dsRate = new DataSourceTaxiRate(activity) {
                        @Override
                        public RecordTaxiRate withOpenDbRecord() {
                            return getRecord(curRate);
                        }
                    };
                    rate = dsRate.goGetRecord();
                    recalculateNumbers();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void setupPaymentMethodSpinner() {
        DataSourcePaymentMethod dsPaymentMethods = new DataSourcePaymentMethod(activity) {
            @Override
            public ArrayList<RecordPaymentMethod> withOpenDbArrayListRecord() {
                return getAllRecords();
            }
        };
        ArrayList<RecordPaymentMethod> records = dsPaymentMethods.goGetArrayListRecord();
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<Long> ids = new ArrayList<>();
        int select = Math.min(1, records.size() - 1);
        int counter = 0;
        for (RecordPaymentMethod record : records) {
            names.add(record.getName());
            ids.add(record.get_id());
            // A record matching the previously stored method id overrides the default index.
            if (record.get_id() == selectedPaymentMethod) {
                select = counter;
            }
            counter++;
        }
        // The id is set to 1 and the name to the first record's name, independent of the select
        // index; the listener below overwrites both once the spinner reports a selection.
        selectedPaymentMethod = 1;
        if (records.size() > 0)
            selectedPaymentMethodName = records.get(0).getName();
        Spinner spBills = (Spinner) activity.findViewById(R.id.spPaymentMethod);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, names);
        spBills.setAdapter(adapter);
        if (records.size() > 0)
            spBills.setSelection(select);
        spBills.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Id and name are taken from the same position, so the pair stays consistent for
                // markPaidInFull.
                selectedPaymentMethod = ids.get(position);
                selectedPaymentMethodName = names.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    public void setupEditText(EditText editText) {
        // Every edit of the field, including programmatic setText, triggers a full recalculation.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                recalculateNumbers();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void recalculateNumbers() {
        EditText etAmount = (EditText) activity.findViewById(R.id.etAmount);
        EditText etDistance = (EditText) activity.findViewById(R.id.etDistance);

        TextView tvWait = (TextView) activity.findViewById(R.id.tvWait);
        double amount, distance;
        // On unparseable input, the label keeps its previous state and the button is disabled.
        try {
            amount = MyUtils.parseDouble(etAmount.getText().toString());
            distance = MyUtils.parseDouble(etDistance.getText().toString());
        } catch (NumberFormatException nfe) {
            activity.findViewById(R.id.btFinalize).setEnabled(false);
            return;
        }
        if (rate != null) {
            // Waiting money is what remains after the start fee and the distance charge; for
            // example an amount of 20, a start of 2, a drive price of 1.5 and a distance of 8 give
            // 20 - 2 - 12 = 6.
            double waiting = amount - rate.getPrice_start() - (distance * rate.getPrice_drive());
            NumberFormat mNumberFormat = NumberFormat.getNumberInstance();
            mNumberFormat.setMaximumFractionDigits(1);
            // Minutes are waiting / price_wait * 60 with at most one fraction digit; with the 6
            // above and a wait price of 12 this shows 30min.
            tvWait.setText(activity.getString(R.string.waiting_format, ApplicationMy.numberFormat.format(waiting), mNumberFormat.format((waiting / rate.getPrice_wait()) * 60) + "min"));
            Button btFinalize = (Button) activity.findViewById(R.id.btFinalize);
            // An amount of 10 with the same rate gives waiting -4, so the button is disabled; zero
            // amount or distance also disables it.
            if (amount > 0 && distance > 0 && waiting >= 0) {
                btFinalize.setEnabled(true);
            } else {
                btFinalize.setEnabled(false);
            }
        }
    }

    public void createBillContent() {
        EditText etAmount = (EditText) activity.findViewById(R.id.etAmount);
        EditText etDistance = (EditText) activity.findViewById(R.id.etDistance);
        double amount, distance;
        // On unparseable input, no items are added to the bill.
        try {
            amount = MyUtils.parseDouble(etAmount.getText().toString());
            distance = MyUtils.parseDouble(etDistance.getText().toString());
        } catch (NumberFormatException nfe) {
            return;
        }
        DataSourceFirm dsFirm = new DataSourceFirm(activity) {
            @Override
            public RecordFirm withOpenDbRecord() {
                return getRecord(myApp.state.getId_firm());
            }
        };
        RecordFirm firm = dsFirm.goGetRecord();

        double waitPrice = amount - rate.getPrice_start() - (distance * rate.getPrice_drive());
        // Algebraically this equals distance * price_drive, so the drive quantity below works out
        // to the entered distance.
        double drivePrice = amount - waitPrice - rate.getPrice_start();
        // Tax-registered firms get unit prices converted by calcNetPrice at 9.5 and VAT 9.5;
        // others keep the rate's prices with VAT 0. Quantities are still derived from the rate's
        // own prices.
        double price_start = firm.isTax_reg() ? MyUtils.calcNetPrice(rate.getPrice_start(), 9.5) : rate.getPrice_start();
        double price_drive = firm.isTax_reg() ? MyUtils.calcNetPrice(rate.getPrice_drive(), 9.5) : rate.getPrice_drive();
        double price_wait = firm.isTax_reg() ? MyUtils.calcNetPrice(rate.getPrice_wait(), 9.5) : rate.getPrice_wait();
        double vat = firm.isTax_reg() ? 9.5 : 0;

        // Start fee is quantity 1; drive quantity is the distance (8 in the example); wait
        // quantity is waitPrice / price_wait, for example 6 / 12 = 0.5.
        myApp.addItemToBillB2(new RecordItem(0, "Štartnina", vat, price_start), 1d, 0d, null, activity);
        myApp.addItemToBillB2(new RecordItem(0, "Vožnja", vat, price_drive), drivePrice / rate.getPrice_drive(), 0d, null, activity);
        myApp.addItemToBillB2(new RecordItem(0, "Čakanje", vat, price_wait), waitPrice / rate.getPrice_wait(), 0d, null, activity);

    }

    /**
     * Order matters: both spinners and watchers exist before the finalize button is wired with
     * this object as its listener.
     */
    public void setupScreen() {
        setupPaymentMethodSpinner();
        setupRateSpinner();
        setupEditText((EditText) activity.findViewById(R.id.etAmount));
        setupEditText((EditText) activity.findViewById(R.id.etDistance));
        Button btFinalize = (Button) activity.findViewById(R.id.btFinalize);
        managerPayment.setupFinalizeButton(btFinalize, this);
    }

    /**
     * Clearing fires the watchers from setupEditText, so recalculateNumbers runs once per field.
     */
    public void clearFields() {
        EditText etAmount = (EditText) activity.findViewById(R.id.etAmount);
        etAmount.setText("");
        EditText etDistance = (EditText) activity.findViewById(R.id.etDistance);
        etDistance.setText("");
    }

    /**
     * After this reset, a later setupPaymentMethodSpinner keeps the min(1, size-1) default unless
     * some record has id 0.
     */
    public void clearPayments() {
        selectedPaymentMethod = 0;
        selectedPaymentMethodName = "";
    }

    public void setSelectedCompany(long c) {
        selectedCompany = c;
    }

    public long getSelectedCompany() {
        return selectedCompany;
    }

    @Override
    public void onBeforeFinalize() {
        // Items are added first. The bill's payments are then cleared before one full payment with
        // the selected method and name is recorded.
        createBillContent();
        activity.setCompanyToBill(myApp.state.getId_bill(), getSelectedCompany());
        managerPayment.clearPaymentForBill(myApp.state.getId_bill());
        managerPayment.markPaidInFull(null, selectedPaymentMethod, selectedPaymentMethodName);
    }

    /**
     * Both arguments are ignored; fields and company reset whatever the result.
     */
    public void callAfterTaskFinished(Command command, boolean result) {
        clearFields();
        setSelectedCompany(0);
    }
}
