/*
 * Builds daily or monthly sales report text with the report generators and shows it in a print
 * dialog that has Print and Finalize buttons. ReportingContext carries the app, the activity
 * context, the date, the bill data source and the mode through every call. On the sales report,
 * Print calls finalizeDailyReport without storing anything. Finalize, offered in day mode only,
 * calls it with record creation and stores a RecordDayFinal when the generator finds invoices.
 * Data sources are opened at the start of each method and closed before any button is pressed;
 * button handlers open their own.
 */
package com.alnedor.cebelcamobi.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceDayFinal;
import com.alnedor.cebelcamobi.datasources.DataSourceFirm;
import com.alnedor.cebelcamobi.datasources.DataSourceSalesReport;
import com.alnedor.cebelcamobi.generators.GeneratorDailyItemReport;
import com.alnedor.cebelcamobi.generators.GeneratorDailyReport;
import com.alnedor.cebelcamobi.records.RecordDayFinal;
import com.alnedor.cebelcamobi.records.RecordFirm;

public class Reporting {
    /**
     * MONTH_MODE is passed to the generators as a boolean, and it also changes the dialog title
     * and hides Finalize.
     */
    public enum mode {
        DAY_MODE,
        MONTH_MODE
    }


    public static class ReportingContext
    {
        public ApplicationMy app;
        public Context activity;
        public String date;
        public DataSourceBill dataSource;
        /**
         * Package-private and set only in the constructor; the methods below compare it against
         * MONTH_MODE.
         */
        mode mode;

        public ReportingContext(ApplicationMy app, Context activity, String date, DataSourceBill dataSource, mode mode)
        {
            this.app = app;
            this.activity = activity;
            this.date = date;
            this.dataSource = dataSource;
            this.mode = mode;
        }

    }


