/*
 * Holds one settings row for a location: a row id, a hash string, the location id, a footer text
 * and a set of integer mode settings. The constructor sets every field from its arguments except
 * print_delivery_receipts_by_groups and enter_tags_directly, which it fixes at 0. Those two can
 * take other values only through their setters after construction. Every field has a plain getter
 * and setter with no range checks, so any int is accepted as a mode.
 */
package com.alnedor.cebelcamobi.records;

public class RecordSetup implements InterfaceRecordMy {
	
	long _id;
	String hash;
	long id_location;
	String footer;
	/**
	 * The int settings are stored as given; this class gives no meaning to their values and never
	 * compares them.
	 */
	int item_display_mode;
	int ltag_mode;
	int printer_mode;
	int barcode_mode;
	int templates_mode;
	int scale_mode;
	int change_price;
	int neto_bruto_price;
	int yearly_docnum_reset;
	int barcode_qty_entry_mode;
	/**
	 * Neither this field nor the next is a constructor parameter, so code that builds a
	 * RecordSetup from stored values must call the two setters afterwards, or both stay 0.
	 */
	int print_delivery_receipts_by_groups;
	int enter_tags_directly;

	/**
	 * The arguments are positional, and most are ints of the same type, so swapping two of them
	 * still compiles but silently stores the wrong setting in each field.
	 */
	public RecordSetup(long _id,String hash,long id_location,String footer,int item_display_mode,int ltag_mode,int printer_mode,int barcode_mode,int templates_mode,int scale_mode,int change_price,int neto_bruto_price,int yearly_docnum_reset,int barcode_qty_entry_mode) {
		super();
		this._id = _id;
		this.hash = hash;
		this.id_location = id_location;
		this.footer = footer;
		this.item_display_mode = item_display_mode;
		this.ltag_mode = ltag_mode;
		this.printer_mode = printer_mode;
		this.barcode_mode = barcode_mode;
		this.templates_mode = templates_mode;
		this.scale_mode = scale_mode;
		this.change_price = change_price;
		this.neto_bruto_price = neto_bruto_price;
		this.yearly_docnum_reset = yearly_docnum_reset;		
		this.barcode_qty_entry_mode = barcode_qty_entry_mode;
		// Fixed defaults; they are not taken from any argument.
		this.print_delivery_receipts_by_groups = 0;
		this.enter_tags_directly = 0;
		
	}
	
	public long get_id() {
		return _id;
	}
	
	public void set_id(long _id) {
		this._id = _id;
	}

	public String getHash() {
		return hash;
	}

	/**
	 * Returns an empty string, not null, so name-based display shows a blank label for a settings
	 * row.
	 */
	@Override
	public String getName() {
		return "";
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public long getId_location() {
		return id_location;
	}

	public void setId_location(long id_location) {
		this.id_location = id_location;
	}

	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public int getItem_display_mode() {
		return item_display_mode;
	}

	public void setItem_display_mode(int item_display_mode) {
		this.item_display_mode = item_display_mode;
	}

	public int getLtag_mode() {
		return ltag_mode;
	}

	public void setLtag_mode(int ltag_mode) {
		this.ltag_mode = ltag_mode;
	}

	public int getPrinter_mode() {
		return printer_mode;
	}

	public void setPrinter_mode(int printer_mode) {
		this.printer_mode = printer_mode;
	}

	public int getBarcode_mode() {
		return barcode_mode;
	}

	public void setBarcode_mode(int barcode_mode) {
		this.barcode_mode = barcode_mode;
	}

	public int getTemplates_mode() {
		return templates_mode;
	}

	public void setTemplates_mode(int templates_mode) {
		this.templates_mode = templates_mode;
	}

	public int getScale_mode() {
		return scale_mode;
	}

	public void setScale_mode(int scale_mode) {
		this.scale_mode = scale_mode;
	}

	public int getChange_price() {
		return change_price;
	}

	public void setChange_price(int change_price) {
		this.change_price = change_price;
	}

	public int getNeto_bruto_price() {
		return neto_bruto_price;
	}

	public void setNeto_bruto_price(int neto_bruto_price) {
		this.neto_bruto_price = neto_bruto_price;
	}

	public int getYearly_docnum_reset() {
		return yearly_docnum_reset;
	}
		
	public void setYearly_docnum_reset(int yearly_docnum_reset) {
		this.yearly_docnum_reset = yearly_docnum_reset;
	}
	
	public int getBarcode_qty_entry_mode() {
		return barcode_qty_entry_mode;
	}
	
	public void setBarcode_qty_entry_mode(int barcode_qty_entry_mode) {
		this.barcode_qty_entry_mode = barcode_qty_entry_mode;
	}

	public int getPrint_delivery_receipts_by_groups() {
		return print_delivery_receipts_by_groups;
	}

	public void setPrint_delivery_receipts_by_groups(int print_delivery_receipts_by_groups) {
		this.print_delivery_receipts_by_groups = print_delivery_receipts_by_groups;
	}

	public int getEnter_tags_directly() {
		return enter_tags_directly;
	}

	public void setEnter_tags_directly(int enter_tags_directly) {
		this.enter_tags_directly = enter_tags_directly;
	}
	
}
