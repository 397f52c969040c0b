/*
 * Maps rows of the invlog_h table, one header per invoice, to RecordInvLogH objects. It covers the
 * invoice totals, the payment split and the change-tracking fields. storeBillToInvLog hands this
 * data source to the bill data source for the bill being closed.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordInvLogH;
import com.alnedor.cebelcamobi.records.RecordSetup;

public class DataSourceInvLogH extends RexDataSource<RecordInvLogH> {

    public DataSourceInvLogH(Context context) {
        super();

        // cursorToRecord reads these columns by position, from 0 to 22, so inserting or reordering
        // a name here shifts every later index.
        String[] columns = new String[] {
                "_id",
                "dav_st",
                "rac_st",
                "rac_dat",
                "rac_ura",
                "pe_id",
                "blag_id",
                "kupec",
                "is_za_ddv",
                "rac_znesek",
                "rac_ddv_1",
                "rac_ddv_2",
                "plac_got",
                "plac_kart",
                "plac_ostalo",
                "sprem_dat",
                "sprem_ura",
                "sprem_st",
                "sprem_id",
                "sprem_razlog",
                "sprem_upor",
                "sprem_oseba",
                "rac_opombe",
        };

        init(context, columns, "invlog_h", "_id");
    }

    @Override
    public RecordInvLogH cursorToRecord(Cursor cursor) {

        RecordInvLogH rec = new RecordInvLogH(
                cursor.getLong(0));

        // The id comes from the constructor and is set again from column 0 read as an int.
        rec.set_id(                         cursor.getInt(0));
        rec.setDav_st(                      cursor.getString(1));
        rec.setRac_st(                      cursor.getString(2));
        rec.setRac_dat(                     cursor.getString(3));
        rec.setRac_ura(                     cursor.getString(4));
        rec.setPe_id(                       cursor.getInt(5));
        rec.setBlag_id(                     cursor.getInt(6));
        rec.setKupec(                       cursor.getString(7));
        rec.setIs_za_ddv(                   cursor.getString(8));
        // The invoice amount, the two tax amounts and the three payment kinds (cash, card, other)
        // are read as doubles.
        rec.setRac_znesek(                  cursor.getDouble(9));
        rec.setRac_ddv_1(                   cursor.getDouble(10));
        rec.setRac_ddv_2(                   cursor.getDouble(11));
        rec.setPlac_got(                    cursor.getDouble(12));
        rec.setPlac_kart(                   cursor.getDouble(13));
        rec.setPlac_ostalo(                 cursor.getDouble(14));
        rec.setSprem_dat(                   cursor.getString(15));
        rec.setSprem_ura(                   cursor.getString(16));
        // sprem_st and sprem_id are read as ints, and the remaining sprem fields as strings.
        rec.setSprem_st(                    cursor.getInt(17));
        rec.setSprem_id(                    cursor.getInt(18));
        rec.setSprem_razlog(                cursor.getString(19));
        rec.setSprem_upor(                  cursor.getString(20));
        rec.setSprem_oseba(                 cursor.getString(21));
        rec.setRac_opombe(                  cursor.getString(22));

        return rec;
    }

    @Override
    public long getId(RecordInvLogH rec) {
        return rec.get_id();
    }

    // ===================================
    //      INVOICE LOG STORAGE
    // ===================================

    public int storeBillToInvLog(
            DataSourceBill bills_datasource,
            long id_bill,
            RecordSetup setup) {

        // The call receives this data source, and its return value is discarded. This method
        // inserts no rows itself.
        bills_datasource.getForInvLogHOnClose(id_bill, this);

        // The result is always 0.
        return 0;
    }
}
