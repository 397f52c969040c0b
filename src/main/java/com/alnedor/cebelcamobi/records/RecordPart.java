/*
 * Mutable record linking two item ids with a quantity, implementing InterfaceRecordMy with getName
 * returning null.
 */
package com.alnedor.cebelcamobi.records;

public class RecordPart implements InterfaceRecordMy {

    /**
     * id_item_prod and id_item_part are adjacent longs, so swapping them compiles silently. qty is
     * not checked, so zero or negative values are stored as given.
     */
    public RecordPart(long _id, long id_item_prod, long id_item_part, double qty) {
        this._id = _id;
        this.id_item_prod = id_item_prod;
        this.id_item_part = id_item_part;
        this.qty = qty;
    }

    @Override
    public long get_id() {
        return _id;
    }

    @Override
    public void set_id(long id) {
        _id = id;
    }

    public long getId_item_prod() {
        return id_item_prod;
    }

    public void setId_item_prod(long id_item_prod) {
        this.id_item_prod = id_item_prod;
    }

    public long getId_item_part() {
        return id_item_part;
    }

    public void setId_item_part(long id_item_part) {
        this.id_item_part = id_item_part;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    /**
     * Always null for this record type.
     */
    @Override
    public String getName() {
        return null;
    }

    long _id;
    long id_item_prod;
    long id_item_part;
    double qty;

}
