/*
 * Holds one taxi tariff: a row id, a tariff number and four prices for start, driving, waiting and
 * luggage. Each value is returned exactly as it was stored by the constructor or a setter.
 */
package com.alnedor.cebelcamobi.records;

public class RecordTaxiRate implements InterfaceRecordMy {
	
	long _id;
	int number;
	/**
	 * The prices are plain doubles with no units and no checks, and this class does no fare
	 * calculation with them.
	 */
	double price_start;
	double price_drive;
	double price_wait;
	double price_luggage;
	
	public RecordTaxiRate(long _id,int number,double price_start,double price_drive,double price_wait,double price_luggage) {
		super();
		this._id = _id;

		
		this.number = number;
		this.price_start = price_start;
		this.price_drive = price_drive;
		this.price_wait = price_wait;
		this.price_luggage = price_luggage;
		
	}

	public long get_id() {
		return _id;
	}
	
	public void set_id(long _id) {
		this._id = _id;
	}



	@Override
	public String getName() {
		// The name is rebuilt from the number on every call, so number 2 gives "Tarifa 2", and a
		// later setNumber changes the name with it.
		return "Tarifa " + getNumber();
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public double getPrice_start() {
		return price_start;
	}

	public void setPrice_start(double price_start) {
		this.price_start = price_start;
	}

	public double getPrice_drive() {
		return price_drive;
	}

	public void setPrice_drive(double price_drive) {
		this.price_drive = price_drive;
	}

	public double getPrice_wait() {
		return price_wait;
	}

	public void setPrice_wait(double price_wait) {
		this.price_wait = price_wait;
	}

	public double getPrice_luggage() {
		return price_luggage;
	}

	public void setPrice_luggage(double price_luggage) {
		this.price_luggage = price_luggage;
	}

}
