/*
 * Mutable record that pairs a row id with a location id and a display name, which getName returns
 * as set by the constructor or setName.
 */
package com.alnedor.cebelcamobi.records;

public class RecordRegister implements InterfaceRecordMy {
	
	long _id;
	long id_location;
	String name;
	
	public RecordRegister(long _id,long id_location,String name) {
		super();
		this._id = _id;
		
		this.id_location = id_location;
		this.name = name;
		
		
	}

	public long get_id() {

		return _id;
	}
	
	public void set_id(long _id) {
		this._id = _id;
	}
	

	public long getId_location() {
		return id_location;
	}

	public void setId_location(long id_location) {
		this.id_location = id_location;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
