package com.alnedor.cebelcamobi.records;

/**
 * A named text that can be attached to bills. checked is not a column: the data source sets it
 * from its joined query.
 */
public class RecordTemplate implements InterfaceRecordMy {

	long _id;
	String name;
	String content;

	boolean checked;

	public RecordTemplate(long _id, String name, String content) {
		super();
		this._id = _id;
		this.name = name;
		this.content = content;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
