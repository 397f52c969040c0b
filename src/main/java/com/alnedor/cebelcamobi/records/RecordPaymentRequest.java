/*
 * Mutable record of one request: a bill id, an operator id, an int test flag, a date-time string,
 * a provider, an amount, and two identifier strings. It implements InterfaceRecordMy, and getName
 * returns date_time, so listings by name show that timestamp text.
 */
package com.alnedor.cebelcamobi.records;

public class RecordPaymentRequest  implements InterfaceRecordMy {

    /**
     * Every value is stored as given with no checks. test_mode is an int here, unlike the boolean
     * test_mode of the other records, so callers must pass a number.
     */
    public RecordPaymentRequest(long _id, long id_bill, long id_operator, int test_mode, String date_time, String provider, double amount10x, String call_ident, String merchant_ident) {
        this._id = _id;
        this.id_bill = id_bill;
        this.id_operator = id_operator;
        this.test_mode = test_mode;
        this.date_time = date_time;
        this.provider = provider;
        // Stored and returned unchanged; this class applies no factor to amount10x.
        this.amount10x = amount10x;
        this.call_ident = call_ident;
        this.merchant_ident = merchant_ident;
    }

    public long getId_bill() {
        return id_bill;
    }

    public void setId_bill(long id_bill) {
        this.id_bill = id_bill;
    }

    public long getId_operator() {
        return id_operator;
    }

    public void setId_operator(long id_operator) {
        this.id_operator = id_operator;
    }

    public int getTest_mode() {
        return test_mode;
    }

    public void setTest_mode(int test_mode) {
        this.test_mode = test_mode;
    }

    public String getDate_time() {
        return date_time;
    }

    public void setDate_time(String date_time) {
        this.date_time = date_time;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public double getAmount10x() {
        return amount10x;
    }

    public void setAmount10x(double amount10x) {
        this.amount10x = amount10x;
    }

    public String getCall_ident() {
        return call_ident;
    }

    public void setCall_ident(String call_ident) {
        this.call_ident = call_ident;
    }

    public String getMerchant_ident() {
        return merchant_ident;
    }

    public void setMerchant_ident(String merchant_ident) {
        this.merchant_ident = merchant_ident;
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
     * Returns date_time, so it is null whenever date_time was built or set as null.
     */
    @Override
    public String getName() {
        return date_time;
    }
    
    long _id;
    long id_bill;
    long id_operator;
    /**
     * Int rather than boolean, so any integer value is accepted and stored.
     */
    int test_mode;
    String date_time;
    String provider;
    double amount10x;
    String call_ident;
    String merchant_ident;

}
