/*
 * Maps rows of the register table into RecordRegister objects; cursorToRecord reads the three
 * columns by position, so their order in the array passed to init must stay _id, id_location,
 * name.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordRegister;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class DataSourceRegister extends RexDataSource<RecordRegister> {
	public DataSourceRegister(Context context) {
		init(context, new String[]{"_id", "id_location", "name"}, "register", "name");
	}

	@Override
	public RecordRegister cursorToRecord(Cursor cursor) {
		return new RecordRegister(cursor.getLong(0), cursor.getLong(1), cursor.getString(2));
	}

	@Override
	public long getId(RecordRegister cebelRecord) {
		return cebelRecord.get_id();
	}

}
