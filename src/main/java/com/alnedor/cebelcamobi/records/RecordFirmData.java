/*
 * Holds four constructor-set values with no accessors, so only code in the same package can read
 * them.
 */
package com.alnedor.cebelcamobi.records;

public class RecordFirmData {

    long id;
    long id_firm;
    String name;
    String tax_id;

    public RecordFirmData(long id, long id_firm, String name, String tax_id) {
        this.id = id;
        this.id_firm = id_firm;
        this.name = name;
        this.tax_id = tax_id;
    }

}
