/*
 * Maps rows of the company_variant table to RecordCompany objects. It uses the nine company
 * columns, followed by the variant hash and the id of the owning company. cursorToRecord reads
 * these by position, in the order given to init.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordCompany;

public class DataSourceCompanyVariant extends RexDataSource<RecordCompany> {


    public DataSourceCompanyVariant(Context context) {

        super();

        String[] fields = new String[] {
                "_id",
                "name",
                "tax_id",
                "tax_reg",
                "street",
                "postal",
                "city",
                "country",
                "state",
                "hash",
                "id_company"
        };

        // Columns 9 and 10 must stay as hash then id_company, because cursorToRecord reads them by
        // those indexes.
        init(context, fields, "company_variant", "name");
    }

    @Override
    public RecordCompany cursorToRecord(Cursor cursor) {

        RecordCompany rec = new RecordCompany(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getInt(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getString(8)
        );

        // The _id set by the constructor is the variant row id. The owning company's id is kept
        // separately in id_company.
        rec.setHash(cursor.getString(9));
        rec.setId_company(cursor.getLong(10));

        return rec;
    }

    @Override
    public long getId(RecordCompany rec) {
        return rec.get_id();
    }

}
