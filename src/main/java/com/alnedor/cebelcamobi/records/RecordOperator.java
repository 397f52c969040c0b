/*
 * Mutable record of an id, a firm id, a name and a tax id; it implements InterfaceRecordMy, with
 * getName returning the stored name.
 */
package com.alnedor.cebelcamobi.records;

public class RecordOperator implements InterfaceRecordMy {

    /**
     * _id and id_firm are adjacent longs, so a swapped pair compiles unnoticed; nothing is
     * validated.
     */
    public RecordOperator(long _id, long id_firm, String name, String tax_id) {
        this._id = _id;
        this.id_firm = id_firm;
        this.name = name;
        this.tax_id = tax_id;
    }

    @Override
    public long get_id() {
        return _id;
    }

    @Override
    public void set_id(long id) {
        this._id = id;
    }

    public long getId_firm() {
        return id_firm;
    }

    public void setId_firm(long id_firm) {
        this.id_firm = id_firm;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTax_id() {
        return tax_id;
    }

    public void setTax_id(String tax_id) {
        this.tax_id = tax_id;
    }

    long _id;
    long id_firm;
    String name;
    String tax_id;

}
