/*
 * Mutable record of a document: two ids, a number, two date strings, a warehouse id and a
 * checksum. It implements InterfaceRecordMy, and getName returns docnum, so code that shows
 * records by name sees the document number.
 */
package com.alnedor.cebelcamobi.records;

public class RecordInvtdoc implements InterfaceRecordMy {

    /**
     * _id and docid are separate longs passed side by side; swapping them compiles silently. No
     * value is validated.
     */
    public RecordInvtdoc(long _id, long docid, String docnum, String date_of, String date_created, long warehouse_id, String checksum) {
        this._id = _id;
        this.docid = docid;
        this.docnum = docnum;
        this.date_of = date_of;
        this.date_created = date_created;
        this.warehouse_id = warehouse_id;
        this.checksum = checksum;
    }

    @Override
    public long get_id() {
        return _id;
    }

    @Override
    public void set_id(long id) {
        _id = id;
    }

    /**
     * Returns docnum, so it is null if the record was built or later set with a null docnum.
     */
    @Override
    public String getName() {
        return docnum;
    }


    public long getDocid() {
        return docid;
    }

    public void setDocid(long docid) {
        this.docid = docid;
    }

    public String getDocnum() {
        return docnum;
    }

    public void setDocnum(String docnum) {
        this.docnum = docnum;
    }

    public String getDate_of() {
        return date_of;
    }

    public void setDate_of(String date_of) {
        this.date_of = date_of;
    }

    public String getDate_created() {
        return date_created;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }

    public long getWarehouse_id() {
        return warehouse_id;
    }

    public void setWarehouse_id(long warehouse_id) {
        this.warehouse_id = warehouse_id;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    
    long _id;
    long docid;
    String docnum;
    String date_of;
    String date_created;
    long warehouse_id;
    /**
     * Stored as given; nothing in this class computes or verifies it against the other fields.
     */
    String checksum;

}
