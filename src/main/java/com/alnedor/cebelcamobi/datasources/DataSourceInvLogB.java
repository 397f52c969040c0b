/*
 * Maps rows of the invlog_b table, one per invoice line, to RecordInvLogB objects. The mapping
 * follows the fifteen columns by position. storeBillToInvLog asks the bill data source for the log
 * lines of one bill and adds each one through this data source's addRecord.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordInvLogB;
import com.alnedor.cebelcamobi.records.RecordSetup;

public class DataSourceInvLogB extends RexDataSource<RecordInvLogB> {

    public DataSourceInvLogB(Context context) {
        super();

        // cursorToRecord reads each value by its index in this array, so the order here and the
        // setter indexes must change together.
        String[] columns = new String[] {
                "_id",
                "dav_st",
                "rac_st",
                "rac_dat",
                "pe_id",
                "blag_id",
                "post_id",
                "post_st",
                "post_opis",
                "post_kol",
                "post_em",
                "post_znesek",
                "post_ddv_1",
                "post_ddv_2",
                "post_opombe",
        };

        init(context, columns, "invlog_b", "_id");
    }


    @Override
    public RecordInvLogB cursorToRecord(Cursor cursor) {

        RecordInvLogB rec = new RecordInvLogB(
                cursor.getLong(0));

        // The id is passed to the constructor and then set again from the same column, this time
        // read as an int.
        rec.set_id(                                     cursor.getInt(0));
        rec.setDav_st(                                  cursor.getString(1));
        rec.setRac_st(                                  cursor.getString(2));
        rec.setRac_dat(                                 cursor.getString(3));
        rec.setPe_id(                                   cursor.getInt(4));
        rec.setBlag_id(                                 cursor.getInt(5));
        rec.setPost_id(                                 cursor.getString(6));
        rec.setPost_st(                                 cursor.getString(7));
        rec.setPost_opis(                               cursor.getString(8));
        // Quantity, amount and both tax figures are read as doubles. Every other column except the
        // ids is read as a string.
        rec.setPost_kol(                                cursor.getDouble(9));
        rec.setPost_em(                                 cursor.getString(10));
        rec.setPost_znesek(                             cursor.getDouble(11));
        rec.setPost_ddv_1(                              cursor.getDouble(12));
        rec.setPost_ddv_2(                              cursor.getDouble(13));
        rec.setPost_opombe(                             cursor.getString(14));

        return rec;
    }

    @Override
    public long getId(RecordInvLogB rec) {
        return rec.get_id();
    }

    // ===================================
    //      INVOICE LOG STORAGE
    // ===================================

    public long storeBillToInvLog(
            DataSourceBill bills_datasource,
            long id_bill, int dav_stevilka,
            RecordSetup setup) {

        // The bill data source receives this data source as an argument and returns the records.
        // Each returned record is then inserted one by one, and an empty result inserts nothing.
        for (RecordInvLogB item : bills_datasource.getForInvLogBsOnClose(id_bill, this)) {
            this.addRecord(item);
        }

        // The result is always 0, however many lines were stored.
        return 0;
    }
}
