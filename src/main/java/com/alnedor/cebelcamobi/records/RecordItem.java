/*
 * Mutable item record with a name, a tax percentage, a price, tag and barcode text and four flags.
 * It implements InterfaceRecordMy with getName returning the name. getBrutoPrice derives a
 * tax-inclusive price from price and tax on every call and stores nothing.
 */
package com.alnedor.cebelcamobi.records;

public class RecordItem implements InterfaceRecordMy {

    public RecordItem(long _id, String name, double tax, double price) {
        // Delegates with empty strings, not null, for tag and barcode, and false for all four
        // flags, so getTag and getBarcode return an empty string on items built this way.
        this(_id,name,tax,price,"","",false,false,false,false);
    }

    /**
     * Stores every value as given; a negative price or tax is not rejected.
     */
    public RecordItem(long _id, String name, double tax, double price, String tag, String barcode, boolean net_price_mode, boolean weighted, boolean hidden, boolean barcode_qty) {
        this._id = _id;
        this.name = name;
        this.tax = tax;
        this.price = price;
        this.tag = tag;
        this.barcode = barcode;
        this.net_price_mode = net_price_mode;
        this.weighted = weighted;
        this.hidden = hidden;
        this.barcode_qty = barcode_qty;
    }

    @Override
    public long get_id() {
        return _id;
    }

    @Override
    public void set_id(long id) {
        _id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public double getPrice() {
        return price;
    }
    
    public void setPrice(double price) {
        this.price = price;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /*
    Returns bruto price based on neto price
    */    
    public double getBrutoPrice() {
        // Treats tax as a percentage. For example, price 10.0 and tax 22.0 give 10.0 * 1.22, about
        // 12.2, with no rounding applied. It does not consult net_price_mode.
        return price * (1.0 + tax / 100.0);
    }
    
    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public boolean isNet_price_mode() {
        return net_price_mode;
    }

    public void setNet_price_mode(boolean net_price_mode) {
        this.net_price_mode = net_price_mode;
    }

    public boolean isWeighted() {
        return weighted;
    }

    public void setWeighted(boolean weighted) {
        this.weighted = weighted;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isBarcode_qty() {
        return barcode_qty;
    }

    public void setBarcode_qty(boolean barcode_qty) {
        this.barcode_qty = barcode_qty;
    }
    
    long _id;
    String name;
    /**
     * Percentage, as read by getBrutoPrice: 22.0 means 22%, not 0.22.
     */
    double tax;
    double price;
    String tag;
    String barcode;
    boolean net_price_mode;
    boolean weighted;
    boolean hidden;
    boolean barcode_qty;

}
