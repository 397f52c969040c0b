/*
 * Holds one tag with its type, status, pickup time and customer ident, plus two extra values
 * filled from joins. Only name, _id, checked and id_bill have setters; the rest are fixed at
 * construction.
 */
package com.alnedor.cebelcamobi.records;

/**
 * A label put on bills, such as a table. checked and id_bill are not columns: the data source sets
 * them from its joined queries.
 */
public class RecordTag implements InterfaceRecordMy {

	long _id;
	String name;
	int tag_type;
	int status;
	String pickup_at;
	String customer_ident;

	/**
	 * The constructor does not take these, so a tag built from a plain row keeps false and 0.
	 */
	boolean checked;
	long id_bill;

	public RecordTag(long _id, String name, int tag_type, int status, String pickup_at, String customer_ident) {
		super();
		this._id = _id;
		this.name = name;
		this.tag_type = tag_type;
		this.status = status;
		this.pickup_at = pickup_at;
		this.customer_ident = customer_ident;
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

	/**
	 * tag_type and status are raw ints, and nothing here gives their values a meaning.
	 */
	public int getTag_type() {
		return tag_type;
	}

	public int getStatus() {
		return status;
	}

	public String getPickup_at() {
		return pickup_at;
	}

	public String getCustomer_ident() {
		return customer_ident;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public long getId_bill() {
		return id_bill;
	}

	public void setId_bill(long id_bill) {
		this.id_bill = id_bill;
	}

}
