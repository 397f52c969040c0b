/*
 * Holds one business premises of the firm: its name and FURS address fields, the firm it belongs
 * to through id_firm, and three status flags. Most text fields have both a getter and a setter.
 * registered and registered_test have getters only; the tests change them in the table through
 * DataSourceLocation.markRegistered rather than on the record. The fields are package-private.
 */
package com.alnedor.cebelcamobi.records;

/**
 * A business premises of the firm, with its address data for FURS. registered and
 * registered_test tell whether it was registered at FURS in real and in test mode; closed_on_furs
 * marks a premises reported as closed. Nothing is validated.
 */
public class RecordLocation implements InterfaceRecordMy {

    /**
     * Sixteen arguments: the strings from reg_name to postal share one type, and registered_test
     * and closed_on_furs sit as two adjacent booleans, so a swap compiles and goes unnoticed.
     */
    public RecordLocation(long _id, long id_firm, String name, String reg_name, String cadastral, String building, String building_section, String street, String house_num, String community, String city, String postal, boolean registered, String type, boolean registered_test, boolean closed_on_furs) {
        this._id = _id;
        this.id_firm = id_firm;
        this.name = name;
        this.reg_name = reg_name;
        this.cadastral = cadastral;
        this.building = building;
        this.building_section = building_section;
        this.street = street;
        this.house_num = house_num;
        this.community = community;
        this.city = city;
        this.postal = postal;
        this.registered = registered;
        this.type = type;
        this.registered_test = registered_test;
        this.closed_on_furs = closed_on_furs;
    }

    @Override
    public long get_id() {
        return _id;
    }

    @Override
    public void set_id(long id) {
        this._id = id;
    }

    /**
     * id_firm has no setter, so an existing record cannot be moved to another firm.
     */
    public long getId_firm() {
        return id_firm;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReg_name() {
        return reg_name;
    }

    public void setReg_name(String reg_name) {
        this.reg_name = reg_name;
    }

    public String getCadastral() {
        return cadastral;
    }

    public void setCadastral(String cadastral) {
        this.cadastral = cadastral;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getBuilding_section() {
        return building_section;
    }

    public void setBuilding_section(String building_section) {
        this.building_section = building_section;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse_num() {
        return house_num;
    }

    public void setHouse_num(String house_num) {
        this.house_num = house_num;
    }

    public String getCommunity() {
        return community;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostal() {
        return postal;
    }

    public void setPostal(String postal) {
        this.postal = postal;
    }

    public boolean isRegistered() {
        return registered;
    }

    /**
     * type is kept as free text, and nothing here limits its values.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isRegistered_test() {
        return registered_test;
    }

    public boolean isClosed_on_furs() {
        return closed_on_furs;
    }

    /**
     * closed_on_furs is the only flag with a setter, so it can be marked on a record that has
     * already been read.
     */
    public void setClosed_on_furs(boolean closed_on_furs) {
        this.closed_on_furs = closed_on_furs;
    }

    /**
     * The constructor sets all sixteen fields, so every field starts from its argument and none
     * relies on a default.
     */
    long _id;
    long id_firm;
    String name;
    String reg_name;
    String cadastral;
    String building;
    String building_section;
    String street;
    String house_num;
    String community;
    String city;
    String postal;
    boolean registered;
    String type;
    boolean registered_test;
    boolean closed_on_furs;

}
