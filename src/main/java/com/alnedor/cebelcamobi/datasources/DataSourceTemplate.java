/*
 * Reads template rows and links templates to bills through template2bill.
 * getAllRecordsWTemplate2Bill runs getAllRecordsWTemplate2BillCur. That query left-joins each
 * template to its link for one bill and adds a checked column after the three template columns.
 * The method then maps every row and sets the flag from that column. Unlike the tag queries, no
 * status filter applies, so every template is returned.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordTemplate;

import java.util.ArrayList;

public class DataSourceTemplate extends RexDataSource<RecordTemplate> {
    public DataSourceTemplate(Context context) {
        init(context, new String[]{"_id", "name", "content"}, "template", "name");
    }

    @Override
    public RecordTemplate cursorToRecord(Cursor cursor) {
        return new RecordTemplate(cursor.getLong(0), cursor.getString(1), cursor.getString(2));
    }

    @Override
    public long getId(RecordTemplate cebelRecord) {
        return cebelRecord.get_id();
    }

    public void addTemplate2Bill(long id_template, long id_bill) {
        database.execSQL("insert into template2bill (id_template, id_bill) values(?, ?);", new String[]{"" + id_template, "" + id_bill});
    }

    public void removeTemplate2Bill(long id_template, long id_bill) {
        database.execSQL("delete from template2bill where id_template = ? and id_bill = ?;", new String[]{"" + id_template, "" + id_bill});
    }

    public ArrayList<RecordTemplate> getAllRecordsWTemplate2Bill(long id_bill) {
        ArrayList<RecordTemplate> records = new ArrayList<>();
        Cursor cursor = getAllRecordsWTemplate2BillCur(id_bill);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            RecordTemplate record = cursorToRecord(cursor);
            // Index 3 is the checked alias, 1 when a template2bill row links this template to the
            // bill.
            record.setChecked(cursor.getInt(3) != 0);
            records.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        return records;
    }

    public Cursor getAllRecordsWTemplate2BillCur(long id_bill) {
        return database.rawQuery("select t.*, t2b._id not null checked from template t left outer join " +
                " (select _id, id_template from template2bill t2b " +
                " where t2b.id_bill = ?) t2b " +
                " on t._id = t2b.id_template;", new String[]{"" + id_bill});
    }

    public Cursor getAllRecordsWBillsCur() {
        // Returns each template once with the highest id among bills with doc_num 0 that reference
        // it, or 0 when there is none.
        return database.rawQuery("select t.*, max(coalesce(bi.id_bill, 0)) id_bill from template t left outer join " +
                " (select _id id_bill, id_template from bill where doc_num = 0) bi " +
                " on t._id = bi.id_template group by t._id;", new String[]{});
    }
}
