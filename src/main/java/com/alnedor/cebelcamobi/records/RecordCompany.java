/*
 * Holds one customer company's name, tax data and address, with getters and setters for most
 * fields. The constructor covers the shared columns, so id_company and hash stay 0 and null until
 * their setters run.
 */
package com.alnedor.cebelcamobi.records;

/**
 * A customer company. tax_reg is an int, read as registered for tax when it is above 0. id_company
 * and hash are only set on rows read from company_variant.
 */
public class RecordCompany implements InterfaceRecordMy {

	long _id;
	String name;
	String tax_id;
	/**
	 * Unlike RecordFirm's boolean tax_reg, this stays an int, so callers compare it with 0
	 * themselves.
	 */
	int tax_reg;
	String street;
	String postal;
	String city;
	String country;
	String state;
	long id_company;
	String hash;

	/**
	 * The parameter order is _id, name, tax_id, tax_reg and then the address; because most
	 * arguments are strings, a swapped pair still compiles.
	 */
	public RecordCompany(long _id, String name, String tax_id, int tax_reg, String street, String postal, String city, String country, String state) {
		super();
		this._id = _id;
		this.name = name;
		this.tax_id = tax_id;
		this.tax_reg = tax_reg;
		this.street = street;
		this.postal = postal;
		this.city = city;
		this.country = country;
		this.state = state;
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTax_id() {
		return tax_id;
	}

	public void setTax_id(String tax_id) {
		this.tax_id = tax_id;
	}

	public int getTax_reg() {
		return tax_reg;
	}

	public void setTax_reg(int tax_reg) {
		this.tax_reg = tax_reg;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getPostal() {
		return postal;
	}

	public void setPostal(String postal) {
		this.postal = postal;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * country and state have getters only, so once built they change only by making a new record.
	 */
	public String getCountry() {
		return country;
	}

	public String getState() {
		return state;
	}

	public long getId_company() {
		return id_company;
	}

	public void setId_company(long id_company) {
		this.id_company = id_company;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

}
