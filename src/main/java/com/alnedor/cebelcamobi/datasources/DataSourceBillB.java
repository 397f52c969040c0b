/*
 * Reads and writes bill line items in the bill_b table, where each row holds a bill id, item id,
 * name, quantity, net price, tax percent and discount percent. init registers the column list and
 * table with RexDataSource, and cursorToRecord maps the first eight columns by position into
 * RecordBillB. addOrIncrementRecord writes lines: it either inserts a new line or changes the
 * quantity of a matching line through setQty. The read methods compute bill totals, per-tax net
 * sums and daily or monthly reports by joining bill, item, operator and company tables.
 * getDailyItemsSoldForDailyDocCur feeds the CSV, JSON and InventoryDocSummary exports, and methods
 * that return a Cursor leave closing it to the caller.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.generators.CSVWriter;
import com.alnedor.cebelcamobi.records.RecordBillB;
import com.alnedor.cebelcamobi.records.RecordTax;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSourceBillB extends RexDataSource<RecordBillB> {

    /**
     * Selectors for the group_by argument of getDailySoldByCur; any value other than BY_GROUP,
     * including BY_OPERATOR, groups by operator.
     */
    public static final int BY_OPERATOR = 1;
    public static final int BY_GROUP = 2;


    public DataSourceBillB(Context context) {
        // The order here must match the positional reads in cursorToRecord, index 0 for _id
        // through index 7 for discount.
        String[] allColumns = { "_id",
                "id_bill",
                "id_item",
                "name",
                "qty",
                "price",
                "tax",
                "discount" };

        init(context, allColumns, "bill_b", "name");
    }

    @Override
    public RecordBillB cursorToRecord(Cursor cursor) {
        // Reads columns by index, so it also works on queries selecting bb.* first, such as
        // getRecordsOfCur, because the extra computed columns come after index 7.
        RecordBillB record = new RecordBillB(cursor.getLong(0),
        		cursor.getLong(1),
        		cursor.getLong(2),
                cursor.getString(3),
        		cursor.getDouble(4),
        		cursor.getDouble(5),
        		cursor.getDouble(6),
        		cursor.getDouble(7));

        return record;
    }

    public Cursor getRecordsOfCur(long id_bill) {
        // Adds two computed columns: bruto_price is price with tax, and bruto_price2 also takes
        // off the discount. For example, price 10, tax 22 and discount 10 give 12.2 and 10.98.
        Cursor dataCursor = database.rawQuery("select bb.*, price * (1 + tax / 100) bruto_price, " +
        		" price * (1 + tax / 100) * (1 - discount / 100) bruto_price2 " +
        		" from bill_b bb where id_bill = ?;", 
        		new String[]{"" + id_bill});

        return dataCursor;
    }

    public ArrayList<RecordBillB> getRecordsOf(long id_bill) {
        ArrayList<RecordBillB> records = new ArrayList<RecordBillB>();
        Cursor billBCursor = getRecordsOfCur(id_bill);

        // On an empty result isAfterLast is true at once, so the loop is skipped and an empty list
        // is returned.
        billBCursor.moveToFirst();
        while (!billBCursor.isAfterLast()) {
            RecordBillB billB = cursorToRecord(billBCursor);
            records.add(billB);
            billBCursor.moveToNext();
        }
        // Make sure to close the cursor
        billBCursor.close();

        return records;
    }

    public double[] getBillSums(long id_bill) {
        // bb_sum is the gross total after discount, and disct_sum is the discount amount including
        // tax. For example, price 10, qty 2, discount 10 and tax 22 give bb_sum 20*0.9*1.22 =
        // 21.96 and disct_sum 20*0.1*1.22 = 2.44.
        Cursor dataCursor = database.rawQuery("select " +
        		"sum(price * qty * (1-discount/100) * (1 + tax/100)) bb_sum, " +
        		"sum(price * qty * (discount/100) * (1 + tax/100)) disct_sum " +
        		"from bill_b bb where id_bill = ?;",
        		new String[]{"" + id_bill});
        dataCursor.moveToFirst();

        double bb_sum = dataCursor.getDouble(0);
        double disct_sum = dataCursor.getDouble(1);

        dataCursor.close();
        // Index 0 holds the payable gross and index 1 the gross discount.
        double[] ret = {bb_sum, disct_sum};

        return ret;
    }

    public void addOrIncrementRecord(RecordBillB record, boolean add_as_new) {
		// A name starting with "-" marks a negative line, and its quantity is counted with the
		// opposite sign.
		boolean minus = false;
		
    	// An empty name writes nothing and returns at once.
    	if (!record.getName().isEmpty()) {
    		if (record.getName().substring(0, 1).equals("-")) {
    			minus = true;
    		}
    	} else {
    		return;
    	}

        // Looks for an existing line of the same bill with the same item and name. Price and
        // discount are compared within 0.0001 because they are passed as decimal text and would
        // not always compare exactly.
        Cursor dataCursor = database.rawQuery("select _id, qty from bill_b where id_bill = ? " +
                "and id_item = ? " +
                "and abs(discount - ?) < 0.0001 " +
                "and abs(price - ?) < 0.0001 " +
                "and name = ?;",
                new String[]{"" + record.getId_bill(),
                        "" + record.getId_item(),
                        "" + record.getDiscount(),
                        "" + record.getPrice(),
                        record.getName()});

        // add_as_new forces an insert even when a matching line exists. In this branch the sign
        // flip is applied to the caller's record object itself, so a record named "-Cola" with qty
        // 1 is stored, and left, with qty -1.
        if (dataCursor.getCount() == 0 || add_as_new) {
        	if (minus) {
        		record.setQty(record.getQty() * -1);
        	}
        	
            addRecord(record);
        } else {
            dataCursor.moveToFirst();
            // Only the first matching row is updated, and the incoming record is not changed here.
            // For example, a stored qty of 3 plus an incoming "-" record with qty 2 leaves 1.
            setQty(dataCursor.getLong(0), dataCursor.getDouble(1) +
                    record.getQty() * (minus ? -1 : 1));
        }

        dataCursor.close();
    }

    public ArrayList<RecordTax> getTaxSums(long id_bill) {
        ArrayList<RecordTax> taxSums = new ArrayList<RecordTax>();
        Cursor sumsCursor = getTaxSumsCur(id_bill);

        sumsCursor.moveToFirst();
        while (!sumsCursor.isAfterLast()) {
            // The tax rate is used both as the label, in its double text form such as "22.0", and
            // as the rate. sum_neto is the net amount after discount and before tax.
            double tax = sumsCursor.getDouble(sumsCursor.getColumnIndex("tax"));
            taxSums.add(new RecordTax("" + tax, tax, sumsCursor.getDouble(sumsCursor.getColumnIndex("sum_neto"))));
            sumsCursor.moveToNext();
        }

        sumsCursor.close();
        return taxSums;
    }

    public Cursor getTaxSumsCur(long id_bill) {
        // Dividing by 100.0 keeps the discount division in floating point. Rows come one per
        // distinct tax rate of the bill.
        Cursor dataCursor = database.rawQuery("select tax, sum(price * qty * (1-discount/100.0)) sum_neto " +
        		"from bill_b bb where id_bill = ?" +
        		"group by tax;", 
        		new String[]{"" + id_bill});

        return dataCursor;
    }

    
    public Cursor getDailyCur(long id_location, String date_start, boolean is_test_mode, boolean month) {
    	// With month true, the year and month of date_created are compared with those of
    	// date_start; otherwise the calendar day of date_created must equal date_start.
    	String where_and = month? " strftime('%Y%m', b.date_created) = strftime('%Y%m', ?) " : " date(date_created) = ? ";
    	
        // Only numbered bills (doc_num != 0) of the given location and test-mode flag are
        // included. Rows are ordered by bill and then by line, so the lines of one bill are
        // adjacent. The bound values follow the placeholder order: date, location, test flag.
        Cursor dailyCursor = database.rawQuery("select bb.*, b.doc_num doc_num, " +
        		"i.name i_name " +
                "from bill b join bill_b bb on b._id = bb.id_bill " +
                "left join item i on bb.id_item = i._id " + 
                "where " + where_and +
                "and id_location = ? and test_mode = ? and doc_num != 0 " +
                "order by b._id asc, bb._id asc;", 
                new String[] { date_start, "" + id_location, "" + (is_test_mode ? 1 : 0)});
        
        return dailyCursor;
    }
    
	//Group by doc by tax on
	public Cursor getDailyForGRADCur(long id_location, String date_start,
			boolean is_test_mode, boolean month) {
		// The same day or month filter as getDailyCur, with the date bound as the first parameter.
		String where_and = month? " strftime('%Y%m', b.date_created) = strftime('%Y%m', ?) " : " date(date_created) = ? ";
    	
		// One row per bill and tax rate. The bill's id_company is a company_variant id. kupec falls
		// back to 18000 when the bill has no company tax id.
		Cursor dailyCursor = database.rawQuery("select bi.location_id || '-' || bi.register_id || '-' || b.doc_num stdok, " +
				"b.date_created datum, coalesce(c.tax_id, 18000) kupec, " +
				"case when bi.location_id = '01' then 'BB' else 'BV' end vrstadok, 0001 stroskovno, " +
				" 0 artikel, '' opis, bb.qty kolicina, sum(bb.price * bb.qty) vrednost, bb.discount popust, " +
				"bb.tax davek, case when bi.location_id = '01' then " +
				"case when bb.tax = 9.5 then 322 when bb.tax = 22 then 323 else 324 end else 321 end tarifna, " +
				"sum(bb.price * bb.qty * (1-bb.discount/100) * (1+bb.tax/100)) zaplacilo " +
                "from bill b join bill_info bi on b._id = bi._id join bill_b bb on b._id = bb.id_bill " +
                "join item i on bb.id_item = i._id left join company_variant c on c._id = b.id_company " +
                "where " + where_and +
                "and id_location = ? and test_mode = ? and doc_num != 0 " +
                "group by b._id, bb.tax " +
                "order by b._id asc, bb._id asc;", 
                new String[] { date_start, "" + id_location, "" + (is_test_mode ? 1 : 0)});
	        
		return dailyCursor;
	}

	//Group by item name or tag
    public Cursor getDailyItemsSoldCur(long id_location, String date_start, boolean is_test_mode, boolean group_by_tag, boolean month) {
    	// The same day or month filter as the other daily queries.
    	String where_and = month? " strftime('%Y%m', b.date_created) = strftime('%Y%m', ?) " : " date(date_created) = ? ";
    	
        // Uses a left join on item, so lines without an item row still count; when grouping by tag
        // they fall into the null tag group. _id and name come from one row of each group. tax_out
        // is only the tax amount, and disct_out is the net discount.
        Cursor dailyItemsCursor = database.rawQuery("select i._id _id, bb.name name, i.tag tag, sum(qty) qty_out, " +
                "avg(bb.price) avg_price, " +
                "sum(bb.price * qty * (1-discount/100)) val_out, " +
                "sum(bb.price * qty * (1-discount/100)  * (bb.tax/100.0)) tax_out, " +
                "sum(bb.price * qty * (discount/100)) disct_out " +
                "from bill b join bill_b bb on b._id = bb.id_bill " +
                "left join item i on bb.id_item = i._id " +
                "where doc_num != 0 and " + where_and + " and id_location = ? and test_mode = ? " +
                "group by " + (group_by_tag ? "i.tag " : "bb.name ") + 
                "order by " + (!group_by_tag ? "bb.name" : "i.tag ") + ";", 
                new String[] {date_start, "" + id_location, "" + (is_test_mode ? 1 : 0)});
        
        return dailyItemsCursor;
    }
   
  //Group by operator or tag
    public Cursor getDailySoldByCur(long id_location, String date_start, int group_by, boolean is_test_mode, boolean month) {
    	String where_and = month? " strftime('%Y%m', b.date_created) = strftime('%Y%m', ?) " : " date(date_created) = ? ";
    	
        // With BY_GROUP, the tag fills both tag and name and ident is 0; otherwise the operator id
        // and name are used. The inner joins drop lines whose item or operator row is missing, and
        // groups are sorted by ascending quantity.
        Cursor dailyItemsCursor = database.rawQuery("select " +
        		(group_by == BY_GROUP ? "0 ident, i.tag tag, i.tag name, " :
        			"o._id ident, o.name operator_name, o.name name, ") +
                "sum(qty) qty_out, " +
                "sum(bb.price * qty * (1-discount/100)) val_out, " +
                "sum(bb.price * qty * (1-discount/100)  * (bb.tax/100.0)) tax_out, " +
                "sum(bb.price * qty * (discount/100)) disct_out " +
                "from bill b join bill_b bb on b._id = bb.id_bill " +
                "join item i on bb.id_item = i._id " +
                "join operator o on b.id_operator = o._id " +
                "where doc_num != 0 and " + where_and + " and id_location = ? and test_mode = ? " +
                "group by " + (group_by == BY_GROUP ? "i.tag" :
                	"o._id") +
                " order by qty_out;", 
                new String[] { date_start, "" + id_location, "" + (is_test_mode ? 1 : 0)});
       
        return dailyItemsCursor;
    }
    
    public Cursor getDailyItemsSoldForDailyDocCur(long id_location, String date_start,
            boolean is_test_mode) {

		// Matches items by name instead of id and groups by item, price, tax and discount, so one
		// item sold at two prices gives two rows. This query filters by calendar day only and has
		// no month mode.
		Cursor dailyItemsCursor = database.rawQuery("select i.name name, bb.price price, " +
				"bb.tax tax, sum(qty) qty_out, " +
				"sum(bb.price * qty * (1-bb.discount/100)) val_out, " +
				"sum(bb.price * qty * (1-discount/100)  * (bb.tax/100.0)) tax_out, " +
				"sum(bb.price * qty * (bb.discount/100)) disct_out, " +
				"bb.discount discount " +
				"from bill b join bill_b bb on b._id = bb.id_bill " +
				"join item i on bb.name = i.name " +
				"where doc_num != 0 and date(date_created) = ? and id_location = ? and test_mode = ? " +
				"group by i._id, bb.price, bb.tax, bb.discount " +
				"order by i.name;", 
				new String[] {date_start, "" + id_location, "" + (is_test_mode ? 1 : 0)});

        return dailyItemsCursor;
    }
    
    /**
     * Overwrites the quantity outright; addOrIncrementRecord computes the new total before calling
     * it.
     */
    public void setQty(long id, double qty) {
        database.execSQL("update bill_b set qty = ? where _id = ?;",
                new String[] {qty + "", "" + id});
    }

    @Override
    public long getId(RecordBillB object) {
        return object.get_id();
    }

    public String getItemsSoldAsCSV(long id_location, String date_start, boolean is_test_mode) { 

    	// Builds the CSV in memory. Each row is name, an empty field, quantity, unit "kos", price,
    	// tax, discount and the constant "XYXY". An IOException is only printed, and whatever was
    	// written so far is returned.
    	StringWriter strWriter=new StringWriter();
        CSVWriter output = new CSVWriter(strWriter);

		try {
			
			Cursor cur = getDailyItemsSoldForDailyDocCur(id_location, date_start, is_test_mode);
			cur.moveToFirst();

			while (!cur.isAfterLast()) {
				String[] line = { cur.getString(cur.getColumnIndex("name")), "",
						cur.getString(cur.getColumnIndex("qty_out")), "kos",
						cur.getString(cur.getColumnIndex("price")),
						cur.getString(cur.getColumnIndex("tax")),
						cur.getString(cur.getColumnIndex("discount")), "XYXY" };
				output.writeNext(line);
				cur.moveToNext();
			}
			cur.close();
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return(strWriter.toString());
    }
    
    public String getItemsSoldAsJSON(long id_location, String date_start, boolean is_test_mode) { 


    	// Each row becomes an object with the fields title (entity-decoded name), qty, mu, price,
    	// vat and discount, all taken as text from the cursor. A JSONException is printed, and the
    	// array built so far is returned.
    	JSONArray	array = new JSONArray();
		
    	try {
		
		Cursor cur = getDailyItemsSoldForDailyDocCur(id_location, date_start, is_test_mode);
		cur.moveToFirst();

		while (!cur.isAfterLast()) {
			JSONObject json = new JSONObject(); 
			
			json.put("title", decodeHtmlEntitiesForMatch(cur.getString(cur.getColumnIndex("name"))));
			json.put("qty", cur.getString(cur.getColumnIndex("qty_out")));
			
			json.put("mu", "kos");
			json.put("price", cur.getString(cur.getColumnIndex("price")));
			json.put("vat", cur.getString(cur.getColumnIndex("tax")));
			json.put("discount", cur.getString(cur.getColumnIndex("discount")));

			cur.moveToNext();
			array.put(json);
		}
		cur.close();
    	} catch(JSONException e) {
    		e.printStackTrace();
    	}

		return array.toString(); 
    }

    
    /**
     * Decode HTML entities to match how they're stored in the database
     * This ensures that items match correctly during the missing items check
     */
    private static String decodeHtmlEntitiesForMatch(String text) {
        // Only these four entities are decoded, in this order. Because "&amp;" is replaced first,
        // "&amp;quot;" becomes "&quot;" and then a double quote.
        if (text == null) return null;

        return text.replace("&amp;", "&")
                   .replace("&quot;", "\"")
                   .replace("&apos;", "'")
                   .replace("&#39;", "'");
    }

    /**
     * Inner class to hold inventory document summary information
     */
    public static class InventoryDocSummary {
        /**
         * The defaults describe an empty summary, which is what callers get when there are no rows
         * or the JSON building fails before the totals are set.
         */
        public int itemCount = 0;
        public double totalQuantity = 0.0;
        public double totalValueNet = 0.0;
        public double totalTax = 0.0;
        public double totalValueGross = 0.0;
        public String itemsJSON = "[]";
        public List<String> missingItems = new ArrayList<>();  // Items not in database

        public boolean isEmpty() {
            return itemCount == 0;
        }

        public boolean hasMissingItems() {
            return !missingItems.isEmpty();
        }

        public String getFormattedSummary() {
            // Uses the default locale, so the decimal separator follows the device setting, unlike
            // the Locale.US qty in the items JSON.
            return String.format("Število artiklov: %d\n" +
                               "Skupna količina: %.2f\n" +
                               "Vrednost (neto): %.2f €\n" +
                               "DDV: %.2f €\n" +
                               "Skupaj (bruto): %.2f €",
                    itemCount, totalQuantity, totalValueNet, totalTax, totalValueGross);
        }

        /**
         * Get warning message for missing items
         */
        public String getMissingItemsWarning() {
            // Returns an empty string when nothing is missing, so callers can append or show it
            // unconditionally.
            if (missingItems.isEmpty()) {
                return "";
            }

            StringBuilder warning = new StringBuilder();
            warning.append("⚠️ OPOZORILO: Naslednji artikli niso sinhronizirani s strežnikom:\n\n");

            for (String item : missingItems) {
                warning.append("• ").append(item).append("\n");
            }

            warning.append("\nPripočljivo je, da artikle najprej sinhronizirate (Čebelca: Pridobi artikle).");

            return warning.toString();
        }
    }

    /**
     * Get inventory document summary with totals and items JSON
     * @param id_location Location ID
     * @param date_start Start date
     * @param is_test_mode Whether in test mode
     * @return InventoryDocSummary with totals and JSON
     */
    public InventoryDocSummary getInventoryDocSummary(long id_location, String date_start,
                                                       boolean is_test_mode) {
        // Only rows with a positive total quantity are taken into account. Rows whose sales and
        // returns net to zero or below are left out of both the JSON and the totals.
        InventoryDocSummary summary = new InventoryDocSummary();

        try {
            Cursor cur = getDailyItemsSoldForDailyDocCur(id_location, date_start, is_test_mode);
            cur.moveToFirst();

            int itemCount = 0;
            double totalQty = 0;
            double totalNet = 0;
            double totalTax = 0;
            JSONArray itemsArray = new JSONArray();

            while (!cur.isAfterLast()) {
                double qtyOut = cur.getDouble(cur.getColumnIndex("qty_out"));
                double valOut = cur.getDouble(cur.getColumnIndex("val_out"));
                double taxOut = cur.getDouble(cur.getColumnIndex("tax_out"));
                String itemName = decodeHtmlEntitiesForMatch(cur.getString(cur.getColumnIndex("name")));

                if (qtyOut > 0) {
                    JSONObject item = new JSONObject();
                    item.put("title", itemName);
                    // Quantity is formatted with two decimals in Locale.US, so 3.0 becomes "3.00";
                    // getItemsSoldAsJSON instead passes the raw cursor text.
                    item.put("qty", String.format(Locale.US, "%.2f", qtyOut));
                    item.put("mu", "kos");
                    item.put("price", cur.getString(cur.getColumnIndex("price")));
                    item.put("vat", cur.getString(cur.getColumnIndex("tax")));
                    item.put("discount", cur.getString(cur.getColumnIndex("discount")));

                    itemsArray.put(item);

                    // Check if item exists (exact name matching after HTML entity decoding)
                    boolean itemExists = isItemSyncedWithServer(itemName);
                    if (!itemExists) {
                        // The same name can be added more than once when an item has rows at
                        // several prices or tax rates.
                        summary.missingItems.add(itemName);
                    }

                    itemCount++;
                    totalQty += qtyOut;
                    totalNet += valOut;
                    totalTax += taxOut;
                }

                cur.moveToNext();
            }

            cur.close();

            // The totals are assigned only after the loop, so a JSONException partway through
            // leaves them at their defaults while any missing items found so far stay in the list.
            summary.itemCount = itemCount;
            summary.totalQuantity = totalQty;
            summary.totalValueNet = totalNet;
            summary.totalTax = totalTax;
            // Gross is net plus tax; for example, net 100 with tax 22 gives 122.
            summary.totalValueGross = totalNet + totalTax;
            summary.itemsJSON = itemsArray.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return summary;
    }

    /**
     * Check if item exists in the local item table
     * Decodes HTML entities for proper matching
     */
    private boolean isItemSyncedWithServer(String itemName) {
        try {
            // Decode HTML entities before searching the database
            String decodedName = decodeHtmlEntitiesForMatch(itemName);

            String[] selectionArgs = { decodedName };

            Cursor cursor = database.rawQuery(
                "SELECT _id FROM item WHERE name = ? LIMIT 1",
                selectionArgs
            );

            // With LIMIT 1 the count is either 0 or 1, and any row means the name exists in the
            // item table.
            boolean exists = cursor.getCount() > 0;
            cursor.close();

            return exists;

        } catch (Exception e) {
            // If check fails, assume it exists to avoid false positives
            return true;
        }
    }

    /**
     * Get next fiscal note number for this bill
     * @param id_bill Bill ID
     * @return Next fix_n number (1, 2, 3, etc.)
     */
    public int getNextFixN(long id_bill) {

        // The next number is one more than the highest fix_n stored for this bill, or 1 when there
        // is none; existing numbers 1 and 2 give 3.
        Cursor cursor = database.rawQuery(
            "select coalesce(max(fix_n), 0) + 1 from bill_fix where id_bill = ?;",
            new String[]{"" + id_bill});

        cursor.moveToFirst();
        int nextFixN = cursor.getInt(0);
        cursor.close();

        return nextFixN;
    }

    /**
     * Save fiscal note information to database with type
     * @param id_bill Bill ID
     * @param eor_code EOR code
     * @param zoi_code ZOI code/hash
     * @param fix_n Fiscal note number for this bill
     * @param fix_time DateTime string
     * @param fix_type Document type
     */
    public void saveFixInfo(long id_bill, String eor_code, String zoi_code,
                            int fix_n, String fix_time, int fix_type) {

        // All values are bound as text. Through string concatenation, a null eor_code, zoi_code or
        // fix_time is stored as the text "null".
        database.execSQL("insert into bill_fix (id_bill, fix_n, fix_time, eor_code, zoi_code, fix_type) " +
            "values(?, ?, ?, ?, ?, ?);",
            new String[]{"" + id_bill, fix_n + "", fix_time + "", eor_code + "", zoi_code + "", fix_type + ""});
    }

    public Cursor getRecordsToSync(long previousBillId) {
        // Returns the same computed price columns as getRecordsOfCur for lines of bills with an id
        // above previousBillId. The caller must close the cursor.
        Cursor dataCursor = database.rawQuery("select bb.*, price * (1 + tax / 100) bruto_price, " +
                        " price * (1 + tax / 100) * (1 - discount / 100) bruto_price2 " +
                        " from bill_b bb where id_bill > ? and not test_mode ;",
                new String[]{"" + previousBillId});

        return dataCursor;
    }

    public Pair<String, String> isBillDateAfterOthers() {
        // The first value is today's date as SQLite's date() returns it, in UTC. The second is the
        // latest creation date among bills with a positive doc_num, and it is null when there are
        // none.
        Cursor cursor = database.rawQuery("select date() dd, max(date(date_created)) mdd from bill where coalesce(doc_num, 0) > 0;",
                new String[]{});

        cursor.moveToFirst();
        Pair<String,String> ret = new Pair<>(cursor.getString(0), cursor.getString(1));

        cursor.close();

        return ret;
    }
}
