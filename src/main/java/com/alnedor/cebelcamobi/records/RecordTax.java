/*
 * Holds a tax rate with its name, its level and the net base it applies to, and derives the tax
 * amount from them.
 */
package com.alnedor.cebelcamobi.records;

public class RecordTax implements InterfaceRecordMy {

	String name;
	double level;
	
	double neto;
	
	public RecordTax(String name,double level,double neto) {
		super();
		this.name = name;
		this.level = level;
		this.neto = neto;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public double getLevel() {
		return level;
	}

	public void setLevel(double level) {
		this.level = level;
	}

	public double getNeto() {
		return neto;
	}
	
	public void setNeto(double neto) {
		this.neto = neto;
	}
	
	// level is a percentage
	public double calcTaxAmount() {
		// Example: neto 200 and level 22 give 200 * (22 / 100) = 44.
		return this.getNeto() * (this.getLevel() / 100);
	}

	/**
	 * There is no id field, so get_id always returns 0 and set_id ignores its argument.
	 */
	@Override
	public long get_id() {
		return 0;
	}

	@Override
	public void set_id(long id) {
		
	}
	
}
