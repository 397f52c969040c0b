/*
 * Builds the text of a sales report or a register-closing report for one day or one month, laid
 * out for a thermal receipt printer, entirely in the constructor. Each of the two data sources is
 * reused if it is open and otherwise opened and closed here. For a closing report, the next
 * document number is fetched first. The constructor then finds the first and last document of the
 * period, and if there are none it returns early with output and finale still null and anyInvoices
 * false. Otherwise it prints payment-method totals with the remaining cash, VAT-rate lines with
 * sums and the document range, then wraps the text and totals in a RecordDayFinal.
 */
package com.alnedor.cebelcamobi.generators;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;
import android.util.Log;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.datasources.DataSourceDayFinal;
import com.alnedor.cebelcamobi.datasources.DataSourceSalesReport;
import com.alnedor.cebelcamobi.records.RecordDayFinal;
import com.alnedor.cebelcamobi.records.RecordFirm;
import com.alnedor.cebelcamobi.records.RecordSalesReportLine;
import com.alnedor.cebelcamobi.records.RecordSetup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Creates text for a fiscal thermal printer for report of mobi system
 */

public class GeneratorDailyReport {

    /**
     * This stays false after the early return for a period with no documents. It is set to true
     * only once a full report and record exist, so callers can check it before using the other
     * getters.
     */
    boolean anyInvoices = false;

    String output;
    /**
     * This is assigned only at the very end of the constructor and stays null when there are no
     * documents.
     */
    RecordDayFinal finale;

