/*
 * Logs each print of a bill in the bill_print table with a per-bill sequence number and a
 * timestamp; addNewPrint computes the next number, inserts the row and returns the number.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordBillPrint;

public class DataSourceBillPrint extends RexDataSource<RecordBillPrint> {

	public DataSourceBillPrint(Context context) {
		String[] allColumns = { "_id",
				"id_bill",
				"num",
				"date_time" };

		init(context, allColumns, "bill_print", "date_time");
	}
	
	@Override
	public RecordBillPrint cursorToRecord(Cursor cursor) {
		
		RecordBillPrint record = new RecordBillPrint(cursor.getLong(0),
				cursor.getLong(1),
			    cursor.getInt(2),
			    cursor.getString(3));
		
		return record;
    }

	@Override
	public long getId(RecordBillPrint object) {
		return object.get_id();
	}

	public int addNewPrint(long id_bill) {
		// The next number is the highest for this bill plus one, starting at 1; two earlier prints
		// give 3.
		Cursor qCursor = database.rawQuery("select coalesce(max(num), 0) + 1 from " +
				"bill_print where id_bill = ?;", 
    			new String[] {"" + id_bill});
		
		qCursor.moveToFirst();
	
		// Values are inserted by position: null lets SQLite assign _id, and datetime('now') stores
		// the current UTC time.
		database.execSQL("insert into bill_print values(null, " +
				"?, ?, datetime('now'));", new String[] {
						"" + id_bill,
						"" + (qCursor.getInt(0))});
		
		int num = qCursor.getInt(0);
		qCursor.close();
		return num;
	}
}
