/*
 * Holds one payment response as a mutable value object: a row id, the bill id it belongs to, a
 * timestamp string, a provider, an amount, a call identifier, a status code and the full response
 * text. The constructor sets every field, and each one can later be replaced through its setter
 * with no validation.
 */
package com.alnedor.cebelcamobi.records;

public class RecordPaymentResponse implements InterfaceRecordMy {
	
	long _id;
	long id_bill;
	String date_time;
	String provider;
	/**
	 * The amount is stored and returned exactly as given; this class does no scaling or rounding.
	 */
	double amount10x;
	String call_ident;
	/**
	 * The status is kept as a raw int, and this class gives no meaning to its codes.
	 */
	int status;
	String full_response;
	
	public RecordPaymentResponse(long _id,long id_bill,String date_time,String provider,double amount10x,String call_ident,int status,String full_response) {
		super();
		this._id = _id;

		
		this.id_bill = id_bill;
		this.date_time = date_time;
		this.provider = provider;
		this.amount10x = amount10x;
		this.call_ident = call_ident;
		this.status = status;
		this.full_response = full_response;
		
	}
	
	public long get_id() {
		return _id;
	}
	
	public void set_id(long _id) {
		this._id = _id;
	}

	/**
	 * The name is the timestamp string, so anything listing these records by name shows date_time,
	 * and setDate_time changes that name too.
	 */
	@Override
	public String getName() {
		return date_time;
	}

	public long getId_bill() {
		return id_bill;
	}

	public void setId_bill(long id_bill) {
		this.id_bill = id_bill;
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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getFull_response() {
		return full_response;
	}

	public void setFull_response(String full_response) {
		this.full_response = full_response;
	}
}
