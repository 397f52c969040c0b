/*
 * One line of a sales report: a row id, a date string, a payment method given both as an id and as
 * a label, and the line's value and tax value.
 */
package com.alnedor.cebelcamobi.records;

public class RecordSalesReportLine implements InterfaceRecordMy {
	
	long _id;
	String date;
	long id_payment_method;
	String payment_method;
	/**
	 * These two fields are boxed Double and can hold null; unboxing a null into a double throws
	 * NullPointerException.
	 */
	Double value;
	Double tax_value;
		
	public RecordSalesReportLine(long id,String date,long id_payment_method,String payment_method,Double value,Double tax_value) {
		super();
		 
		this._id = id;
		this.date = date;
		this.id_payment_method = id_payment_method;
		this.payment_method = payment_method;
		this.value = value;
		this.tax_value= tax_value;
		
	}

	public long get_id() {
		return _id;
	}
	
	public void set_id(long _id) {
		this._id = _id;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public long getId_payment_method() {
		return id_payment_method;
	}

	public void setId_payment_method(long id_payment_method) {
		this.id_payment_method = id_payment_method;
	}

	public String getPayment_method() {
		return payment_method;
	}

	public void setPayment_method(String payment_method) {
		this.payment_method = payment_method;
	}

	public Double getValue() {
		return value;
	}

	public void setValue(Double value) {
		this.value = value;
	}

	public Double getTax_value() {
		return tax_value;
	}

	public void setTax_value(Double tax_value) {
		this.tax_value = tax_value;
	}

	/**
	 * Returns null rather than a label, so code that shows names through the shared interface gets
	 * null for these lines.
	 */
	@Override
	public String getName() {
		return null;
	}

}
