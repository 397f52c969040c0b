/*
 * Reads configuration rows from the setup table into RecordSetup objects. getLastSetup runs
 * getLastSetupCur, which selects every column of the row whose _id equals the largest _id in the
 * table and whose location matches. It then maps that row, or returns null when there is none.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordSetup;

@SuppressWarnings("UnusedReturnValue")
public class DataSourceSetup extends RexDataSource<RecordSetup> {
	public DataSourceSetup(Context context) {
		init(context, new String[]{"_id", "hash", "id_location", "footer", "item_display_mode", "ltag_mode", "printer_mode", "barcode_mode", "templates_mode", "scale_mode", "change_price", "neto_bruto_price", "yearly_docnum_reset", "barcode_qty_entry_mode", "print_delivery_receipts_by_groups", "enter_tags_directly"}, "setup", null);
	}

	@Override
	public RecordSetup cursorToRecord(Cursor cursor) {
		RecordSetup newRecord = new RecordSetup(cursor.getInt(0), cursor.getString(1),
				cursor.getLong(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5),
				cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getInt(9),
				cursor.getInt(10), cursor.getInt(11), cursor.getInt(12), cursor.getInt(13));
		// The query uses select *, so columns 14 and 15 are read only when the table has them;
		// otherwise those two fields keep the values they had after construction.
		if (cursor.getColumnCount() > 14) newRecord.setPrint_delivery_receipts_by_groups(cursor.getInt(14));
		if (cursor.getColumnCount() > 15) newRecord.setEnter_tags_directly(cursor.getInt(15));
		return newRecord;
	}

	@Override
	public long getId(RecordSetup cebelRecord) {
		return cebelRecord.get_id();
	}

	public Cursor getLastSetupCur(long id_location) {
		return database.rawQuery("select * from setup where id_location = ? and _id is (select max(_id) from setup);", new String[]{"" + id_location});
	}

	public RecordSetup getLastSetup(long id_location) {
		RecordSetup lastSetup = null;
		Cursor c = getLastSetupCur(id_location);
		if (c.getCount() > 0) {
			c.moveToFirst();
			lastSetup = cursorToRecord(c);
		}
		c.close();
		return lastSetup;
	}
}
