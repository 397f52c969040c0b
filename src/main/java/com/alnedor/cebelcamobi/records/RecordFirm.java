/*
 * Carries the own firm's data as DataSourceFirm reads it. After construction only _id can change,
 * through set_id; every other field has a getter alone, so new data means a new record. The fields
 * are package-private, so classes in the records package can reach them directly.
 */
package com.alnedor.cebelcamobi.records;

/**
 * The own firm: name, tax data, address and bank account. Nothing is validated. tax_reg is kept as
 * a boolean and stored as 1 or 0.
 */
public class RecordFirm implements InterfaceRecordMy {

    /**
     * The arguments follow DataSourceFirm's column order, with hash second, ahead of name; most
     * arguments are strings, so a swap still compiles.
     */
    public RecordFirm(long _id, String hash, String name, String tax_id, boolean tax_reg, String street, String postal, String city, String country, String state, String bankacc) {
        this._id = _id;
        this.hash = hash;
        this.name = name;
        this.tax_id = tax_id;
        this.tax_reg = tax_reg;
        this.street = street;
        this.postal = postal;
        this.city = city;
        this.country = country;
        this.state = state;
        this.bankacc = bankacc;
    }

    @Override
    public long get_id() {
        return _id;
    }

    @Override
    public void set_id(long id) {
        this._id = id;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getTax_id() {
        return tax_id;
    }

    /**
     * A boolean getter, matching how DataSourceFirm turns any positive stored int into true.
     */
    public boolean isTax_reg() {
        return tax_reg;
    }

    public String getStreet() {
        return street;
    }

    public String getPostal() {
        return postal;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public String getBankacc() {
        return bankacc;
    }

    long _id;
    String hash;
    String name;
    String tax_id;
    boolean tax_reg;
    String street;
    String postal;
    String city;
    String country;
    String state;
    String bankacc;

}
