/*
 * Reads and writes bills in a local SQLite database: the bill table with its item rows (bill_b),
 * payment rows (bill_p), fiscal data (bill_info), tags, templates and the srvsync bookkeeping
 * table. Single bills become RecordBill objects through cursorToRecord, which reads columns by
 * position, so queries that feed it select b.* first to keep the bill columns at the start of the
 * row. Report methods return raw cursors with totals built from price * qty * (1-discount/100),
 * with tax added on top, grouped per bill, per day or per month; the caller owns and must close
 * those cursors. createCreditNote and createFromTemplate insert a bill row, read
 * last_insert_rowid() and then copy item rows under that id, so those steps must stay in that
 * order on the same database connection.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordBill;
import com.alnedor.cebelcamobi.records.RecordCurrentState;
import com.alnedor.cebelcamobi.records.RecordIdName;
import com.alnedor.cebelcamobi.records.RecordInvLogB;
import com.alnedor.cebelcamobi.records.RecordInvLogH;
import com.alnedor.cebelcamobi.records.RecordSalesReportLine;
import com.alnedor.cebelcamobi.records.RecordSetup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DataSourceBill extends RexDataSource<RecordBill> {
    public DataSourceBill(Context context){
        // The order of this array matches the column positions that cursorToRecord reads, index 0
        // for _id through index 12 for id_bill_ref.
        String[] fields = {"_id", "id_firm", "id_location", "doc_num", "date_created", "id_setup", "doc_type", "id_company", "id_tag", "id_operator", "test_mode", "nofiscal_mode", "id_bill_ref"};

        // Binds this source to the bill table with the column list above; the base class is given
        // no further options (null).
        init(context,fields,"bill", null);
    }

    @Override
    public RecordBill cursorToRecord(Cursor cursor) {
        // Reads by position rather than by name, so it works on any cursor whose first thirteen
        // columns are the bill columns in the order of the constructor's field list, as in the
        // "select b.*, ..." queries below.
        return new RecordBill(
                cursor.getLong(0),
                cursor.getLong(1),
                cursor.getLong(2),
                cursor.getLong(3),
                cursor.getString(4),
                cursor.getLong(5),
                cursor.getInt(6),
                cursor.getLong(7),
                cursor.getLong(8),
                cursor.getLong(9), // id_operator
                cursor.getInt(10),
                cursor.getInt(11),
                cursor.getLong(12)
        );
    }

    /**
     * Adds the fiscalized flag on top of cursorToRecord when the cursor has that column. Only
     * queries that compute "eor_code != '' fiscalized" provide it (getDailyCurWTags,
     * getAllSimpleCur, getDailyCurWTagsAndPayments); on other cursors getColumnIndex returns -1
     * and the flag is not set.
     */
    public RecordBill cursorToRecordMore(Cursor cursor) {
        RecordBill rec = cursorToRecord(cursor);
        if(cursor.getColumnIndex("fiscalized") != -1) {
            // The computed column is 1 or 0, so any value above zero means the bill has an EOR
            // code.
            rec.setFiscalized(cursor.getInt(cursor.getColumnIndex("fiscalized")) > 0);
        }

        return rec;
    }

    @Override
    public long getId(RecordBill record) {
        return record.get_id();
    }


    /**
     * get specific record from db cursor (rawQuery is used here to get tags)
     */
    public RecordBill getRecordWTags(long id) {

        // The query aggregates with group_concat and has no GROUP BY, so it produces a single row
        // that carries the bill columns plus the tags and templates text.
        Cursor cur_rec = getRecordCurWTagsCur(id);
        // Positions the cursor on that row before the count check and the column reads below.
        cur_rec.moveToFirst();

        Log.d("TAG111", DatabaseUtils.dumpCursorToString(cur_rec));

        RecordBill record = null;
        // Only when a row exists are the bill columns read; otherwise the method returns null.
        if (cur_rec.getCount() > 0) {
            record = cursorToRecord(cur_rec);
            // tags holds the name of the single tag referenced by id_tag, or an empty string when
            // the bill has no tag.
            record.setTags(cur_rec.getString(cur_rec.getColumnIndex("tags")));
            // templates holds the contents of every template linked through template2bill, joined
            // with '|'; for example, two linked templates "A" and "B" give "A|B".
            record.setTemplates(cur_rec.getString(cur_rec.getColumnIndex("templates")));
        }

        cur_rec.close();
        return record;
    }

    public Cursor getRecordCurWTagsCur(long id) {
        // Template rows from the outer joins can multiply the bill row, but the aggregate
        // collapses them back into one row, and coalesce turns a missing tag or template into an
        // empty string. The id is passed as a bound parameter.
        Cursor cursor = database.rawQuery("select b.*, "
                + " coalesce(tt.name, '') tags, "
                + " coalesce(group_concat(t.content, '|'), '') templates "
                + " from bill b "
                + "  left outer join tag tt on tt._id = b.id_tag "
                + "  left outer join template2bill t2b on b._id = t2b.id_bill "
                + "  left outer join template t on t2b.id_template = t._id "
                + " where b._id = ?;", new String[]{id + ""});

        return cursor;
    }

    /**
     * get specific record from db cursor (rawQuery is used here to get tags)
     */
    public Cursor getRecordCurWTagsCur_MULTIPLE_TAGS(long id) {
        // Variant that gathers tag names through the tag2bill link table and joins them with
        // commas, so a bill can carry several tags, for example "a,b", instead of the single
        // id_tag used above.
        Cursor cursor = database.rawQuery("select b.*, "
                + " coalesce(group_concat(t.name, ','), '') tags "
                + " from bill b "
                + "  left outer join tag2bill t2b on b._id = t2b.id_bill "
                + "  left outer join tag t on t2b.id_tag = t._id "
                + " where b._id = ?;", new String[]{id + ""});

        return cursor;
    }

    public Cursor getDailyCurWTags(long location_id, String date, boolean test_mode, boolean is_month, boolean max_one_year) {
        // Delegates with include_stopn_bills set to false.
        return getDailyCurWTags(location_id, date, test_mode, is_month, max_one_year, false);
    }

    /**
     * Returns one row per bill, with its gross value, tax and per-rate bases and taxes. Worked
     * line, assuming real-valued columns: price 10, qty 2, discount 10 gives net 10*2*0.9 = 18; at
     * tax 22 the gross is 18*1.22 = 21.96 and the tax is 3.96, which land in base22 and tax22. The
     * where clause has three forms: same year-month as date, same year as date, or the exact day.
     * Each form begins with a bare placeholder, which is why date is bound twice.
     */
    public Cursor getDailyCurWTags(long location_id, String date, boolean test_mode, boolean is_month, boolean max_one_year, boolean include_stopn_bills) {
        String query = "select b1.*,"
                + " b1.doc_num doc_num_,"
                + " sum(price * qty * (1-discount/100) * (1 + tax/100)) value, "
                + " sum(price * qty * (1-discount/100) * (tax/100)) tax_value,"
                + " round(sum(price * qty * (1-discount/100) * (1 + tax/100)), 2) value, "
                + " round(sum(price * qty * (1-discount/100) * (tax/100)), 2) tax_value,"
                + " round(sum(case when tax = 9.5 then price * qty * (1-discount/100) else 0 end),2) base9_5, "
                + " round(sum(case when tax = 22 then price * qty * (1-discount/100) else 0 end),2) base22, "
                + " round(sum(case when tax = 0 then price * qty * (1-discount/100) else 0 end),2) base0, "
                + " round(sum(case when tax = 9.5 then price * qty * (1-discount/100) * (tax/100) else 0 end),2) tax9_5, "
                + " round(sum(case when tax = 22 then price * qty * (1-discount/100) * (tax/100) else 0 end),2) tax22, "
                + " eor_code, zoi_code, operator_name, operator_tax_id, customer_vat_number, "
                + " coalesce(tt.name, '') tags,"
                + " bi.location_id || '-' || bi.register_id locreg, "
                + " eor_code != '' fiscalized, "
                + " cv.name customer_name "
                + " from bill b1 "
                + "   left outer join bill_b bb on b1._id = bb.id_bill "
                + "  left join bill_info bi on b1._id = bi._id "
                + "  left outer join tag tt on tt._id = b1.id_tag "
                + "  left outer join company_variant cv on cv._id = b1.id_company"
                + " where " + (is_month ? " ? and strftime('%Y%m', b1.date_created) = strftime('%Y%m', ?) " : (max_one_year ? " ? and strftime('%Y', b1.date_created) = strftime('%Y', ?) " : " ? and (date(date_created) = ? ) "))
                + " and id_location = ? and "
                + "  test_mode = ? "
                + " group by b1._id order by date_created asc;";

        // Binding follows placeholder order: date for the bare placeholder, date again for the
        // comparison, then the location id, then test_mode as "1" or "0".
        return database.rawQuery(query, new String[]{date, date, location_id + "", (test_mode ? 1 : 0) + ""});
    }

    /**
     * Lists numbered, fiscal-mode bills of one location and mode. The inner join to bill_b drops
     * bills that have no items, and group by b._id collapses item rows back into one row per bill.
     * bill_id repeats b._id under its own name.
     */
    public Cursor getAllSimpleCur(long location_id, boolean test_mode) {
        String query = "select b.*, "
                + " eor_code, zoi_code, operator_name, operator_tax_id, "
                + " bi.location_id || '-' || bi.register_id locreg, "
                + " eor_code != '' fiscalized, "
                + " b._id bill_id "
                + " from bill b "
                + "  join bill_b bb on b._id = bb.id_bill "
                + " left join bill_info bi on b._id = bi._id"
                + " where "
                + "  id_location = ? and "
                + "  test_mode = ? and doc_num != 0  and nofiscal_mode = 0"
                + " group by b._id order by date_created asc;";

        return database.rawQuery(query, new String[]{location_id + "", (test_mode ? 1 : 0) + ""});
    }

    /**
     * Counts the same set of bills as getAllSimpleCur, but without the bill_b join, so bills with
     * no items are counted too.
     */
    public int countAllSimpleCur(long location_id, boolean test_mode, boolean only_unfiscalized) {
        Cursor cursor;
        String query = "select count() "
                + " from bill b "
                + " left join bill_info bi on b._id = bi._id"
                + " where "
                + "  id_location = ? and "
                + "  test_mode = ? and doc_num != 0  and nofiscal_mode = 0"
                + (only_unfiscalized ? "  and eor_code = '' " : "");

        cursor = database.rawQuery(query, new String[]{location_id + "", (test_mode ? 1 : 0) + ""});
        // count() always yields exactly one row, so num takes the query result; it starts at 0
        // only as the value used when no row comes back.
        cursor.moveToFirst(); int num = 0;
        if(cursor.getCount() > 0) {
            num = cursor.getInt(0);
        }
        cursor.close();
        return num;
    }

    /**
     * Returns the earliest date_created among numbered, fiscal-mode bills of the location that
     * still have an empty eor_code.
     */
    public String getFirstUnfiscalizedCur(long location_id, boolean test_mode) {
        Cursor cursor;
        String query = "select min(date_created) "
                + " from bill b "
                + " left join bill_info bi on b._id = bi._id"
                + " where "
                + "  id_location = ? and "
                + "  test_mode = ? and doc_num != 0  and nofiscal_mode = 0"
                + "  and eor_code = '' ";

        cursor = database.rawQuery(query, new String[]{location_id + "", (test_mode ? 1 : 0) + ""});
        // min() over no matching rows still returns one row holding NULL, so str is read from that
        // row even when no unfiscalized bill exists.
        cursor.moveToFirst(); String str = "";
        if(cursor.getCount() > 0) {
            str = cursor.getString(0);
        }
        cursor.close();
        return str;
    }

    /**
     * Counts numbered bills of every location and mode whose date_created text sorts after the
     * time 30 days before now, as SQLite's DATETIME('now', '-30 day') gives it.
     */
    public int countInLast31DaysCur() {
        Cursor cursor;
        String query = "select count() "
                + " from bill b "
                + " where "
                + "  doc_num != 0 and date_created > DATETIME('now', '-30 day');";

        cursor = database.rawQuery(query, new String[]{});
        cursor.moveToFirst(); int num = 0;
        if(cursor.getCount() > 0) {
            num = cursor.getInt(0);
        }
        cursor.close();
        return num;
    }

    /**
     * Returns one summary row per day (or per month when is_month is set), each with _id fixed at
     * 0 and the day formatted as 'YYYY-MM-DD' or 'YYYY-MM'. In day mode the rows cover the
     * year-month of date; in month mode the only date condition is the bare placeholder.
     * df_doc_num is an empty placeholder column.
     */
    public Cursor getDaysCur(long location_id, String date, boolean test_mode, boolean is_month, boolean include_stopn_bills) {
        String query = "select 0 _id, strftime('%Y-%m" + (is_month ? "" : "-%d") + "', b.date_created) day, "
                + " round(sum(price * qty * (1-discount/100) * (1 + tax/100)), 2) value, "
                + " round(sum(price * qty * (1-discount/100) * (tax/100)), 2) tax_value,"
                + " round(sum(case when tax = 9.5 then price * qty * (1-discount/100) else 0 end),2) base9_5, "
                + " round(sum(case when tax = 22 then price * qty * (1-discount/100) else 0 end),2) base22, "
                + " round(sum(case when tax = 0 then price * qty * (1-discount/100) else 0 end),2) base0, "
                + " round(sum(case when tax = 9.5 then price * qty * (1-discount/100) * (tax/100) else 0 end),2) tax9_5, "
                + " round(sum(case when tax = 22 then price * qty * (1-discount/100) * (tax/100) else 0 end),2) tax22, "
                + " '' df_doc_num "
                + " from bill b "
                + "  left outer join bill_info bi on b._id = bi._id "
                + "  left outer join bill_b bb on b._id = bb.id_bill "
                + "  left outer join tag tt on tt._id = b.id_tag "
                + " where " + (is_month ? "? and " : "strftime('%Y%m', b.date_created) = strftime('%Y%m', ?) and ") + " b.id_location = ? and "
                + "  b.test_mode = ? "
                + (!include_stopn_bills ? "  and b.doc_num != 0 " : "")
                + " group by " + (is_month ? "strftime('%Y%m', b.date_created)" : "strftime('%Y%m%d', b.date_created)")
                + " order by date_created asc;";

        // A single date binding serves either the bare placeholder (month mode) or the year-month
        // comparison (day mode).
        return database.rawQuery(query, new String[]{date, location_id + "", (test_mode ? 1 : 0) + ""});
    }

    /**
     * Like getDaysCur but newest first, and every bill of the location and mode forms a row; only
     * numbered bills add to value and tax_value, so a day with only unnumbered bills shows 0. In
     * day mode each row also carries df_count from dayfinal and invtd_count from invtdoc for that
     * day; month mode returns 0 for both.
     */
    public Cursor getDaysCurNew(long location_id, String date, boolean test_mode, boolean is_month) {
        String query = "select 0 _id, strftime('%Y-%m" + (is_month ? "" : "-%d") + "', b.date_created) day, "
                + " round(sum(case when b.doc_num != 0 then price * qty * (1-discount/100) * (1 + tax/100) else 0 end), 2) value, "
                + " round(sum(case when b.doc_num != 0 then price * qty * (1-discount/100) * (tax/100) else 0 end), 2) tax_value,"
                + (is_month ? "0 df_count" : "df_count ") + ", " + (is_month ? "0 invtd_count" : "invtd_count ")
                + " from bill b "
                + "  left outer join bill_info bi on b._id = bi._id "
                + "  left outer join bill_b bb on b._id = bb.id_bill "
                + "  left outer join tag tt on tt._id = b.id_tag "
                + (is_month ? "" : "  left outer join (select test_mode, id_location, fordate, count() df_count from dayfinal group by test_mode, id_location, fordate) df on "
                        + "   b.test_mode = df.test_mode and "
                        + "   b.id_location = df.id_location and "
                        + "   strftime('%Y-%m-%d', b.date_created) = df.fordate "
                )
                + (is_month ? "" : "  left outer join (select date_of, count() invtd_count from invtdoc group by date_of) invtd on "
                        + "   strftime('%Y-%m-%d', b.date_created) = invtd.date_of "
                )

                + " where " + (is_month ? "? and " : "strftime('%Y%m', b.date_created) = strftime('%Y%m', ?) and ") + " b.id_location = ? and "
                + "  b.test_mode = ? "
                + " group by " + (is_month ? "strftime('%Y%m', b.date_created)" : "strftime('%Y%m%d', b.date_created)")
                + " order by date_created desc;";

        return database.rawQuery(query, new String[]{date, location_id + "", (test_mode ? 1 : 0) + ""});
    }

    /**
     * Per-bill daily totals with the single tag and location-register label, filtered only by
     * exact date, with no location or test_mode filter. The inner join to bill_b leaves out bills
     * that have no items.
     */
    public Cursor getDailyCurWTagsOLD(String date) {
        return database.rawQuery("select b.*, "
                + " sum(price * qty * (1-discount/100) * (1 + tax/100)) value, "
                + " sum(price * qty * (1-discount/100) * (tax/100)) tax_value,"
                + " coalesce(tt.name, '') tags,"
                + " bi.location_id || '-' || bi.register_id locreg "
                + " from bill b "
                + "  left join bill_info bi on b._id = bi._id "
                + " join bill_b bb on b._id = bb.id_bill "
                + "  left outer join tag tt on tt._id = b.id_tag"
                + " where date(date_created) = ? "
                + " group by b._id order by date_created asc;", new String[]{date});
    }

    /**
     * Tag names are grouped per bill in a subquery before the join. Joined directly, each tag row
     * would repeat every item row, and the value sums would be multiplied by the number of tags.
     */
    public Cursor getDailyCurWTags_MULTIPLE_TAGS(String date) {
        return database.rawQuery("select b.*, "
                + " sum(price * qty * (1-discount/100) * (1 + tax/100)) value, "
                + " sum(price * qty * (1-discount/100) * (tax/100)) tax_value,"
                + " coalesce(tags1, '') tags "
                + " from bill b "
                + " join bill_b bb on b._id = bb.id_bill "
                + " left outer join (select id_bill, group_concat(name, ',') tags1 "
                + "                     from tag t "
                + "                     join tag2bill tb on t._id = tb.id_tag "
                + "                     group by id_bill) tt on tt.id_bill = b._id "
                + " where date(date_created) = ? "
                + " group by b._id order by date_created asc;", new String[]{date});
    }

    /**
     * Unlike the cursors above, value here is net, without the tax factor. Each line is rounded
     * before summing: two lines of net 0.333 give 0.33 + 0.33 = 0.66, where rounding the sum would
     * give 0.67. Only numbered bills count. The inner join to bill_b drops bills without items.
     */
    public RecordSalesReportLine getDailySum(long loc__id, String day, DataSourceSalesReport dSSR, boolean test_mode, boolean is_month) {
        Cursor cur = database.rawQuery("select 0 _id, "
                + " max(b.date_created) date, 0 id_payment_method, '' payment_method, "
                + " sum(round(price * qty * (1-discount/100),2)) value, "
                + " sum(round(price * qty * (1-discount/100) * (tax/100),2)) tax_value "
                + " from bill b "
                + "  join bill_b bb on b._id = bb.id_bill "
                + " where " + (is_month ? "strftime('%Y%m', b.date_created) = strftime('%Y%m', ?)" : "date(b.date_created) = ?") + " "
                + " and doc_num != 0 and id_location = ? and test_mode = ? "
                + " group by " + (is_month ? "strftime('%Y%m', b.date_created)" : "strftime('%Y%m%d', b.date_created)") + ";", new String[]{day, loc__id + "", (test_mode ? 1 : 0) + ""});

        cur.moveToFirst();
        // With no matching bills the query groups nothing and returns no row, so a zero line with
        // payment method "no" is built instead.
        RecordSalesReportLine report_line = (cur.getCount() > 0) ? dSSR.cursorToRecord(cur) : new RecordSalesReportLine(0L, "", 0L, "no", 0.0, 0.0);
        cur.close();

        return report_line;
    }

    /**
     * Returns at most two rows, the earliest and latest numbered bills of the day or month,
     * ordered by date. It returns one row when both subqueries pick the same bill and none when
     * nothing matches.
     */
    public Cursor getFirstAndLastDocsCur(long loc__id, String day, boolean test_mode, boolean is_month, boolean check_dayfinal_also) {


        // With check_dayfinal_also set, bills whose doc_num is not above the largest id_bill_to
        // already stored for that day in dayfinal are skipped. For example, a stored 15 leaves
        // only doc_num 16 and up; without the check the bound is 0, which keeps every numbered
        // bill.
        long max_bill_already_in_day_final = (check_dayfinal_also ? getMaxBillAlreadyInDayFinal(loc__id, day) : 0);


        String sql = "select doc_num, _id "
                + "  from bill b "
                + "  where _id = (select _id "
                + "  from bill "
                + "  where " + (is_month ? "strftime('%Y%m', date_created) = strftime('%Y%m', ?)" : "date(date_created) = ?") + " "
                + " and doc_num != 0 and id_location = ? and test_mode = ? and doc_num > ? order by date_created asc limit 1)"
                + "  or _id = (select _id "
                + "  from bill "
                + "  where " + (is_month ? "strftime('%Y%m', date_created) = strftime('%Y%m', ?)" : "date(date_created) = ?") + " "
                + " and doc_num != 0 and id_location = ? and test_mode = ? and doc_num > ? order by date_created desc limit 1)"
                + "  order by date_created;";

        // The four parameters are bound twice, once for each subquery, in placeholder order.
        return database.rawQuery(sql, new String[]{day, loc__id + "", (test_mode ? 1 : 0) + "", max_bill_already_in_day_final + "", day, loc__id + "", (test_mode ? 1 : 0) + "", max_bill_already_in_day_final + ""});
    }

    /**
     * Looks up the highest id_bill_to in dayfinal for this date and location, with no test_mode
     * filter.
     */
    public long getMaxBillAlreadyInDayFinal(long loc__id, String day) {
        long max_bill_already_in_day_final = 0;
        Cursor cur = database.rawQuery("select max(id_bill_to) from dayfinal where fordate = ? and id_location = ?", new String[]{day, "" + loc__id});
        // max() always returns one row. When no dayfinal row exists, that row holds NULL, which
        // Android's getLong reads as 0.
        if (cur.getCount() > 0) {
            cur.moveToFirst();
            max_bill_already_in_day_final = cur.getLong(0);
        }
        cur.close();
        return max_bill_already_in_day_final;
    }

    public Cursor getLastBillCur_byDates() {
        // Picks the numbered bill with the latest date_created whose date is today or earlier by
        // SQLite's date('now').
        return database.rawQuery("select * from bill where _id is (select _id from bill where doc_num != 0 and date(date_created) <= date('now') order by date_created desc limit 1);", new String[]{});
    }

    public Cursor getLastBillCur__(long id_firm) {
        // Orders by the last ten characters of doc_num cast to an integer, so the order is
        // numeric: 10 comes after 9, where text order would put "10" first.
        return database.rawQuery("select * from bill where _id is (select _id from bill where id_firm = ? and doc_num != 0 order by cast(substr(doc_num, -10) as integer) desc limit 1);", new String[]{id_firm + ""});
    }

    /**
     * Returns one more than the highest doc_num for the location and mode, or 1 when there is none
     * (coalesce turns the NULL max into 0). With collected_all_FR_year set, only bills from the
     * current calendar year count, so numbering starts again at 1 each year; for example, a
     * highest value of 41 gives 42.
     */
    public long getNextDocNum(long location_id, boolean test_mode, boolean collected_all_FR_year) {
        Cursor cur = database.rawQuery("select coalesce(max(doc_num), 0) + 1 from bill where id_location = ? and test_mode = ? "
                + (collected_all_FR_year ? " and strftime('%Y','now') = strftime('%Y', date_created)" : "")
                + ";", new String[]{location_id + "", (test_mode ? 1 : 0) + ""});
        cur.moveToFirst();
        long next_doc_num = cur.getLong(0);
        cur.close();
        return next_doc_num;
    }

    /**
     * The check covers the whole firm, across every location and mode.
     */
    public boolean isBillDocNumTaken(long id_firm, long doc_num) {
        Cursor cur = database.rawQuery("select _id from bill where id_firm = ? and doc_num = ?;", new String[]{id_firm + "", doc_num + ""});
        boolean taken = (cur.getCount() > 0);
        cur.close();
        return taken;
    }

    /**
     * Builds a RecordBill from getLastBillCur__, or returns null when the firm has no numbered
     * bill.
     */
    public RecordBill getLastBill__(long id_firm) {
        Cursor cur = getLastBillCur__(id_firm);
        cur.moveToFirst();
        RecordBill record = (cur.getCount() > 0) ? cursorToRecord(cur) : null;
        cur.close();
        return record;
    }

    /**
     * Continues the firm-wide numbering from the numerically highest doc_num; a firm with no bills
     * starts at 1.
     */
    public long getNextDocNum__(RecordCurrentState cs) {
        RecordBill last_bill = getLastBill__(cs.getId_firm());
        long next_doc_num = ((last_bill != null ? last_bill.getDoc_num() : 0) + 1);

        // the next number may already be taken, in that case return 0
        if (isBillDocNumTaken(cs.getId_firm(), next_doc_num)) {
            // 0 marks "no free number" to the caller.
            return 0;
        }

        return next_doc_num;
    }

    /**
     * Creates the reversing document for a bill. The new bill row copies the original, gets
     * doc_num 0, the current local time and the setup id, takes the operator from cs, and stores
     * the original _id in id_bill_ref. A doc_type of 0 becomes 2, and any other doc_type becomes
     * 0. Items and payments are then copied with their sign flipped. Returns a text naming the
     * original bill.
     */
    public String createCreditNote(long id_bill, RecordCurrentState cs, RecordSetup rs) {
        // Insert new bill to which we will assign doc: doc_num, date_created, doc_type = 2 ///////////////
        database.execSQL("insert into bill select null, id_firm, id_location, ?, ?, ?, case when doc_type = 0 then 2 else 0 end, id_company, id_tag, ?, test_mode, nofiscal_mode, _id from bill where _id = ?;"
                , new String[]{0 + "", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()), rs.get_id() + "", cs.getId_operator() + "", id_bill + ""});

        // Insert bill_b (items) for corresponding doc ////////////////////////////
        Cursor cur = database.rawQuery("SELECT last_insert_rowid()", null);
        // last_insert_rowid() belongs to this connection, so it has to be read right after the
        // insert above and before any other insert.
        cur.moveToFirst();
        int id_bill_new = cur.getInt(0);
        cur.close();

        // Negating qty negates every derived total: a line worth 21.96 gross becomes -21.96, and
        // the reports' sums for the two documents cancel out.
        database.execSQL("insert into bill_b select null, ?, id_item, name, -1 * qty, price, tax, discount "
                + " from bill_b where id_bill = ?;"
                , new String[]{id_bill_new + "", id_bill + ""});

        // Insert bill_p (payments) for corresponding doc ////////////////////////
        database.execSQL("insert into bill_p select null, ?, id_payment_method, -1 * amount "
                + " from bill_p where id_bill = ?;"
                , new String[]{id_bill_new + "", id_bill + ""});

        // Names the bill the credit note was made of, as the bill list shows it, e.g. "računa P1-B1-7".
        String fiscal_doc_details = "računa " + DatabaseUtils.stringForQuery(database, "select bi.location_id || '-' || bi.register_id || '-' || b.doc_num from bill b left join bill_info bi on bi._id = b._id where b._id = ?;", new String[]{id_bill + ""});

        // The label is "računa " followed by location-register-doc_num of the original. When the
        // original has no bill_info row, the concatenation with NULL gives NULL.
        return fiscal_doc_details;
    }

    public void setCompany(long id, long id_company) {
        database.execSQL("update bill set id_company = ? where _id = ?;", new String[]{id_company + "", id + ""});
    }

    public void setLTag(long id, long id_tag) {
        database.execSQL("update bill set id_tag = ? where _id = ?;", new String[]{id_tag + "", id + ""});
    }

    /**
     * Repurposes a bill as a template. test_mode receives index and date_created receives
     * billName. getIdNameFromTemplateIndex later looks for test_mode = 1000 + index and reads the
     * name back from date_created, so the value stored here must follow that offset for the
     * template to be found.
     */
    public void changeToTemplate(long id, int index, String billName) {
        database.execSQL("update bill set test_mode = ?, date_created = ? where _id = ?;"
                , new String[]{index + "", billName, id + ""});
    }

    /**
     * max(last_id) always yields one row; with no 'bill' entry it holds NULL, which getLong reads
     * as 0, so 0 means nothing has been synced yet.
     */
    public long getLastBillSynced() {
        Cursor cur = database.rawQuery("select max(last_id) from srvsync where ds = 'bill';", new String[]{});
        if (cur.getCount() > 0) {
            cur.moveToFirst();
            long last_id = cur.getLong(0);
            cur.close();
            return last_id;
        }
        cur.close();
        return 0;
    }

    /**
     * Records sync progress with no response text.
     */
    public void setLastIdSynced(long id, String ds) {
        setLastIdSynced(id, ds, null);
    }

    public void setLastIdSynced(long id, String ds, String response_text) {
        // Deleting before inserting keeps at most one srvsync row per ds, which the getters below
        // rely on when they read a single row.
        database.execSQL("delete from srvsync where ds = ?;", new String[]{ds});
        // sync_datetime is set by SQLite's datetime('now'); a null response is stored as an empty
        // string.
        database.execSQL("insert into srvsync (last_id, ds, sync_datetime, response_text) "
                + " values (?, ?, datetime('now'), ?);", new String[]{id + "", ds, response_text != null ? response_text : ""});
    }

    /**
     * Returns null when no 'bill' sync has been recorded.
     */
    public String getLastBillSyncDatetime() {
        Cursor cur = database.rawQuery("select sync_datetime from srvsync where ds = 'bill';", new String[]{});
        String datetime = null;
        if (cur.getCount() > 0) {
            cur.moveToFirst();
            datetime = cur.getString(0);
        }
        cur.close();
        return datetime;
    }

    /**
     * Returns null when no 'bill' sync has been recorded, and an empty string when it was recorded
     * without a response.
     */
    public String getLastBillSyncResponse() {
        Cursor cur = database.rawQuery("select response_text from srvsync where ds = 'bill';", new String[]{});
        String response_text = null;
        if (cur.getCount() > 0) {
            cur.moveToFirst();
            response_text = cur.getString(0);
        }
        cur.close();
        return response_text;
    }


    /**
     * Builds one header record for a single bill, with columns ordered for
     * DataSourceInvLogH.cursorToRecord. Payments are totalled in a subquery into three buckets:
     * method 1 as plac_got, method 2 as plac_kart and any higher id as plac_ostalo. rac_ddv_1 and
     * rac_ddv_2 take the tax at the 9.5 and 22 rates. Sums are left unrounded.
     */
    public RecordInvLogH getForInvLogHOnClose(long id, DataSourceInvLogH dSILH) {
        // Most text columns here are fixed empty strings, and rac_opombe carries a fixed literal.
        Cursor cur = database.rawQuery("select 0 _id, '' dav_st, doc_num rac_st, "
                + " strftime('%d%m%Y', b.date_created) rac_dat, "
                + " strftime('%H:%M', b.date_created) rac_ura, "
                + " '' pe_id, '' blag_id, "
                + " cv.name kupec, "
                + " cv.tax_id is_za_ddv, "
                + " sum(price * qty * (1-discount/100) * (1 + tax/100)) rac_znesek, "
                + " sum(CASE WHEN bb.tax = 9.5 THEN (price * qty * (1-discount/100) * (tax/100)) ELSE 0 END) rac_ddv_1, "
                + " sum(CASE WHEN bb.tax = 22 THEN (price * qty * (1-discount/100) * (tax/100)) ELSE 0 END) rac_ddv_2, "
                + " plac_got, plac_kart, plac_ostalo, "
                + " '' sprem_dat, "
                + " '' sprem_ura, "
                + " '' sprem_st, "
                + " '' sprem_id, "
                + " '' sprem_razlog, "
                + " '' sprem_upor, "
                + " '' sprem_oseba, "
                + " 'začetno stanje' rac_opombe "
                + " from bill b "
                + "   join bill_b bb on b._id = bb.id_bill "
                + "   left join company_variant cv on b.id_company = cv._id "
                + "   join ("
                + "        select bp.id_bill bp__id_bill, "
                + "            sum(CASE WHEN bp.id_payment_method = 1 THEN (bp.amount) ELSE 0 END) plac_got, "
                + "            sum(CASE WHEN bp.id_payment_method = 2 THEN (bp.amount) ELSE 0 END) plac_kart, "
                + "            sum(CASE WHEN bp.id_payment_method > 2 THEN (bp.amount) ELSE 0 END) plac_ostalo "
                + "            from bill_p bp "
                + "            where bp.id_bill = ? "
                + "    ) on bp__id_bill = b._id "
                + " where b._id = ? "
                + " group by b._id;", new String[]{id + "", id + ""});

        // Both joins are inner joins. A bill with no items produces no row. A bill with no
        // payments gets a payment subquery row whose bp__id_bill is NULL, which matches nothing.
        // Either way the method returns null.
        cur.moveToFirst();
        RecordInvLogH record_inv_log_h = (cur.getCount() > 0) ? dSILH.cursorToRecord(cur) : null;
        cur.close();

        return record_inv_log_h;
    }


    /**
     * Builds one line record per item of the bill, with columns ordered for
     * DataSourceInvLogB.cursorToRecord. post_znesek is the gross price of one unit, while
     * post_ddv_1 and post_ddv_2 cover the whole quantity: price 10, discount 10, tax 22, qty 2
     * gives post_znesek 10.98 and post_ddv_2 3.96.
     */
    public ArrayList<RecordInvLogB> getForInvLogBsOnClose(long id, DataSourceInvLogB dSILB) {
        Cursor cur = database.rawQuery("select 0 _id, bi.tax_id dav_st, doc_num rac_st, strftime('%d%m%Y', b.date_created) rac_dat, "
                + " bi.location_id pe_id, "
                + " bb.id_item blag_id, "
                + " bb._id post_id, 0 post_st, "
                + " bb.name post_opis, "
                + " bb.qty post_kol, "
                + " '' post_em, "
                + " price * (1-discount/100) * (1 + tax/100) post_znesek, "
                + " CASE WHEN bb.tax = 9.5 THEN (price * qty * (1-discount/100) * (tax/100)) ELSE 0 END post_ddv_1, "
                + " CASE WHEN bb.tax = 22 THEN (price * qty * (1-discount/100) * (tax/100)) ELSE 0 END post_ddv_2, "
                + " '' post_opombe "
                + " from bill_b bb "
                + "  join bill b on b._id = bb.id_bill "
                + "  join bill_info bi on b._id = bi._id"
                + " where b._id = ? ; ", new String[]{id + ""});

        // The inner join to bill_info means a bill without that row yields no lines. On an empty
        // cursor, moveToFirst leaves isAfterLast true, so the list comes back empty.
        cur.moveToFirst();
        ArrayList<RecordInvLogB> al_rec_inv_log_bs = new ArrayList<RecordInvLogB>();
        while (!cur.isAfterLast()) {
            al_rec_inv_log_bs.add(dSILB.cursorToRecord(cur));
            cur.moveToNext();
        }
        cur.close();

        return al_rec_inv_log_bs;
    }

    /**
     * Returns 1 when the current time text, with SQLite's space replaced by 'T', sorts after the
     * latest date_created text, and 0 otherwise. The comparison is a plain text comparison. With
     * no bills the fallback '0' sorts below any date text, so the result is 1.
     */
    public int isNowTheLatestBillTime() {
        Cursor cur = database.rawQuery("select replace(datetime('now'), ' ', 'T') > coalesce(max(date_created), '0') from bill;"
                , new String[]{});
        cur.moveToFirst();
        int real_date_is_newer = cur.getInt(0);
        cur.close();
        return real_date_is_newer;
    }

    /**
     * In nofiscal_mode only existence is checked. Otherwise the location must also have a positive
     * registered_test (test mode) or registered (live) column, with NULL counted as 0.
     */
    public boolean checkIfLocationExistsAndRegistered(long location_id, boolean test_mode, boolean nofiscal_mode) {
        Cursor cur = database.rawQuery("select count() from location where _id = ? "
                        + (nofiscal_mode ? "" : ("and coalesce(registered" + (test_mode ? "_test" : "") + ", 0) > 0"))
                        + ";"
                , new String[]{location_id + ""});

        cur.moveToFirst();

        // count() always returns one row, so reading column 0 after moveToFirst is valid.
        boolean exists = (cur.getInt(0) > 0);
        cur.close();
        return exists;
    }

    /**
     * Checks only that a location row with this id exists.
     */
    public boolean checkIfLocationExists(long location_id, boolean test_mode) {
        Cursor cur = database.rawQuery("select count() from location "
                        + "where _id = ?;"
                , new String[]{location_id + ""});

        cur.moveToFirst();

        boolean exists = (cur.getInt(0) > 0);
        cur.close();
        return exists;
    }

    public RecordIdName getIdNameFromTemplateIndex(int index) { // templates are stored with test_mode = 1000 + index
        // Index 3, for example, searches test_mode 1003; date_created holds the template name that
        // changeToTemplate wrote.
        Cursor cur = database.rawQuery("select _id, date_created from bill where test_mode = ?;", new String[]{(1000 + index) + ""});
        cur.moveToFirst(); RecordIdName ri = new RecordIdName();
        // When nothing matches, the default RecordIdName is returned; when several bills match,
        // the first row is used.
        ri = ((cur.getCount() > 0) ? new RecordIdName(cur.getLong(0), cur.getString(1)) : ri);
        cur.close();

        return ri;
    }

    /**
     * Returns 0 and inserts nothing when id_bill_template is 0 or negative. Otherwise it copies
     * the template bill with doc_num 0, the current local time and the given setup and operator,
     * keeping the template's doc_type, company, tag, test_mode, nofiscal_mode and id_bill_ref.
     * Item rows are copied unchanged and no payments are copied. It returns the new bill's id.
     */
    public long createFromTemplate(long id_bill_template, long id_setup, long id_operator) {
        long id_bill_new = 0;
        if (id_bill_template > 0) {
            // Insert new bill copied from the template: doc_num, date_created, id_setup, id_operator ///////////////
        database.execSQL("insert into bill select null, id_firm, id_location, ?, ?, ?, doc_type, id_company, id_tag, ?, test_mode, nofiscal_mode, id_bill_ref from bill where _id = ?;"
                , new String[]{0 + "", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()), id_setup + "", id_operator + "", id_bill_template + ""});

            // Insert bill_b (items) for corresponding doc ////////////////////////////
        Cursor cur = database.rawQuery("SELECT last_insert_rowid()", null);
        cur.moveToFirst();
            // The new id must be read right after the bill insert, before any other insert on this
            // connection changes last_insert_rowid().
            id_bill_new = cur.getInt(0);
        cur.close();

        database.execSQL("insert into bill_b select null, ?, id_item, name, qty, price, tax, discount "
                + " from bill_b where id_bill = ?;"
                , new String[]{id_bill_new + "", id_bill_template + ""});
        }

        return  id_bill_new;
    }

    /**
     * Counts every bill with a positive test_mode, which includes template bills stored with 1000
     * + index.
     */
    public int getBillCount() {
        int bill_count = 0;
        Cursor cursor = database.rawQuery("select count(_id) from bill where test_mode > 0;", new String[]{});
        cursor.moveToFirst();
        bill_count = cursor.getInt(0);
        cursor.close();
        return bill_count;
    }

    /**
     * One row per numbered bill of the location whose date_created text falls between bill_zapo
     * and bill_zape inclusive, with quoted column names used as export headers. Bases and taxes
     * are split at the 9.5, 22 and 8 rates. 'Rac oprosc' is 0 when bill_info.firm_tax_reg is true;
     * otherwise it is the whole net sum.
     */
    public Cursor getFiscalReportHeadsCur(String bill_zapo, String bill_zape, long id_location) {
        String queryWhere = " b.doc_num != 0  AND b.date_created >= ? AND b.date_created <= ? AND b.id_location = ? ";

        String query=
                "select  bli.tax_id 'Dav st', strftime('%Y%m%d', b.date_created) 'Rac dat', strftime('%H:%M:%S', b.date_created) 'Rac cas', 'B' 'Rac nac', bli.location_id 'Racst pp', bli.register_id 'Racst en', b.doc_num 'Racst zap', cv.name 'Kupec', cv.tax_id 'Kupec id', round(sum(price * qty * (1-discount/100) * (1 + tax/100)), 2) 'Rac vred', '' 'Rac povr', round(sum(price * qty * (1-discount/100) * (1 + tax/100)), 2) 'Rac plac', plac_got 'Plac got', plac_kart 'Plac kart', plac_ostalo 'Plac ostalo', '' 'Dav st zav', sum(CASE WHEN bb.tax = 9.5 THEN (price * qty * (1-discount/100)) ELSE 0 END) 'Rac 9,5 % DDV osn', sum(CASE WHEN bb.tax = 9.5 THEN (price * qty * (1-discount/100) * (tax/100)) ELSE 0 END) 'Rac 9,5 % DDV', sum(CASE WHEN bb.tax = 22 THEN (price * qty * (1-discount/100)) ELSE 0 END) 'Rac 22 % DDV osn', sum(CASE WHEN bb.tax = 22 THEN (price * qty * (1-discount/100) * (tax/100)) ELSE 0 END) 'Rac 22 % DDV', sum(CASE WHEN bb.tax = 8 THEN (price * qty * (1-discount/100)) ELSE 0 END) 'Rac 8 % pav osn', sum(CASE WHEN bb.tax = 8 THEN (price * qty * (1-discount/100) * (tax/100)) ELSE 0 END) 'Rac 8 % pav', '' 'Rac davki ostalo', case when bli.firm_tax_reg then 0 else sum(price * qty * (1-discount/100)) end 'Rac oprosc', '' 'Rac dob76a', '' 'Rac neobd', '' 'Rac poseb', bli.operator_name 'Oper oznaka', bli.operator_tax_id 'Oper dav st', bli.zoi_code 'Zoi', bli.eor_code 'Eor', '' 'Eor nakn', '' 'Sprem racst pp', '' 'Sprem racst en', '' 'Sprem racst zap', '' 'Sprem rac dat', '' 'Sprem rac cas', '' 'Sprem vkr st', '' 'Sprem vkr set', '' 'Sprem vkr ser', '' 'Sprem vkr dat', '' 'Sprem nep dat', '' 'Sprem nep cas', '' 'Sprem nep st', '' 'Rac opombe' "
                        + " from bill b "
                        + "   left join bill_b bb on b._id = bb.id_bill "
                        + "   left join bill_info bli on b._id = bli._id "
                        + "   left join company_variant cv on b.id_company = cv._id "
                        + "   left join ("
                        + "        select bp.id_bill bp__id_bill, "
                        + "            round(sum(CASE WHEN bp.id_payment_method = 1 THEN (bp.amount) ELSE 0 END), 2) plac_got, "
                        + "            round(sum(CASE WHEN bp.id_payment_method = 2 THEN (bp.amount) ELSE 0 END), 2) plac_kart, "
                        + "            round(sum(CASE WHEN bp.id_payment_method > 2 THEN (bp.amount) ELSE 0 END), 2) plac_ostalo "
                        + "            from bill_p bp "
                        + "            group by bp.id_bill) on bp__id_bill = b._id "

                        + " where " + queryWhere + " group by b._id;";

        return database.rawQuery(query, new String[]{String.valueOf(bill_zapo), String.valueOf(bill_zape), id_location + ""});
    }

    /**
     * One row per item (group by bb._id) for the same bills as getFiscalReportHeadsCur. Grouping
     * by item keeps the SUM in 'Post oprosc' limited to that item's net value. The inner joins
     * drop items of bills that have no bill_info row.
     */
    public Cursor getFiscalReportBodies(String bill_zapo, String bill_zape, long id_location) {
        String queryWhere = " b.doc_num != 0  AND b.date_created >= ? AND b.date_created <= ? AND b.id_location = ? ";

        String query=
                        "select bi.tax_id 'Dav st', strftime('%Y%m%d', b.date_created) 'Rac dat', strftime('%H:%M:%S', b.date_created) 'Rac cas', bi.location_id 'Racst pp', bi.register_id 'Racst en', b.doc_num 'Racst zap', '' 'Dav st zav', '' 'Post id', bb.name 'Post opis', bb.qty 'Post kol', '' 'Post em', bb.price 'Post em cena', round(price * qty * (1-discount/100) * (1 + tax/100), 2) 'Post vrednost', CASE WHEN bb.tax = 9.5 THEN (price * qty * (1-discount/100) * (tax/100)) ELSE 0 END 'Post 9,5 % DDV', CASE WHEN bb.tax = 22 THEN (price * qty * (1-discount/100) * (tax/100)) ELSE 0 END 'Post 22 % DDV', CASE WHEN bb.tax = 8 THEN (price * qty * (1-discount/100) * (tax/100)) ELSE 0 END 'Post 8 % pav', '' 'Post davki ostalo', CASE WHEN bi.firm_tax_reg THEN 0 ELSE round(SUM(price * qty * (1-discount/100)), 2) END as 'Post oprosc', '' 'Post dob76a', '' 'Post neobd', '' 'Post poseb', '' 'Sprem nep st', '' 'Post opombe'   "
                + " from bill_b bb   "
                + "   join bill b on b._id = bb.id_bill  "
                + "   join bill_info bi on b._id = bi._id"
                + " where " + queryWhere + " group by bb._id;";


        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(bill_zapo), String.valueOf(bill_zape), id_location + ""});

        return cursor;
    }

    /**
     * Returns every bill with _id above last_id, for incremental sync. After the bill columns come
     * all bill_info columns, the tag name and '|'-joined template contents. Because cursorToRecord
     * reads by position, the bill columns must stay first. bill_info also has an _id column, so
     * name lookups of _id may hit either table.
     */
    public Cursor getRecordsToSync(long last_id) {
        Cursor cursor = database.rawQuery("select b.*, bi.*, "
                + " coalesce(tt.name, '') tags, "
                + " coalesce(group_concat(t.content, '|'), '') templates "
                + " from bill b "
                + "  left outer join tag tt on tt._id = b.id_tag "
                + "  left outer join template2bill t2b on b._id = t2b.id_bill "
                + "  left outer join template t on t2b.id_template = t._id "
                + "  left outer join bill_info bi on b._id = bi._id"
                + " where b._id > ? group by b._id;", new String[]{last_id + ""});

        return cursor;
    }


    /**
     * Daily, monthly or yearly per-bill totals for numbered bills, plus one extra column per
     * payment method. is_dashboard_viewer is bound to test_mode as 1 or 0.
     */
    public Cursor getDailyCurWTagsAndPayments(long location_id, String date, boolean is_dashboard_viewer, boolean is_month, boolean max_one_year, boolean sort_asc) {

        Cursor payment_method_names_cur = database.rawQuery("select _id, name from payment_method order by name", new String[]{});
        StringBuilder payment_names_columns = new StringBuilder();
        payment_method_names_cur.moveToFirst();
        // Builds one "round(sum(case when pm.name = 'X' then bp.amount else 0 end), 2) 'X'"
        // expression per method, in name order. Quotes are doubled both in the literal and in the
        // alias: a name Card's becomes 'Card''s'.
        while (!payment_method_names_cur.isAfterLast()) {
            String payment_method_name = payment_method_names_cur.getString(payment_method_names_cur.getColumnIndex("name"));
            payment_method_name.replaceAll("[^a-zA-Z0-9]", "_");
            if (payment_names_columns.length() > 0) {
                payment_names_columns.append(", ");
            }
            payment_names_columns.append("round(sum(case when pm.name = '");
            payment_names_columns.append(payment_method_name.replace("'", "''"));
            payment_names_columns.append("' then bp.amount else 0 end), 2) '");
            payment_names_columns.append(payment_method_name.replace("'", "''"));
            payment_names_columns.append("'");
            payment_method_names_cur.moveToNext();
        }
        payment_method_names_cur.close();

        // The same three date forms as getDailyCurWTags, each starting with a bare placeholder, so
        // date is bound twice.
        String field_month_list = is_month ? " ? and strftime('%Y%m', b1.date_created) = strftime('%Y%m', ?) " : (max_one_year ? " ? and strftime('%Y', b1.date_created) = strftime('%Y', ?) " : " ? and (date(date_created) = ? ) ");

        // Item totals are computed per bill in the bill_totals subquery before payments are
        // joined. Several payment rows then repeat identical totals, which group by
        // bill_totals._id collapses, instead of multiplying the item sums. For a bill paid 5 in
        // cash and 10 by card, the two payment columns show 5.00 and 10.00.
        String query = "select bill_totals.*, "
                + " eor_code, zoi_code, operator_name, operator_tax_id, customer_vat_number, "
                + " coalesce(tt.name, '') tags,"
                + " bi.location_id || '-' || bi.register_id locreg, "
                + " eor_code != '' fiscalized, "
                + " cv.name customer_name"
                + (payment_names_columns.length() > 0 ? ", " + payment_names_columns.toString() : "")
                + " from ("
                + "   select b1.*, "
                + "    b1.doc_num doc_num_, "
                + "    round(sum(bb.price * bb.qty * (1-bb.discount/100) * (1 + bb.tax/100)), 2) value, "
                + "    round(sum(bb.price * bb.qty * (1-bb.discount/100) * (bb.tax/100)), 2) tax_value, "
                + "    round(sum(case when bb.tax = 9.5 then bb.price * bb.qty * (1-bb.discount/100) else 0 end),2) base9_5, "
                + "    round(sum(case when bb.tax = 22 then bb.price * bb.qty * (1-bb.discount/100) else 0 end),2) base22, "
                + "    round(sum(case when bb.tax = 0 then bb.price * bb.qty * (1-bb.discount/100) else 0 end),2) base0, "
                + "    round(sum(case when bb.tax = 9.5 then bb.price * bb.qty * (1-bb.discount/100) * (bb.tax/100) else 0 end),2) tax9_5, "
                + "    round(sum(case when bb.tax = 22 then bb.price * bb.qty * (1-bb.discount/100) * (bb.tax/100) else 0 end),2) tax22 "
                + "   from bill b1 "
                + "    left outer join bill_b bb on b1._id = bb.id_bill "
                + "   where " + field_month_list
                + "    and id_location = ? and "
                + "    test_mode = ? and doc_num != 0 "
                + "   group by b1._id "
                + " ) bill_totals "
                // the rest is logic for payments
                + " left join bill_info bi on bill_totals._id = bi._id"
                + " left outer join tag tt on tt._id = bill_totals.id_tag"
                + " left outer join company_variant cv on cv._id = bill_totals.id_company"
                + " left outer join bill_p bp on bill_totals._id = bp.id_bill "
                + " left outer join payment_method pm on bp.id_payment_method = pm._id "
                + " group by bill_totals._id"
                + " order by date_created asc;";

        Log.i("cebiz", "*************** mysql ***************");
        Log.i("cebiz", query);

        // Binding order: date for the bare placeholder, date for the comparison, location id, then
        // the mode flag.
        return database.rawQuery(query, new String[]{date, date, location_id + "", (is_dashboard_viewer ? 1 : 0) + ""});
    }

    /**
     * Per-day (or per-month) totals with one column per payment method. The inner subquery takes
     * every bill of the location and mode without a date filter, and the outer where clause
     * selects the period.
     */
    public Cursor getDaysCurAndPayments(long location_id, String date, boolean is_dashboard_viewer, boolean is_month, boolean include_stopn_bills) {

        Cursor payment_method_names_cur = database.rawQuery("select _id, name from payment_method order by name", new String[]{});
        StringBuilder payment_names_columns = new StringBuilder();
        payment_method_names_cur.moveToFirst();
        while (!payment_method_names_cur.isAfterLast()) {
            String payment_method_name = payment_method_names_cur.getString(payment_method_names_cur.getColumnIndex("name"));
            payment_method_name.replaceAll("[^a-zA-Z0-9]", "_");
            if (payment_names_columns.length() > 0) {
                payment_names_columns.append(", ");
            }
            payment_names_columns.append("round(sum(case when pm.name = '");
            payment_names_columns.append(payment_method_name.replace("'", "''"));
            payment_names_columns.append("' then bp.amount else 0 end), 2) '");
            payment_names_columns.append(payment_method_name.replace("'", "''"));
            payment_names_columns.append("'");
            payment_method_names_cur.moveToNext();
        }

        payment_method_names_cur.close();


        String field_month_list = is_month ? " ? " : " strftime('%Y%m', day_totals.date_created) = strftime('%Y%m', ?) ";

        // Day figures add up per-bill totals that are already rounded to 2 decimals, so a day
        // total can differ by cents from rounding the raw sum. A bill paid in parts joins one row
        // per payment, so its totals are counted on its first payment row only.
        String once = "case when bp._id is null or bp._id = (select min(_id) from bill_p where id_bill = day_totals._id) then ";
        String query = "select 0 _id, strftime('%Y-%m" + (is_month ? "" : "-%d") + "', day_totals.date_created) day, "
                + " sum(" + once + "day_totals.value end) value, "
                + " sum(" + once + "day_totals.tax_value end) tax_value, "
                + " sum(" + once + "day_totals.base9_5 end) base9_5, "
                + " sum(" + once + "day_totals.base22 end) base22, "
                + " sum(" + once + "day_totals.base0 end) base0, "
                + " sum(" + once + "day_totals.tax9_5 end) tax9_5, "
                + " sum(" + once + "day_totals.tax22 end) tax22 "
                + " , '' df_doc_num " +
                (payment_names_columns.length() > 0 ? ", " + payment_names_columns.toString() : "")
                + " from ("
                + "   select b._id, b.date_created, b.test_mode, b.id_location, "
                + "    round(sum(bb.price * bb.qty * (1-bb.discount/100) * (1 + bb.tax/100)), 2) value, "
                + "    round(sum(bb.price * bb.qty * (1-bb.discount/100) * (bb.tax/100)), 2) tax_value, "
                + "    round(sum(case when bb.tax = 9.5 then bb.price * bb.qty * (1-bb.discount/100) else 0 end),2) base9_5, "
                + "    round(sum(case when bb.tax = 22 then bb.price * bb.qty * (1-bb.discount/100) else 0 end),2) base22, "
                + "    round(sum(case when bb.tax = 0 then bb.price * bb.qty * (1-bb.discount/100) else 0 end),2) base0, "
                + "    round(sum(case when bb.tax = 9.5 then bb.price * bb.qty * (1-bb.discount/100) * (bb.tax/100) else 0 end),2) tax9_5, "
                + "    round(sum(case when bb.tax = 22 then bb.price * bb.qty * (1-bb.discount/100) * (bb.tax/100) else 0 end),2) tax22 "
                + "   from bill b "
                + "    left outer join bill_b bb on b._id = bb.id_bill "
                + "   where b.id_location = ? and "
                + "    b.test_mode = ? "
                + (!include_stopn_bills ? "  and b.doc_num != 0 " : "")
                + "   group by b._id "
                + " ) day_totals "
                + " left outer join bill_info bi on day_totals._id = bi._id"
                + " left outer join bill_p bp on day_totals._id = bp.id_bill "
                + " left outer join payment_method pm on bp.id_payment_method = pm._id "

                + " where " + field_month_list
                + " group by " + (is_month ? "strftime('%Y%m', day_totals.date_created)" : "strftime('%Y%m%d', day_totals.date_created)")
                + " order by day_totals.date_created asc;";

        Log.i("cebiz", "*************** getDaysCurAndPayments mysql ***************");
        Log.i("cebiz", query);

        // Parameters follow placeholder position: the subquery's location and test_mode come
        // before the outer date filter, which in month mode is the bare date.
        String[] params = new String[]{location_id + "", (is_dashboard_viewer ? 1 : 0) + "", date };

        return database.rawQuery(query, params);
    }

    /**
     * Returns the payment method names in the same name order as the dynamic columns of the two
     * payment queries, so they line up with those columns, whose aliases read back as the original
     * names.
     */
    public List<String> getPaymentMethodNames() {
        List<String> names = new ArrayList<>();
        Cursor cursor = database.rawQuery("select name from payment_method order by name", new String[]{});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            names.add(cursor.getString(cursor.getColumnIndex("name")));
            cursor.moveToNext();
        }
        cursor.close();
        return names;
    }

    public Cursor getBillItems(long id_bill) {
        // Returns every item row of the bill; the caller closes the cursor.
        return database.rawQuery("select * from bill_b where id_bill = ?", new String[]{id_bill + ""});
    }

    public Cursor getBillPayments(long id_bill) {
        // payment_method_name is NULL for a payment whose method id has no payment_method row,
        // because the join is a left join.
        return database.rawQuery("select bp.*, pm.name as payment_method_name from bill_p bp left join payment_method pm on bp.id_payment_method = pm._id where bp.id_bill = ?", new String[]{id_bill + ""});
    }

    /**
     * Returns the date_created of the last synced bill. It returns null when no sync is recorded
     * (last id 0) or when that bill no longer exists.
     */
    public String getLastBillSyncedDate() {
        long last_id = getLastBillSynced();
        if(last_id <= 0) {
            return null;
        }
        Cursor cur = database.rawQuery("select date_created from bill where _id = ?;", new String[]{last_id + ""});
        String date_created = null;
        if (cur.getCount() > 0) {
            cur.moveToFirst();
            date_created = cur.getString(0);
        }
        cur.close();
        return date_created;
    }
}
