/*
 * Reads and edits tags, their links to bills in tag2bill, and their status. Each list reader runs
 * a left join from tag and appends one extra column after the six tag columns.
 * getAllRecordsWTag2Bill adds a checked flag showing whether the tag is linked to a given bill.
 * getAllRecordsWBills adds the id of a bill with doc_num 0 that refers to the tag. Both drop tags
 * whose status is 99.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordTag;

import java.util.ArrayList;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class DataSourceTag extends RexDataSource<RecordTag> implements InterfaceDataSourceMy<RecordTag> {
	public DataSourceTag(Context context) {
		init(context, new String[]{"_id", "name", "tag_type", "status", "pickup_at", "customer_ident"}, "tag", "name");
	}

	@Override
	public RecordTag cursorToRecord(Cursor cursor) {
		return new RecordTag(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getString(4), cursor.getString(5));
	}

	@Override
	public long getId(RecordTag cebelRecord) {
		return cebelRecord.get_id();
	}

	public void addTag2Bill(long id_tag, long id_bill) {
		database.execSQL("insert into tag2bill (id_tag, id_bill) values(?, ?);", new String[]{"" + id_tag, "" + id_bill});
	}

	// Deletes every link row matching both ids, so duplicated links go in one call.
	public void removeTag2Bill(long id_tag, long id_bill) {
		database.execSQL("delete from tag2bill where id_tag = ? and id_bill = ?;", new String[]{"" + id_tag, "" + id_bill});
	}

	public ArrayList<RecordTag> getAllRecordsWTag2Bill(long id_bill) {
		ArrayList<RecordTag> records = new ArrayList<>();
		Cursor cursor = getAllRecordsWTag2BillCur(id_bill);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			RecordTag record = cursorToRecord(cursor);
			// "checked" follows the six tag columns
			record.setChecked(cursor.getInt(6) != 0);
			records.add(record);
			cursor.moveToNext();
		}
		cursor.close();
		return records;
	}

	public int getTagTypeOf(long id_tag) {
		Cursor cursor = database.rawQuery("select tag_type from tag where _id = ?;", new String[]{"" + id_tag});
		// Stays -1 when no tag has the given id.
		int tag_type = -1;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			tag_type = cursor.getInt(0);
		}
		cursor.close();
		return tag_type;
	}

	public void updateStatus(long id_tag, int status) {
		database.execSQL("update tag set status = ? where _id = ?;", new String[]{"" + status, "" + id_tag});
	}

	public Cursor getAllRecordsWTag2BillCur(long id_bill) {
		// t2b._id not null gives 1 when the subquery found a link to this bill and 0 otherwise.
		return database.rawQuery("select t.*, t2b._id not null checked from tag t left outer join " +
				" (select _id, id_tag from tag2bill t2b " +
				" where t2b.id_bill = ?) t2b " +
				" on t._id = t2b.id_tag where status != 99;", new String[]{"" + id_bill});
	}

	public Cursor getAllRecordsWBillsCur() {
		// max(coalesce(...)) collapses several doc_num 0 bills per tag to the highest bill id and
		// gives 0 for a tag with none; group by t._id keeps one row per tag.
		return database.rawQuery("select t.*, max(coalesce(bi.id_bill, 0)) id_bill from tag t left outer join " +
				" (select _id id_bill, id_tag from bill where doc_num = 0) bi " +
				" on t._id = bi.id_tag where status != 99 group by t._id;", new String[]{});
	}

	public ArrayList<RecordTag> getAllRecordsWBills() {
		ArrayList<RecordTag> records = new ArrayList<>();
		Cursor cursor = getAllRecordsWBillsCur();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			RecordTag record = cursorToRecord(cursor);
			// Column 6 is the id_bill alias that follows the six tag columns.
			record.setId_bill(cursor.getLong(6));
			records.add(record);
			cursor.moveToNext();
		}
		cursor.close();
		return records;
	}
}