    /**
     * finalizeMode and first are forwarded to the generator unchanged.
     */
    public static void showPrintDailyReport(boolean finalizeMode, boolean first, final ReportingContext ctx)
    {
        DataSourceBillB dsb = new DataSourceBillB(ctx.activity);
        dsb.open();
        DataSourceSalesReport dsd = new DataSourceSalesReport(ctx.activity);
        dsd.open();

        // The override makes the firm lookup use the firm id held in the app state.
        DataSourceFirm dsf = new DataSourceFirm(ctx.activity) {
            @Override
            public RecordFirm withOpenDbRecord() {
                return getRecord(ctx.app.state.getId_firm());
            }
        };
        // Final because both button listeners capture it.
        final RecordFirm firm = dsf.goGetRecord();
        GeneratorDailyReport generator = new GeneratorDailyReport(
                ctx.activity,
                ctx.app,
                ctx.date,
                dsd,
                ctx.dataSource,
                firm,
                finalizeMode,
                first,
                (ctx.mode == mode.MONTH_MODE), ctx.app.state.isTest_mode()
        );
        String output = generator.getOutput();


        // The title is chosen by mode. MyUtils returns the dialog even if showing it failed, so
        // the findViewById calls below still work.
        Dialog inWork = MyUtils.showTextPrintInDialog(
                ctx.activity,
                ((ctx.mode == mode.MONTH_MODE) ?  "Mesečno poročilo" : "Dnevno poročilo"),
                output,
                R.layout.dialog_view_bill_print);

        // This TextView is handed to finalizeDailyReport, which replaces its text with the
        // finalized output.
        TextView text2 = (TextView) inWork.findViewById(R.id.text);
        text2.setText(output);

        Button btPrint = (Button) inWork.findViewById(R.id.btPrint);
        btPrint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Print passes create_record false, so no day-final record is stored; without a
                // printer, only a toast is shown.
                if (ctx.app.isPrinterConnected()) {
                    finalizeDailyReport(text2, firm, false, ctx.app.state.isTest_mode(), ctx);
                }
                else {
                    Toast.makeText(ctx.app, "Tiskalnik ni povezan.", Toast.LENGTH_LONG).show();
                }
            }
        });

        final Button btFinalize = (Button) inWork.findViewById(R.id.btFinalize);
        final Dialog inWork2 = inWork;

        if (ctx.mode != mode.MONTH_MODE) {
            btFinalize.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Without a printer, the user is asked first. "Da" closes the alert and
                    // finalizes with record creation while the report dialog stays open, and "Ne"
                    // does nothing. With a printer, the report dialog is cancelled before
                    // finalizing.
                    if (!ctx.app.isPrinterConnected()) {
                        DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        dialog.cancel();
                                        finalizeDailyReport(text2, firm, true, ctx.app.state.isTest_mode(), ctx);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx.activity);
                        builder.setMessage("Tiskalnik ni povezan. Vseeno zaključim?")
                                .setPositiveButton("Da", alertListener)
                                .setNegativeButton("Ne", alertListener).show();

                    }
                    else {
                        inWork2.cancel();
                        finalizeDailyReport(text2, firm, true, ctx.app.state.isTest_mode(), ctx);
                    }
                }
            });
        }
        else {
            btFinalize.setVisibility(View.GONE);
        }
        // Closing here does not affect the listeners, because finalizeDailyReport opens its own
        // data sources.
        dsb.close();
        dsd.close();
    }

    /**
     * create_record is both the generator's sixth argument and the switch that decides whether a
     * RecordDayFinal is stored.
     */
    private static void finalizeDailyReport(TextView text2, RecordFirm firm, boolean create_record, boolean first, final ReportingContext ctx)
    {
        DataSourceBillB dsb = new DataSourceBillB(ctx.activity);
        dsb.open();
        DataSourceSalesReport dsd = new DataSourceSalesReport(ctx.activity);
        dsd.open();

        GeneratorDailyReport generator = new GeneratorDailyReport(
                ctx.activity, ctx.app, ctx.date, dsd, ctx.dataSource, firm, true, create_record,
                (ctx.mode == mode.MONTH_MODE), ctx.app.state.isTest_mode()
        );
        String output = generator.getOutput();

        // Only when the generator finds invoices not yet finalized is the view updated and, if
        // requested, the record added. The day-final source is opened and closed around that
        // single insert. Otherwise a toast says the day has nothing left to finalize.
        if (generator.isAnyInvoices()) {
            text2.setText(output);
            if (create_record) {
                RecordDayFinal record = generator.getDayFinalRecord();
                DataSourceDayFinal dsdf = new DataSourceDayFinal(ctx.activity);
                dsdf.open();
                dsdf.addRecord(record);
                dsdf.close();
            }
        }
        else {
            Toast.makeText(ctx.app, "Na ta dan ni računov, ki nebi bili že zaključeni!", Toast.LENGTH_LONG).show();
        }
        dsb.close();
        dsd.close();
    }
    /**
     * groupMode and operatorMode are forwarded to the item report generator, which reads bills
     * through the open dsb.
     */
    public static void showPrintDailyItemReport(boolean first, boolean groupMode, boolean operatorMode, final ReportingContext ctx)
    {
        DataSourceBillB dsb = new DataSourceBillB(ctx.activity);
        dsb.open();

        DataSourceFirm dsf = new DataSourceFirm(ctx.activity) {
            @Override
            public RecordFirm withOpenDbRecord() {
                return getRecord(ctx.app.state.getId_firm());
            }
        };
        GeneratorDailyItemReport generator = new GeneratorDailyItemReport(
                ctx.activity, ctx.app, ctx.date, dsb, dsf.goGetRecord(),
                first,
                (ctx.mode == mode.MONTH_MODE),
                groupMode, operatorMode
        );
        String output = generator.getOutput();

        // The title is the daily one even in MONTH_MODE.
        Dialog inWork = MyUtils.showTextPrintInDialog(ctx.activity,"Dnevno poročilo", output, R.layout.dialog_view_bill_print);

        Button btPrint = (Button) inWork.findViewById(R.id.btPrint);
        btPrint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ctx.app.isPrinterConnected()) {
                    // Print re-runs this whole method with first set to true, which builds a new
                    // dialog instead of updating the current one.
                    showPrintDailyItemReport(true, groupMode,operatorMode, ctx);
                }
                else {
                    Toast.makeText(ctx.app, "Tiskalnik ni povezan.", Toast.LENGTH_LONG).show();
                }
            }
        });

        Button btFinalize = (Button) inWork.findViewById(R.id.btFinalize);
        // Item reports are never finalized, so Finalize is always hidden here.
        btFinalize.setVisibility(View.GONE);

        dsb.close();
    }

}
