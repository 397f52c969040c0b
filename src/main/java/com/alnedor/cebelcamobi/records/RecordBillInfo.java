/*
 * Collects bill header data: tax and operator ids, location and register ids, bill and payment
 * amounts, three code strings, firm name and address, the firm's tax registration flag and an
 * optional customer VAT number. The convenience constructor assembles it from a RecordCurrentState
 * and a RecordFirm and leaves the codes null for later setters; the full constructor assigns every
 * field. PosPdf.share reads the location and register ids from it to build the file name.
 */
package com.alnedor.cebelcamobi.records;

public class RecordBillInfo implements InterfaceRecordMy {

    long _id;
    String tax_id;
    String location_id;
    String register_id;
    double bill_amount;
    double payment_amount;
    String eor_code;
    String zoi_code;
    String bar_code;
    String operator_tax_id;
    String firm_name;
    String firm_city;
    String firm_postal;
    String firm_street;
    boolean firm_tax_reg;
    String operator_name;
    String customer_vat_number;

    /**
     * Leaves every field at its default: null strings, zero amounts and a false firm_tax_reg.
     */
    public RecordBillInfo() {
    }

    /**
     * Passes bill_amount as both the bill and the payment amount, so they start equal until a
     * setter changes one; the zoi, bar and eor codes start null.
     */
    public RecordBillInfo(RecordCurrentState cur, RecordFirm firm, double bill_amount, String customer_vat_number) {
        this(cur.getId_bill(), cur.getTax_id(), cur.getLocation(), cur.getRegister(), bill_amount, bill_amount,
                null, null, null, cur.getOperator_tax_id(),  cur.getOperator_name(), firm.getName(), firm.getCity(), firm.getPostal(),
                firm.getStreet(), firm.isTax_reg(), customer_vat_number);
    }

    /**
     * The codes arrive in the order zoi, bar, eor, unlike the field declarations, and
     * operator_name follows operator_tax_id; because all of these are String, a positional mix-up
     * swaps values without any compile error.
     */
    public RecordBillInfo(long id, String tax_id, String location_id, String register_id, double bill_amount,
                          double payment_amount, String zoi_code, String bar_code, String eor_code, String operator_tax_id, String operator_name,
                          String firm_name, String firm_city, String firm_postal, String firm_street, boolean firm_tax_reg, String customer_vat_number) {
        this._id = id;
        this.tax_id = tax_id;
        this.location_id = location_id;
        this.register_id = register_id;
        this.bill_amount = bill_amount;
        this.payment_amount = payment_amount;
        this.zoi_code = zoi_code;
        this.bar_code = bar_code;
        this.eor_code = eor_code;
        this.operator_tax_id = operator_tax_id;
        this.firm_name = firm_name;
        this.firm_city = firm_city;
        this.firm_postal = firm_postal;
        this.firm_street = firm_street;
        this.firm_tax_reg = firm_tax_reg;
        this.operator_name = operator_name;
        this.customer_vat_number = customer_vat_number;
    }

    public String getTax_id() {
        return tax_id;
    }

    public void setTax_id(String tax_id) {
        this.tax_id = tax_id;
    }

    public String getLocation_id() {
        return location_id;
    }

    public void setLocation_id(String location_id) {
        this.location_id = location_id;
    }

    public String getRegister_id() {
        return register_id;
    }

    public void setRegister_id(String register_id) {
        this.register_id = register_id;
    }

    public double getBill_amount() {
        return bill_amount;
    }

    public void setBill_amount(double bill_amount) {
        this.bill_amount = bill_amount;
    }

    public double getPayment_amount() {
        return payment_amount;
    }

    public void setPayment_amount(double payment_amount) {
        this.payment_amount = payment_amount;
    }

    public String getEor_code() {
        return eor_code;
    }

    public void setEor_code(String eor_code) {
        this.eor_code = eor_code;
    }

    public String getZoi_code() {
        return zoi_code;
    }

    public void setZoi_code(String zoi_code) {
        this.zoi_code = zoi_code;
    }

    public String getBar_code() {
        return bar_code;
    }

    public void setBar_code(String bar_code) {
        this.bar_code = bar_code;
    }

    public String getOperator_tax_id() {
        return operator_tax_id;
    }

    public void setOperator_tax_id(String operator_tax_id) {
        this.operator_tax_id = operator_tax_id;
    }

    public String getFirm_name() {
        return firm_name;
    }

    public void setFirm_name(String firm_name) {
        this.firm_name = firm_name;
    }

    public String getFirm_city() {
        return firm_city;
    }

    public void setFirm_city(String firm_city) {
        this.firm_city = firm_city;
    }

    public String getFirm_postal() {
        return firm_postal;
    }

    public void setFirm_postal(String firm_postal) {
        this.firm_postal = firm_postal;
    }

    public String getFirm_street() {
        return firm_street;
    }

    public void setFirm_street(String firm_street) {
        this.firm_street = firm_street;
    }

    public boolean isFirm_tax_reg() {
        return firm_tax_reg;
    }

    public void setFirm_tax_reg(boolean firm_tax_reg) {
        this.firm_tax_reg = firm_tax_reg;
    }

    @Override
    public long get_id() {
        return this._id;
    }

    @Override
    public void set_id(long id) {
        this._id = id;
    }

    public String getOperator_name() {
        return operator_name;
    }

    public void setOperator_name(String operator_name) {
        this.operator_name = operator_name;
    }

    public String getCustomer_vat_number() {
        return customer_vat_number;
    }

    public void setCustomer_vat_number(String customer_vat_number) {
        this.customer_vat_number = customer_vat_number;
    }

    /**
     * Returns null; this record has no display name.
     */
    @Override
    public String getName() {
        return null;
    }
}
