/*
 * Holds one mutable snapshot of firm, location, operator, bill and tag ids, their display strings
 * and four mode flags, behind the InterfaceRecordMy contract. Both constructors fill every field;
 * the shorter one leaves qr_orders false. Fields are package-private, so other classes in this
 * package can read or change them without the setters. getName returns null here, so any caller
 * that reads this record through the interface must handle a null name.
 */
package com.alnedor.cebelcamobi.records;

public class RecordCurrentState implements InterfaceRecordMy {

    /**
     * Identity used by the InterfaceRecordMy contract: get_id returns it and set_id replaces it,
     * with no check against other records.
     */
    long _id;
    long id_firm;
    long id_location;
    long id_operator;
    long id_bill;
    long id_lTag;
    String firm;
    String location;
    String register;
    String tax_id;
    String operator_tax_id;
    String operator_name;
    /**
     * The three flags are independent of each other; no setter clears one when another is set.
     */
    boolean test_mode;
    boolean nofiscal_mode;
    boolean nofiscal_mode_hrfarm;

    /**
     * Fifteen-argument form for callers that do not supply qr_orders. Six long ids come first,
     * then six strings, so swapping two adjacent arguments still compiles and stores the wrong
     * value.
     */
    public RecordCurrentState(long _id, long id_firm, long id_location, long id_operator, long id_bill, long id_lTag, String firm, String location, String register, String tax_id, String operator_tax_id, String operator_name, boolean test_mode, boolean nofiscal_mode, boolean nofiscal_mode_hrfarm) {
        this._id = _id;
        this.id_firm = id_firm;
        this.id_location = id_location;
        this.id_operator = id_operator;
        this.id_bill = id_bill;
        this.id_lTag = id_lTag;
        this.firm = firm;
        this.location = location;
        this.register = register;
        this.tax_id = tax_id;
        this.operator_tax_id = operator_tax_id;
        this.operator_name = operator_name;
        this.test_mode = test_mode;
        this.nofiscal_mode = nofiscal_mode;
        this.nofiscal_mode_hrfarm = nofiscal_mode_hrfarm;
        // This explicit false is the same as the field's default value.
        this.qr_orders = false;
    }

    /**
     * Full form. It is identical to the constructor above except that qr_orders is taken from the
     * caller.
     */
    public RecordCurrentState(long _id, long id_firm, long id_location, long id_operator, long id_bill, long id_lTag, String firm, String location, String register, String tax_id, String operator_tax_id, String operator_name, boolean test_mode, boolean nofiscal_mode, boolean nofiscal_mode_hrfarm, boolean qr_orders) {
        this._id = _id;
        this.id_firm = id_firm;
        this.id_location = id_location;
        this.id_operator = id_operator;
        this.id_bill = id_bill;
        this.id_lTag = id_lTag;
        this.firm = firm;
        this.location = location;
        this.register = register;
        this.tax_id = tax_id;
        this.operator_tax_id = operator_tax_id;
        this.operator_name = operator_name;
        this.test_mode = test_mode;
        this.nofiscal_mode = nofiscal_mode;
        this.nofiscal_mode_hrfarm = nofiscal_mode_hrfarm;
        this.qr_orders = qr_orders;
    }
    
    @Override
    public long get_id() {
        return _id;
    }

    @Override
    public void set_id(long id) {
        _id = id;
    }

    public long getId_bill() {
        return id_bill;
    }

    public void setId_bill(long id_bill) {
        this.id_bill = id_bill;
    }

    public long getId_lTag() {
        return id_lTag;
    }

    public void setId_lTag(long id_lTag) {
        this.id_lTag = id_lTag;
    }

    public long getId_firm() {
        return id_firm;
    }

    public void setId_firm(long id_firm) {
        this.id_firm = id_firm;
    }

    public long getId_location() {
        return id_location;
    }

    public void setId_location(long id_location) {
        this.id_location = id_location;
    }

    public long getId_operator() {
        return id_operator;
    }

    public void setId_operator(long id_operator) {
        this.id_operator = id_operator;
    }

    public String getFirm() {
        return firm;
    }

    public void setFirm(String firm) {
        this.firm = firm;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Always null for this record type, unlike records whose getName returns a field.
     */
    @Override
    public String getName() {
        return null;
    }

    public String getRegister() {
        return register;
    }

    public void setRegister(String register) {
        this.register = register;
    }

    public String getTax_id() {
        return tax_id;
    }

    public void setTax_id(String tax_id) {
        this.tax_id = tax_id;
    }

    public String getOperator_tax_id() {
        return operator_tax_id;
    }

    public void setOperator_tax_id(String operator_tax_id) {
        this.operator_tax_id = operator_tax_id;
    }

    public String getOperator_name() {
        return operator_name;
    }

    public void setOperator_name(String operator_name) {
        this.operator_name = operator_name;
    }

    public boolean isTest_mode() {
        return test_mode;
    }

    public void setTest_mode(boolean test_mode) {
        this.test_mode = test_mode;
    }

    public void setNofiscal_mode(boolean nofiscal_mode) {
        this.nofiscal_mode = nofiscal_mode;
    }

    public boolean isNofiscal_mode() {
        return nofiscal_mode;
    }

    public boolean isNofiscal_mode_hrfarm() {
        return nofiscal_mode_hrfarm;
    }

    public void setNofiscal_mode_hrfarm(boolean nofiscal_mode_hrfarm) {
        this.nofiscal_mode_hrfarm = nofiscal_mode_hrfarm;
    }

    /**
     * True when either non-fiscal flag is set. For example, nofiscal_mode false and
     * nofiscal_mode_hrfarm true gives true; only both false gives false.
     */
    public boolean isANYNofiscal_mode() {
        return (nofiscal_mode || nofiscal_mode_hrfarm);
    }

    public boolean isQr_orders() {
        return qr_orders;
    }

    public void setQr_orders(boolean qr_orders) {
        this.qr_orders = qr_orders;
    }
    
    /**
     * Declared after the methods but still an ordinary instance field; both constructors assign
     * it.
     */
    boolean qr_orders;

}
