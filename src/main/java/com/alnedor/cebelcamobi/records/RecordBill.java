/*
 * Mutable bill record holding links to firm, setup, location, register, operator, tag, company and
 * a referenced bill. It also keeps the bill's number, type, creation date, totals, tags, mode
 * flags and a templates string. The constructor fills the ids and modes and resets totals and text
 * fields, while the register id, fiscalized state, totals, tags and templates are changed
 * afterwards through setters. PosPdf reads getDoc_num to build the shared PDF's file name.
 */
package com.alnedor.cebelcamobi.records;

public class RecordBill implements InterfaceRecordMy {

    /**
     * Record id returned by get_id and replaced by set_id.
     */
    long _id;
    long id_firm;
    long id_setup;
    long id_location;
    /**
     * Not a constructor parameter, so it stays 0 until setId_register is called.
     */
    long id_register;
    long id_operator;
    long id_tag;
    long doc_num;
    long doc_type;
    String date_created;
    double value;
    double tax_value;
    String tags;
    long id_company;
    int test_mode;
    int nofiscal_mode;
    /**
     * Not set by the constructor, so it starts false.
     */
    boolean fiscalized;
    long id_bill_ref;

    String templates;


    /**
     * Parameter order differs from field order (id_location before doc_num, id_setup after
     * date_created), so positional calls must follow this list; value and tax_value start at 0,
     * and tags and templates start as an empty string.
     */
    public RecordBill(long id, long id_firm, long id_location, long doc_num, String date_created, long id_setup,
                      long doc_type, long id_company, long id_tag, long id_operator, int test_mode, int nofiscal_mode, long id_bill_ref) {
        this._id = id;
        this.id_firm = id_firm;
        this.id_location = id_location;
        this.doc_num = doc_num;
        this.date_created = date_created;
        this.id_setup = id_setup;
        this.doc_type = doc_type;
        this.value = 0;
        this.tax_value = 0;
        this.tags = "";
        this.id_company = id_company;
        this.id_tag = id_tag;
        this.id_operator = id_operator;
        this.test_mode = test_mode;
        this.nofiscal_mode = nofiscal_mode;
        this.id_bill_ref = id_bill_ref;
        this.templates = "";
    }


    public long get_id() {
        return this._id;
    }
    public void set_id(long id) { this._id = id; }
    public long getId_firm() {
        return this.id_firm;
    }
    public void setId_firm(long id_firm) {
        this.id_firm = id_firm;
    }
    public long getDoc_num() {
        return doc_num;
    }
    public void setDoc_num(long doc_num) {this.doc_num = doc_num;}
    public String getDate_created() {return this.date_created;}
    public void setDate_created(String date_created) {this.date_created = date_created;}
    public long getId_setup() {
        return this.id_setup;
    }
    public void setId_setup(long id_setup) {this.id_setup = id_setup;}
    public long getDoc_type() {
        return this.doc_type;
    }
    public void setDoc_type(long doc_type) {this.doc_type = doc_type;}
    public double getValue() {
        return this.value;
    }
    public void setValue(double value) {this.value = value;}
    public double getTax_value() {
        return this.tax_value;
    }
    public void setTax_value(double tax_value) {this.tax_value = tax_value;}
    public String getTags() {
        return this.tags;
    }
    public void setTags(String tags) {this.tags = tags;}
    public long getId_company() {
        return this.id_company;
    }
    public void setId_company(long id_company) {this.id_company = id_company;}
    public long getId_tag() {
        return this.id_tag;
    }
    public void setId_tag(long id_tag) {this.id_tag = id_tag;}
    public long getId_location() {
        return this.id_location;
    }
    public void setId_location(long id_location) {this.id_location = id_location;}
    public long getId_register() {
        return this.id_register;
    }
    public void setId_register(long id_register) {this.id_register = id_register;}
    public long getId_operator() {
        return this.id_operator;
    }
    public void setId_operator(long id_operator) {this.id_operator = id_operator;}
    public boolean isFiscalized() {return this.fiscalized;}
    public void setFiscalized(boolean fiscalized) {this.fiscalized = fiscalized;}
    public int getTest_mode() {return this.test_mode;}
    public void setTest_mode(int test_mode) {this.test_mode = test_mode;}
    public void setTemplates(String templates) {this.templates = templates;}
    public String getTemplates() {return this.templates;}
    public int getNofiscal_mode() {return nofiscal_mode;}
    public void setNofiscal_mode(int nofiscal_mode) {this.nofiscal_mode = nofiscal_mode;}

    public long getId_bill_ref() {
        return id_bill_ref;
    }

    public void setId_bill_ref(long id_bill_ref) {
        this.id_bill_ref = id_bill_ref;
    }

    /**
     * Returns null, so callers of getName through the interface get no label for bills.
     */
    @Override
    public String getName() {
        return null;
    }
}
