/*
 * Declares what a data source offers its callers: opening and closing, cursor and list queries by
 * field or where clause, mapping a cursor row to a record, adding, updating and deleting records,
 * and converting records to and from string maps.
 */
package com.alnedor.cebelcamobi.datasources;

import android.database.Cursor;

import com.alnedor.cebelcamobi.records.InterfaceRecordMy;

import java.util.ArrayList;
import java.util.Map;

public interface InterfaceDataSourceMy<T extends InterfaceRecordMy> {
	void open();

	void close();

	Cursor getAllRecordsCur();

	Cursor getAllRecordsByCur(String sqlWhere, String order);

	ArrayList<T> getAllRecordsBy(String field, String fieldValue);

	ArrayList<T> getAllRecordsBy2(String field1, String[] fieldValue1);

	T cursorToRecord(Cursor cursor);

	T addRecord(T newRecord);

	void updateRecord(T newRecord);

	void deleteRecord(T newRecord);

	Map<String, String> recordToMap(T record);

	T mapToRecord(T record, Map<String, String> map);
}
