/*
 * Reads and queries the dayfinal table, which holds day-closing records kept apart by location and
 * by test mode. Its queries turn the boolean mode into the strings "1" or "0" for test_mode
 * comparisons. It hands out the next document number per location, checks whether a date is
 * already closed, and fetches the latest closing. shouldFinalizeYesterday compares dayfinal
 * against the bill table to decide whether the previous day still needs a closing.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordDayFinal;

import java.util.ArrayList;

public class DataSourceDayFinal extends RexDataSource<RecordDayFinal> {

    public DataSourceDayFinal(Context context) {

        super();

        String[] fields = new String[]{
                "_id",
                "id_location",
                "doc_num",
                "fordate",
                "timestamp",
                "id_setup",
                "value",
                "tax_value",
                "content",
                "id_bill_from",
                "id_bill_to",
                "test_mode",
        };

        init(context, fields, "dayfinal", "doc_num");
    }

    @Override
    public RecordDayFinal cursorToRecord(Cursor cursor) {

        long _id = cursor.getLong(0);
        long id_location = cursor.getLong(1);
        long doc_num = cursor.getLong(2);
        String fordate = cursor.getString(3);
        String timestamp = cursor.getString(4);
        long id_setup = cursor.getLong(5);
        double value = cursor.getDouble(6);
        double tax_value = cursor.getDouble(7);
        String content = cursor.getString(8);
        long bill_from = cursor.getLong(9);
        long bill_to = cursor.getLong(10);
        // Any nonzero stored value counts as test mode.
        boolean test_mode = cursor.getInt(11) > 0;


        return new RecordDayFinal(_id, id_location, doc_num, fordate, timestamp, id_setup, value, tax_value, content, bill_from, bill_to, test_mode);
    }

    @Override
    public long getId(RecordDayFinal rdf) {
        return rdf.get_id();
    }

    public long getNextDocNum(long id_location, boolean test_mode) {

        // coalesce turns the empty case into 0, so the first document number is 1. If the highest
        // stored number is 41, the result is 42. Numbering is counted separately for each location
        // and each mode.
        Cursor cur = database.rawQuery("select coalesce(max(doc_num), 0) + 1 from dayfinal where id_location = ? and test_mode = ?;",
                new String[]{"" + id_location, test_mode ? "1" : "0"});

        // An aggregate query always yields exactly one row, so moving to it needs no check.
        cur.moveToFirst();

        long next = cur.getLong(0);

        cur.close();

        return next;
    }

    public Cursor getLastDayFinalCur(boolean exercise) {

        // When no row matches the mode, max(_id) is null and "_id is null" matches nothing, so the
        // cursor is empty. The caller owns the cursor and must close it.
        Cursor cur = database.rawQuery("select * from dayfinal where _id is (select max(_id) from dayfinal where test_mode = ?);", new String[]{ exercise ? "1" : "0" });

        return cur;
    }

    public ArrayList<RecordDayFinal> getForDate(String date, boolean test_mode) {

        Cursor cur = database.rawQuery("select * from dayfinal where fordate = ? and test_mode = ?;",  new String[] { date, test_mode ? "1" : "0" });

        ArrayList<RecordDayFinal> ret = new ArrayList<RecordDayFinal>();

        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop never
        // runs and an empty list is returned.
        cur.moveToFirst();

        while (!cur.isAfterLast()) {

            ret.add(cursorToRecord(cur));
            cur.moveToNext();
        }

        cur.close();

        return ret;
    }

    public boolean isDayAlreayFinalized(String date, boolean test_mode) {
        Cursor cur = database.rawQuery("select count(_id) from dayfinal where fordate = ? and test_mode = ?;", new String[]{date, test_mode ? "1" : "0"});

        int count = 0;

        // Returns true as soon as at least one closing exists for that date and mode.
        if (cur.getCount() > 0) {
            cur.moveToFirst();
            count = cur.getInt(0);
        }

        cur.close();

        return count > 0;
    }

    /**
     * Returns null when no closing exists yet for this mode.
     */
    public RecordDayFinal getLastDayFinal(boolean exercise) {

        Cursor lastdaycur = getLastDayFinalCur(exercise);

        RecordDayFinal rdf = null;

        if (lastdaycur.getCount() > 0) {
            lastdaycur.moveToFirst();
            rdf = cursorToRecord(lastdaycur);
        }

        lastdaycur.close();

        return rdf;
    }

    public boolean shouldFinalizeYesterday(boolean exercise) {

        // Yesterday has bills but no day final yet
        Cursor cur = database.rawQuery("select " +
                "fcount = 0 and bcount > 0 should_finalize from " +
                "(select count(_id) fcount from dayfinal where fordate = date('now', '-1 day') and test_mode = ?) ff join " +
                "(select count(_id) bcount from bill where doc_num != 0 and date(date_created) = date('now', '-1 day') and test_mode = ?) bb;", new String[] { exercise ? "1" : "0", exercise ? "1" : "0"});

        boolean should_finalize = false;

        if (cur.getCount() > 0) {
            cur.moveToFirst();
            should_finalize = cur.getInt(0) > 0;
        }

        cur.close();

        return should_finalize;
    }
}
