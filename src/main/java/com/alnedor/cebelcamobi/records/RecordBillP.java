/*
 * Payment row of a bill: the bill it belongs to, the payment method id, the amount paid and a
 * name. All fields are set in the constructor and exposed through plain accessors, and getName
 * returns the stored name, so it serves as the interface's display label.
 */
package com.alnedor.cebelcamobi.records;

public class RecordBillP implements InterfaceRecordMy {
    long _id;
    long id_bill;
    long id_payment_method;
    double amount;

    String name;

    public RecordBillP(long id, long id_bill, long id_payment_method, double amount, String name) {
        this._id = id;
        this.id_bill = id_bill;
        this.id_payment_method = id_payment_method;
        this.amount = amount;
        this.name = name;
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
    public long getId_payment_method() {
        return this.id_payment_method;
    }
    public void setId_payment_method(long id_payment_method) {
        this.id_payment_method = id_payment_method;
    }
    public double getAmount() {
        return this.amount;
    }
    public void setAmount(double amount) {
        this.amount = amount;
    }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
