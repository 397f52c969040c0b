/*
 * Mutable record of one row: a location, a document number, two date strings, a setup id, an
 * amount and a tax amount, free-text content, a bill id range from/to, and a test flag. It
 * implements InterfaceRecordMy with getName returning null. Values come in through the single
 * constructor and can be replaced one by one by the setters.
 */
package com.alnedor.cebelcamobi.records;

public class RecordDayFinal implements InterfaceRecordMy {

    /**
     * All twelve values must be supplied. Nothing is validated, so an id_bill_from larger than
     * id_bill_to, or a negative value, is stored exactly as given.
     */
    public RecordDayFinal(long _id, long id_location, long doc_num, String fordate, String timestamp, long id_setup, double value, double tax_value, String content, long id_bill_from, long id_bill_to, boolean test_mode) {
        this._id = _id;
        this.id_location = id_location;
        this.doc_num = doc_num;
        // fordate and timestamp are kept as raw strings; no parsing or format check happens here.
        this.fordate = fordate;
        this.timestamp = timestamp;
        this.id_setup = id_setup;
        // value and tax_value are doubles and are stored without rounding, so totals passed in
        // keep any binary rounding error they already carry.
        this.value = value;
        this.tax_value = tax_value;
        this.content = content;
        this.id_bill_from = id_bill_from;
        this.id_bill_to = id_bill_to;
        this.test_mode = test_mode;
    }
 
    @Override
    public long get_id() {
        return _id;
    }

    @Override
    public void set_id(long id) {
        _id = id;
    }

    public long getDoc_num() {
        return doc_num;
    }

    public long getId_location() {
        return id_location;
    }

    public void setId_location(long id_location) {
        this.id_location = id_location;
    }

    public void setDoc_num(long doc_num) {
        this.doc_num = doc_num;
    }

    public String getFordate() {
        return fordate;
    }

    public void setFordate(String fordate) {
        this.fordate = fordate;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public long getId_setup() {
        return id_setup;
    }

    public void setId_setup(long id_setup) {
        this.id_setup = id_setup;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getTax_value() {
        return tax_value;
    }

    public void setTax_value(double tax_value) {
        this.tax_value = tax_value;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getId_bill_from() {
        return id_bill_from;
    }

    public void setId_bill_from(long id_bill_from) {
        this.id_bill_from = id_bill_from;
    }

    public long getId_bill_to() {
        return id_bill_to;
    }

    public void setId_bill_to(long id_bill_to) {
        this.id_bill_to = id_bill_to;
    }

    public boolean isTest_mode() {
        return test_mode;
    }

    public void setTest_mode(boolean test_mode) {
        this.test_mode = test_mode;
    }
 
    long _id;
    long id_location;
    long doc_num;
    String fordate;
    String timestamp;
    long id_setup;
    double value;
    double tax_value;
    String content;
    long id_bill_from;
    long id_bill_to;
    boolean test_mode;

    /**
     * Always null for this record type.
     */
    @Override
    public String getName() {
        return null;
    }

}
