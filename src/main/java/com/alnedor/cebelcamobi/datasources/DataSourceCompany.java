/*
 * Maps rows of the company table to RecordCompany objects and resolves a company to a stored
 * variant row. The constructor hands the column list and table name to the base class, and
 * cursorToRecord reads the columns back by position in that same order. assureVariant hashes the
 * company, looks for a variant with that hash under the company's id, adds one if none is found,
 * and writes the chosen variant id back into the record.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordCompany;

public class DataSourceCompany extends RexDataSource<RecordCompany> {


    public DataSourceCompany(Context context) {

        super();

        String[] fields = new String[]{
                "_id",
                "name",
                "tax_id",
                "tax_reg",
                "street",
                "postal",
                "city",
                "country",
                "state",
        };

        init(context, fields, "company", "name");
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

        // A cursor wider than the nine listed columns also carries the company id at index 9 and
        // the hash at index 10, which is the reverse of their order in the variant table.
        if (cursor.getColumnCount() > 9) {
            rec.setId_company(cursor.getLong(9));
            rec.setHash(cursor.getString(10));
        }

        return rec;
    }

    @Override
    public long getId(RecordCompany rec) {
        return rec.get_id();
    }

    /**
     * The passed object is changed in place and returned. After the call its _id holds the variant
     * id rather than the company id, so it must not be reused as a company record.
     */
    public RecordCompany assureVariant(RecordCompany company) {
        // Calculate variant hash
        String hash = calulateVariantHash(company);

        // Try to find a variant with this hash.
        long id_variant = findVariantId(company.get_id(), hash);

        // If found, return it
        if (id_variant != 0) {
            // A found id of 0 is taken as "no variant", so a stored variant with id 0 could not be
            // matched.
            company.set_id(id_variant);
        } else {
            // Otherwise create it and return it.
            id_variant = addVariant(company, hash);
            company.set_id(id_variant);

        }

        return company;
    }

}
