/*
 * Holds an entry tied to a bill: its own id, the bill id, a numeric num and a date_time string,
 * all set in the constructor.
 */
package com.alnedor.cebelcamobi.records;

public class RecordBillPrint implements InterfaceRecordMy {
    long _id;
    long id_bill;
    double num;
    String date_time;

    public RecordBillPrint(long id, long id_bill, double num, String date_time) {
        this._id = id;
        this.id_bill = id_bill;
        this.num = num;
        this.date_time = date_time;
    }

    public long get_id() {
        return this._id;
    }
    public void set_id(long id) { this._id = id; }
    public long getId_bill() {
        return this.id_bill;
    }
    public void setId_bill(long id_bill) {
        this.id_bill = id_bill;
    }
    public double getNum() {
        return this.num;
    }
    public void setNum(double num) {
        this.num = num;
    }
    public String getDate_time() {return this.date_time;}
    public void setDate_time(String date_time) {this.date_time = date_time;}

    /**
     * Returns null, so this record offers no display name through the interface.
     */
    @Override
    public String getName() {
        return null;
    }
}
