/*
 * Fills a line chart with one point per month of a year, or one per day of a month. It starts from
 * zeroed slots and overwrites them with the values in the cursor's "day" and "value" columns. The
 * chart is hidden when the cursor has no rows.
 */
package com.alnedor.cebelcamobi.utils;

import android.database.Cursor;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.eazegraph.lib.charts.ValueLineChart;
import org.eazegraph.lib.models.ValueLinePoint;
import org.eazegraph.lib.models.ValueLineSeries;

public class MyGraph {
    private static final String[] MONTHS = { "JAN", "FEB", "MAR", "APR", "MAJ", "JUN", "JUL", "AUG", "SEP", "OKT", "NOV", "DEC" };

    public static void draw(ValueLineChart graph, boolean year, String date, Cursor cursor) {
        graph.clearChart();

        GregorianCalendar gc = parseDate(date);
        ArrayList<Data> list;
        if (year) {
            list = getZeroedMonths();
        } else {
            // Sized from the month of date; for example, "2024-02-10" gives 29 zeroed days
            // labelled "1" to "29".
            list = getZeroedDays(getDaysInMonth(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH)));
        }

        boolean noData = true;
        if (cursor.moveToFirst()) {
            do {
                // month for the year view, day of month for the month view
                int dayOfMonth = year ? Calendar.MONTH : Calendar.DAY_OF_MONTH;
                gc = parseDate(cursor.getString(cursor.getColumnIndex("day")));
                // Calendar.MONTH is zero-based and DAY_OF_MONTH is one-based, hence the offset of
                // 1 only for days: "2024-03" maps to slot 2 (MAR), and "2024-03-15" maps to slot
                // 14. A later row for the same slot overwrites the earlier value.
                list.get(gc.get(dayOfMonth) - (year ? 0 : 1)).value = cursor.getFloat(cursor.getColumnIndex("value"));
            } while (cursor.moveToNext());
            // Reached only when moveToFirst found at least one row.
            noData = false;
        }
        // The cursor is closed here, so callers cannot reuse it.
        cursor.close();

        if (noData) {
            graph.setVisibility(View.GONE);
        } else {
            graph.setVisibility(View.VISIBLE);

            ValueLineSeries series = new ValueLineSeries();
            series.setColor(0xFF56B7F1);

            addToGraph(list, graph, series);

            graph.startAnimation();
        }
    }

    private static void addToGraph(ArrayList<Data> list, ValueLineChart graph, ValueLineSeries series) {
        for (int i = 0; i < list.size(); i++) {
            series.addPoint(new ValueLinePoint(list.get(i).date, list.get(i).value));
        }
        graph.addSeries(series);
    }

    private static ArrayList<Data> getZeroedDays(int amount) {
        ArrayList<Data> list = new ArrayList<>();
        for (int i=0; i < amount; i++) {
            list.add(new Data(String.valueOf(i+1), 0f));
        }
        return list;
    }

    private static ArrayList<Data> getZeroedMonths() {
        ArrayList<Data> list = new ArrayList<>();
        for (int i=0; i < 12; i++) {
            list.add(new Data(MONTHS[i], 0f));
        }
        return list;
    }

    private static class Data {
        public String date;
        public Float value;

        public Data(String date, Float value) {
            this.date = date;
            this.value = value;
        }
    }

    private static GregorianCalendar parseDate(String date) {
        // More than 8 characters selects the full date pattern, so "2024-03-15" (10 characters)
        // parses as a day and "2024-03" (7 characters) as a month.
        SimpleDateFormat format = new SimpleDateFormat(date.length() > 8 ? "yyyy-MM-dd" : "yyyy-MM");
        try {
            Date d = format.parse(date);
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(d);
            return gc;
        } catch (ParseException e) {
            e.printStackTrace();
            // A parse failure yields a fixed fallback calendar instead of throwing.
            return new GregorianCalendar(0, 0, 0);
        }
    }

    private static int getDaysInMonth(int year, int month) {
        GregorianCalendar gc = new GregorianCalendar(year, month, 1); // first day of the given month
        // getActualMaximum returns 28 to 31, for example 29 for February 2024.
        return gc.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

}