    public GeneratorDailyReport(Context context, ApplicationMy my, String day, DataSourceSalesReport dataSourceP, DataSourceBill dataSourceBM, RecordFirm firma, boolean printing,
                                boolean zaključniRačun, boolean isMonthlyReport, boolean isTestMode) {

        String date_slo = day;
        if (isMonthlyReport) date_slo = day + "-01";
        // unformatted date used for the database queries and the stored record
        String date_query = date_slo;

        DataSourceBill dataSourceB = dataSourceBM;
        // The bill source and the sales-report source are tracked separately, so each is closed
        // only if it was opened in this constructor.
        boolean dataSourceBWasClosed = (!dataSourceBM.isOpen());
        if (dataSourceBWasClosed) {
            dataSourceB = new DataSourceBill(my);
            dataSourceB.open();
            Log.i("cebelcamobi", "GeneratorSmallBill: dataSourceBIsClosed");
        } else {
            Log.i("cebelcamobi", "GeneratorSmallBill: dataSourceBWasOpen");
        }

        DataSourceSalesReport dataSourceS = dataSourceP;
        boolean dataSourcePWasClosed = (!dataSourceP.isOpen());
        if (dataSourcePWasClosed) {
            dataSourceS = new DataSourceSalesReport(my);
            dataSourceS.open();
            Log.i("cebelcamobi", "GeneratorSmallBill: dataSourcePIsClosed");
        } else {
            Log.i("cebelcamobi", "GeneratorSmallBill: dataSourcePWasOpen");
        }

        RecordSetup last_setup = my.getLastSetup();

        int column_max_length = 32;
        if (printing && (last_setup.getPrinter_mode() == 14 || last_setup.getPrinter_mode() == 15 || last_setup.getPrinter_mode() == 16))
            column_max_length = 46;

        // Printing on modes 14, 15 and 16 widens the text to 46 columns. A preview stays at 32
        // columns and gets no serial service.
        FormatterPOSPrint formatterPOSPrint = new FormatterPOSPrint(column_max_length, printing ? my.getSerialService() : null, last_setup.getPrinter_mode());
        formatterPOSPrint.init();

        formatterPOSPrint.printLn(formatterPOSPrint.headerReport(firma, !isTestMode));

        // This stays 0 for a plain sales report and is stored in the final record either way.
        long zaplId = 0;
        if (zaključniRačun) {

            // The day-final source is opened only to fetch the next closing number for this
            // location and test mode, and it is closed straight away.
            DataSourceDayFinal dataSourceDayFinal = new DataSourceDayFinal(context);
            dataSourceDayFinal.open();

            zaplId = dataSourceDayFinal.getNextDocNum(my.state.getId_location(), isTestMode);

            dataSourceDayFinal.close();

            formatterPOSPrint.printLn(formatterPOSPrint.custom(formatterPOSPrint.new fField("Zaključek blag.:", 0, 20),
                    formatterPOSPrint.new fField("" + zaplId, 1, 12)));
        } else {
            formatterPOSPrint.printLn(formatterPOSPrint.custom(formatterPOSPrint.new fField("Poročilo o prodaji", 0, 20)));
        }

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Date d = null;
        try {
            d = f.parse(date_slo);
            f = new SimpleDateFormat(isMonthlyReport ? "MM.yyyy" : "dd.MM.yyyy");
            date_slo = f.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        formatterPOSPrint.printLn(formatterPOSPrint.custom(formatterPOSPrint.new fField(isMonthlyReport ? "Za mesec" : "Za dan:", 0, 20),
                formatterPOSPrint.new fField(date_slo, 1, 12)));

        formatterPOSPrint.printLn(formatterPOSPrint.custom(formatterPOSPrint.new fField("Blagajna:", 0, 13),
                formatterPOSPrint.new fField(my.state.getLocation() + "-" + my.state.getRegister(), 1, 19)));

        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();
        String report_time = time.format("%d.%m.%Y %k:%M");

        formatterPOSPrint.printLn(formatterPOSPrint.custom(formatterPOSPrint.new fField("Čas poročila:", 0, 13),
                formatterPOSPrint.new fField(report_time, 1, 19)));

        formatterPOSPrint.printHr("=");

        formatterPOSPrint.printLn(formatterPOSPrint.custom(formatterPOSPrint.new fField("Po načinih plačila", 0, 32)));
        formatterPOSPrint.printLn(formatterPOSPrint.custom(formatterPOSPrint.new fField("Način plač.", 0, 20),
                formatterPOSPrint.new fField("Skupaj", 1, 12)));

        formatterPOSPrint.printHr("-");

        // Column 0 of this cursor is read both as text for the printed range and as a long for the
        // id filters below.
        Cursor currentOpenedDoc = dataSourceB.getFirstAndLastDocsCur(my.state.getId_location(), date_query, isTestMode, isMonthlyReport, zaključniRačun );

        String do_document = "    do: ";
        String od_document = "Računi: ";

        long odId = 0;
        long doId = 0;

        // With one row, the first and last document come from the same row; for example, a single
        // document 57 gives od 57 and do 57. With no rows, both ids stay 0.
        if(currentOpenedDoc.getCount() > 0) {
            currentOpenedDoc.moveToFirst();
            od_document += currentOpenedDoc.getString(0);
            odId = currentOpenedDoc.getLong(0);
            if (currentOpenedDoc.getCount() > 1) currentOpenedDoc.moveToNext();
            do_document += currentOpenedDoc.getString(0);
            doId = currentOpenedDoc.getLong(0);
        }

        currentOpenedDoc.close();

        // With no documents, this closes only the sources opened here and leaves before anything
        // else is printed, so output and finale remain null.
        if (odId == 0 && doId == 0){
            anyInvoices = false;
            if (dataSourcePWasClosed) dataSourceS.close();
            if (dataSourceBWasClosed) dataSourceB.close();
            return;
        }

        // Cash left is the net value of lines whose method is "gotovina", in any letter case,
        // minus the refund values. For example, gotovina 100 and a refund of 20 give 80.
        double ostaneGotovina = 0;

        List<RecordSalesReportLine> salesRepGotovina = dataSourceS.getDailySalesReport(my.state.getId_location(), date_query, 1, isTestMode, isMonthlyReport, zaključniRačun,odId, doId);

        // Every line of this query is printed at its gross value, but only the gotovina lines add
        // to the cash total.
        for (RecordSalesReportLine o : salesRepGotovina) {
            if (o.getPayment_method().toLowerCase().equals("gotovina")) ostaneGotovina += o.getValue();

            formatterPOSPrint.printLn(formatterPOSPrint.custom(formatterPOSPrint.new fField(o.getPayment_method(), 0, 20),
                    formatterPOSPrint.new fField(1, o.getValue() + o.getTax_value(), 1, 12)));
        }

        List<RecordSalesReportLine> salesRepKartica = dataSourceS.getDailySalesReport(my.state.getId_location(), date_query, 3, isTestMode, isMonthlyReport, zaključniRačun,odId, doId);

        // These lines are only printed and do not change the cash total.
        for (RecordSalesReportLine o : salesRepKartica) {
            formatterPOSPrint.printLn(formatterPOSPrint.custom(formatterPOSPrint.new fField(o.getPayment_method(), 0, 20),
                    formatterPOSPrint.new fField(1, o.getValue() + o.getTax_value(), 1, 12)));
        }

        // cash refunds reduce the remaining cash
        List<RecordSalesReportLine> salesRepVracilo = dataSourceS.getDailySalesReport(my.state.getId_location(), date_query, 2, isTestMode, isMonthlyReport, zaključniRačun,odId, doId);

        // Each refund is subtracted from the cash at its net value and printed negated, so a
        // refund of 20 shows as -20.
        for (RecordSalesReportLine o : salesRepVracilo) {
            ostaneGotovina -= o.getValue();
            formatterPOSPrint.printLn(formatterPOSPrint.custom(formatterPOSPrint.new fField("Vračilo gotovina:", 0, 20),
                    formatterPOSPrint.new fField(1, o.getValue() * (-1), 1, 12)));
        }

        formatterPOSPrint.printLn(formatterPOSPrint.custom(formatterPOSPrint.new fField("Ostane gotovina:", 0, 20),
                formatterPOSPrint.new fField(1, ostaneGotovina, 1, 12)));

        formatterPOSPrint.printHr("-");

        formatterPOSPrint.printLn(formatterPOSPrint.custom(formatterPOSPrint.new fField("Po DDV stopnjah", 0, 32)));
        formatterPOSPrint.printLn(formatterPOSPrint.custom(formatterPOSPrint.new fField("DDV%", 0, 5),
                formatterPOSPrint.new fField("Osnova", 1, 9),
                formatterPOSPrint.new fField("DDV", 1, 9),
                formatterPOSPrint.new fField("Skupaj", 1, 9)));

        formatterPOSPrint.printHr("-");

        // The three sums hold the net, tax and gross totals in that order.
        Double[] sums = {0d, 0d, 0d};

        // lines by VAT rate
        List<RecordSalesReportLine> salesRepGotovinaDDV = dataSourceS.getDailySalesReport(my.state.getId_location(), date_query, 0, isTestMode, isMonthlyReport, zaključniRačun,odId, doId);

        // Under the DDV% heading, each row prints its payment-method text in a 5-column field,
        // followed by its net, tax and gross values.
        for (RecordSalesReportLine o : salesRepGotovinaDDV) {

            sums[0] += o.getValue();
            sums[1] += o.getTax_value();
            // The gross total is kept separately as net plus tax per line; for example, 100 net
            // with 22 tax adds 122.
            sums[2] += o.getValue() + o.getTax_value();

            formatterPOSPrint.printLn(formatterPOSPrint.custom(
                    formatterPOSPrint.new fField(o.getPayment_method(), 0, 5),
                    formatterPOSPrint.new fField(1, o.getValue(), 1, 9),
                    formatterPOSPrint.new fField(1, o.getTax_value(), 1, 9),
                    formatterPOSPrint.new fField(1, o.getValue() + o.getTax_value(), 1, 9)

            ));

        }

        formatterPOSPrint.printHr("=");

        formatterPOSPrint.printLn(formatterPOSPrint.custom(
                formatterPOSPrint.new fField("Sum.:", 0, 5),
                formatterPOSPrint.new fField(1, sums[0], 1, 9),
                formatterPOSPrint.new fField(1, sums[1], 1, 9),
                formatterPOSPrint.new fField(1, sums[2], 1, 9)

        ));

        formatterPOSPrint.printLn("");

        // These print the range labels built from the cursor, for example "Računi: 57" and "
        // do: 63".
        formatterPOSPrint.printLn(formatterPOSPrint.custom(formatterPOSPrint.new fField(od_document, 0, 32)));
        formatterPOSPrint.printLn(formatterPOSPrint.custom(formatterPOSPrint.new fField(do_document, 0, 32)));


        formatterPOSPrint.printLn("");
        formatterPOSPrint.printLn("");

        if (printing && (last_setup.getPrinter_mode() == 14 || last_setup.getPrinter_mode() == 15 || last_setup.getPrinter_mode() == 16))
            formatterPOSPrint.printCut();

        output = formatterPOSPrint.getResult();

        // The record stores the unformatted query date, the report time text, the gross total in
        // sums[2], the tax total in sums[1], the full report text and the document range.
        finale = new RecordDayFinal(0, my.state.getId_location(), zaplId, date_query, report_time, last_setup.get_id(),
                sums[2], sums[1], output, odId, doId, isTestMode);

        anyInvoices = true;

        if (dataSourcePWasClosed) dataSourceS.close();
        if (dataSourceBWasClosed) dataSourceB.close();

    }

    public String getOutput() {
        return output;
    }

    public RecordDayFinal getDayFinalRecord() {
        return finale;
    }

    public boolean isAnyInvoices() {
        return anyInvoices;
    }
}
