/*
 * Builds sales summaries for one location from the bill, bill_b, bill_p and payment_method tables
 * and returns them as RecordSalesReportLine rows. getDailySalesReport picks one of four query
 * methods by mode. Each query returns a cursor whose six columns are aliased in the order
 * cursorToRecord reads them. getDailySalesReport then copies every row into a list and closes the
 * cursor. Each query filters on one day or, with byMonth, a whole month of date_created, can also
 * filter on a doc_num range, skips bills with doc_num 0 and binds date, location and test mode as
 * its three parameters.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordSalesReportLine;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"StringBufferWithoutInitialCapacity", "UnusedReturnValue"})
public class DataSourceSalesReport extends RexDataSource<RecordSalesReportLine> {

    // Mode codes accepted by getDailySalesReport; any other value leaves the cursor null and
    // yields an empty list.
    public final int BY_TAX_LEVEL = 0;
    public final int BY_PAYMENT_TYPE = 1;
    public final int BY_RETURNS = 2;
    public final int BY_NO_PAYMENT = 3;

    public DataSourceSalesReport(Context context) {
        init(context, new String[]{"_id", "date", "id_payment_method", "payment_method", "value", "tax_value"}, "invlog_b", "_id");
    }

    @Override
    public RecordSalesReportLine cursorToRecord(Cursor cursor) {
        // Index order must match the select list of all four report queries: _id, date,
        // id_payment_method, payment_method, value, tax_value.
        return new RecordSalesReportLine(cursor.getInt(0), cursor.getString(1),
                cursor.getInt(2), cursor.getString(3), cursor.getDouble(4), cursor.getDouble(5));
    }

    @Override
    public long getId(RecordSalesReportLine cebelRecord) {
        return cebelRecord.get_id();
    }

    public Cursor getDailySalesReportByTaxCur(long id_location, String dateString, boolean testMode, boolean byMonth, boolean useDocNum, long docNumFrom, long docNumTo) {
        // With byMonth both the date column and the filter use strftime('%Y%m'), so any day of a
        // month in dateString selects that whole month.
        String tDate = byMonth ? "strftime('%Y%m', b.date_created) date" : "date(b.date_created) date";
        String tDateCondition = byMonth ? "strftime('%Y%m', b.date_created) = strftime('%Y%m', ?)" : "date(b.date_created) = ?";
        // The doc_num bounds are written into the SQL text and are inclusive at both ends. The
        // only placeholders left are the three in the argument array, bound in the order date,
        // id_location, test_mode, which matches their order in the SQL.
        String tDocNum = useDocNum ? ("b.doc_num >= " + docNumFrom + " and b.doc_num <= " + docNumTo + " and ") : "";
        // Each line's value applies its percent discount, and tax_value applies the line's tax
        // rate on top; rows are grouped per tax rate, which is returned in the payment_method
        // column. For price 10, qty 2, discount 25 and tax 22, a line adds 15 to value and 3.3 to
        // tax_value.
        return database.rawQuery("select 0 _id, " + tDate + ", 0 id_payment_method, tax payment_method, sum(price * qty * (1-discount / 100.0)) value, sum(price * qty * (1-discount / 100.0) * (tax/100.0)) tax_value "
                + "from bill b join bill_b bb on b._id = bb.id_bill " + "where " + tDateCondition + " and " + tDocNum + " "
                + " doc_num != 0 and id_location = ? and test_mode = ? group by bb.tax order by date(b.date_created), bb.tax;", new String[]{dateString, "" + id_location, "" + (testMode ? 1 : 0)});
    }

    public Cursor getDailySalesReportByNoPaymentCur(long id_location, String dateString, boolean testMode, boolean byMonth, boolean useDocNum, long docNumFrom, long docNumTo) {
        String tDate = byMonth ? "strftime('%Y%m', b.date_created) date" : "date(b.date_created) date";
        String tDateCondition = byMonth ? "strftime('%Y%m', b.date_created) = strftime('%Y%m', ?)" : "date(b.date_created) = ?";
        String tDocNum = useDocNum ? ("b.doc_num >= " + docNumFrom + " and b.doc_num <= " + docNumTo + " and ") : "";
        // The left join plus bp._id is null keeps only bills that have no bill_p row; with no
        // group by, all such bills sum into a single line under the literal name.
        return database.rawQuery("select 0 _id, " + tDate + ", 0 id_payment_method, 'Nedoločeno' payment_method, sum(price * qty * (1-discount / 100.0)) value, sum(price * qty * (1-discount / 100.0) * (tax/100.0)) tax_value "
                + "from bill b join bill_b bb on b._id = bb.id_bill left join bill_p bp on b._id = bp.id_bill "
                + "where bp._id is null and " + tDateCondition + " and " + tDocNum + " "
                + " doc_num != 0 and id_location = ? and test_mode = ?  order by date(b.date_created);", new String[]{dateString, "" + id_location, "" + (testMode ? 1 : 0)});
    }

    public Cursor getDailySalesReportByPaymentCur(long id_location, String dateString, boolean testMode, boolean byMonth, boolean useDocNum, long docNumFrom, long docNumTo) {
        String tDate = byMonth ? "strftime('%Y%m', b.date_created) date" : "date(b.date_created) date";
        String tDateCondition = byMonth ? "strftime('%Y%m', b.date_created) = strftime('%Y%m', ?)" : "date(b.date_created) = ?";
        String tDocNum = useDocNum ? ("b.doc_num >= " + docNumFrom + " and b.doc_num <= " + docNumTo + " and ") : "";
        // Gives one line per payment method, summing bill_p amounts; tax_value is always 0 in this
        // mode.
        return database.rawQuery("select 0 _id, " + tDate + ", pam._id id_payment_method, pam.name payment_method, sum(bp.amount) value, 0 tax_value "
                + "from bill b  join bill_p bp on b._id = bp.id_bill  join payment_method pam on pam._id = bp.id_payment_method "
                + "where " + tDateCondition + " and " + tDocNum + " "
                + " doc_num != 0 and id_location = ? and test_mode = ? group by pam._id order by date(b.date_created), pam.name;", new String[]{dateString, "" + id_location, "" + (testMode ? 1 : 0)});
    }

    public Cursor getDailySalesReportReturnsCur(long id_location, String dateString, boolean testMode, boolean byMonth, boolean useDocNum, long docNumFrom, long docNumTo) {
        String tDateCondition = byMonth ? "strftime('%Y%m', b.date_created) = strftime('%Y%m', ?)" : "date(b.date_created) = ?";
        String tDocNum = useDocNum ? ("b.doc_num >= " + docNumFrom + " and b.doc_num <= " + docNumTo + " and ") : "";
        // Subquery bbb totals each bill including tax and ppp totals the payments per bill. The
        // inner join keeps only bills that have payments, and value is the summed difference:
        // payments of 20 against a bill of 18.3 add 1.7. Date and payment columns are empty
        // constants, so byMonth changes only the filter.
        return database.rawQuery("select 0 _id, '' date, 0 id_payment_method, '' payment_method, sum(psum - bsum) value, 0 tax_value "
                + "from "
                + "(select b._id bid, sum(price * qty * (1-discount/100) * (1 + tax/100)) bsum " + "from bill b join bill_b bb on b._id = bb.id_bill "
                + "  where " + tDateCondition + " and " + tDocNum + " "
                + " doc_num != 0 and id_location = ? and test_mode = ? "
                + " group by b._id  order by date_created asc) bbb "
                + " join (select p._id pid, p.id_bill pid_bill, sum(amount) psum "
                + " from bill_p p group by p.id_bill) ppp on bid = pid_bill;", new String[]{dateString, "" + id_location, "" + (testMode ? 1 : 0)});
    }

    public List<RecordSalesReportLine> getDailySalesReport(long id_location, String dateString, int mode, boolean testMode, boolean byMonth, boolean useDocNum, long docNumFrom, long docNumTo) {
        List<RecordSalesReportLine> values = new ArrayList<>();
        Cursor cursor = null;
        switch (mode) {
            case BY_PAYMENT_TYPE:
                cursor = getDailySalesReportByPaymentCur(id_location, dateString, testMode, byMonth, useDocNum, docNumFrom, docNumTo);
                break;
            case BY_TAX_LEVEL:
                cursor = getDailySalesReportByTaxCur(id_location, dateString, testMode, byMonth, useDocNum, docNumFrom, docNumTo);
                break;
            case BY_NO_PAYMENT:
                cursor = getDailySalesReportByNoPaymentCur(id_location, dateString, testMode, byMonth, useDocNum, docNumFrom, docNumTo);
                break;
            case BY_RETURNS:
                cursor = getDailySalesReportReturnsCur(id_location, dateString, testMode, byMonth, useDocNum, docNumFrom, docNumTo);
                break;
        }
        if (cursor != null) {
            // On an empty cursor moveToFirst leaves isAfterLast true, so the loop is skipped and
            // an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                RecordSalesReportLine record = cursorToRecord(cursor);
                values.add(record);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return values;
    }

}
