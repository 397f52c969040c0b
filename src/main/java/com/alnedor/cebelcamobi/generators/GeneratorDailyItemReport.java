/*
 * Builds the text of a per-item sales report for one day or one month, laid out for a thermal
 * receipt printer, entirely inside the constructor. The constructor reuses the given bill data
 * source if it is open and otherwise opens its own, closing it again once the text is done. It
 * writes a header, the period, the register and the report time, then one line per cursor row with
 * a label, quantity and gross value. The finished text is kept in output and read back through
 * getOutput.
 */
package com.alnedor.cebelcamobi.generators;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;
import android.util.Log;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.records.RecordDayFinal;
import com.alnedor.cebelcamobi.records.RecordFirm;
import com.alnedor.cebelcamobi.records.RecordSetup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Creates text for a fiscal thermal printer for report of mobi system
 */

public class GeneratorDailyItemReport {

    String output;
    RecordDayFinal finale;

    public GeneratorDailyItemReport(Context context, ApplicationMy my, String day, DataSourceBillB dataSourceP, RecordFirm firma, boolean printing, boolean isMonthlyReport, boolean wants_tag, boolean wants_plu) {

        String date_slo = day;
        // A month arrives without a day, so "-01" is appended to make it fit the same yyyy-MM-dd
        // pattern that the parse and the query use. For example, "yyyy-MM" becomes "yyyy-MM-01".
        if (isMonthlyReport) date_slo = day + "-01";
        // unformatted date used for the database queries
        String date_query = date_slo;

        DataSourceBillB dataSourceB = dataSourceP;
        // The flag records whether the source was opened here, so that only that source is closed
        // at the end and an open source from the caller stays open.
        boolean dataSourceBWasClosed = (!dataSourceP.isOpen());
        if (dataSourceBWasClosed) {
            dataSourceB = new DataSourceBillB(my);
            dataSourceB.open();
            Log.i("cebelcamobi", "GeneratorSmallBill: dataSourcePIsClosed");
        } else {
            Log.i("cebelcamobi", "GeneratorSmallBill: dataSourcePWasOpen");
        }

        RecordSetup last_setup = my.getLastSetup();

        // The width is 32 columns by default. It is widened to 46 only when actually printing on
        // modes 14, 15 or 16, so a preview always uses 32.
        int column_max_length = 32;
        if (printing && (last_setup.getPrinter_mode() == 14 || last_setup.getPrinter_mode() == 15 || last_setup.getPrinter_mode() == 16))
            column_max_length = 46;

        FormatterPOSPrint formatterPOSPrint;
        // The serial service is handed over only when printing; a preview builds the same text
        // with null instead.
        if (printing) {
            formatterPOSPrint = new FormatterPOSPrint(column_max_length, my.getSerialService(), last_setup.getPrinter_mode());
        } else {
            formatterPOSPrint = new FormatterPOSPrint(column_max_length, null, last_setup.getPrinter_mode());
        }
        formatterPOSPrint.init();

        // The second argument is the inverse of test mode, so the header differs between test and
        // live operation.
        formatterPOSPrint.printLn(formatterPOSPrint.headerReport(firma, !my.state.isTest_mode()));

        formatterPOSPrint.printLn(formatterPOSPrint.custom(formatterPOSPrint.new fField("Prodaja po artiklih", 0, 20)));

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Date d = null;
        // If parsing fails, the exception is only logged and date_slo keeps the unformatted text,
        // so the report is still produced with that raw date.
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

        Cursor dailyItemsSoldCur;
        // wants_plu selects the query. In both branches the label column is then read as "tag" or
        // "name" according to wants_tag, so the chosen cursor must carry that column.
        if (wants_plu) {
            dailyItemsSoldCur = dataSourceB.getDailySoldByCur(my.state.getId_location(), date_query, 1, my.state.isTest_mode(),isMonthlyReport);
        } else {
            dailyItemsSoldCur = dataSourceB.getDailyItemsSoldCur(my.state.getId_location(), date_query, my.state.isTest_mode(), wants_tag,isMonthlyReport);
        }

        dailyItemsSoldCur.moveToFirst();
        while (!dailyItemsSoldCur.isAfterLast()) {

            // The three fields use 17 + 6 + 9 = 32 columns. The amount is net plus tax, so val_out
            // 10.00 with tax_out 2.20 prints as 12.20.
            formatterPOSPrint.printLn(
                    formatterPOSPrint.custom(
                            formatterPOSPrint.new fField(dailyItemsSoldCur.getString(dailyItemsSoldCur.getColumnIndex(wants_tag ? "tag" : "name")), 0, 17),
                            formatterPOSPrint.new fField(2, dailyItemsSoldCur.getDouble(dailyItemsSoldCur.getColumnIndex("qty_out")), 1, 6),
                            formatterPOSPrint.new fField(1, dailyItemsSoldCur.getDouble(dailyItemsSoldCur.getColumnIndex("val_out")) +
                                    dailyItemsSoldCur.getDouble(dailyItemsSoldCur.getColumnIndex("tax_out")), 1, 9)

                    )
            );

            dailyItemsSoldCur.moveToNext();
        }
        // The cursor is closed before the data source, because that source may be closed at the
        // end of the constructor.
        dailyItemsSoldCur.close();

        formatterPOSPrint.printLn("");
        formatterPOSPrint.printLn("");

        // The cut uses the same condition as the 46-column width, so previews and other printer
        // modes never get a cut command.
        if (printing && (last_setup.getPrinter_mode() == 14 || last_setup.getPrinter_mode() == 15 || last_setup.getPrinter_mode() == 16))
            formatterPOSPrint.printCut();

        output = formatterPOSPrint.getResult();

        if (dataSourceBWasClosed) dataSourceB.close();

    }

    public String getOutput() {
        return output;
    }

    public RecordDayFinal getDayFinalRecord() {
        return finale;
    }
}
