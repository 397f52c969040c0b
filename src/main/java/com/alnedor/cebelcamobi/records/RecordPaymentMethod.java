/*
 * Mutable id-and-name record whose getName returns the name last set by the constructor or
 * setName.
 */
package com.alnedor.cebelcamobi.records;

public class RecordPaymentMethod implements InterfaceRecordMy {

    public RecordPaymentMethod(long _id, String name) {
        this._id = _id;
        this.name = name;
    }

    @Override
    public long get_id() {
        return _id;
    }

    @Override
    public void set_id(long id) {
        _id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    long _id;
    String name;
 
}
