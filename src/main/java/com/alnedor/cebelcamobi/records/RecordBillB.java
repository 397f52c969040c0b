/*
 * Bill line record: the bill and item it belongs to, a name, quantity, net price, tax percent and
 * discount. Both convenience constructors copy the id, name, price and tax straight from a
 * RecordItem and delegate to the full constructor with _id 0.
 */
package com.alnedor.cebelcamobi.records;

public class RecordBillB implements InterfaceRecordMy {
    long _id;
    long id_bill;
    long id_item;
    String name;
    double qty;
    double price;
    double tax;
    double discount;
    String doc_num;

    /**
     * One unit with no discount; bill_price overrides the item's price only when non-null.
     */
    public RecordBillB(RecordItem ri_ri, long id_bill, Double bill_price) {
        this(0, id_bill, ri_ri._id, ri_ri.name, 1.0, bill_price == null ? ri_ri.price : bill_price, ri_ri.tax, 0.0);
    }


    /**
     * A non-empty name_bill is appended after a colon, e.g. item "Coffee" with "large" gives
     * "Coffee: large"; null or empty leaves the item name unchanged.
     */
    public RecordBillB(RecordItem ri_ri,long id_bill, double qty, double discount, Double bill_price, String name_bill) {
        this(0, id_bill, ri_ri._id, ri_ri.name + ((name_bill == null || name_bill.equals("")) ? "" : ": "+ name_bill), qty, bill_price == null ? ri_ri.price : bill_price, ri_ri.tax, discount);
    }

    public RecordBillB(long id, long id_bill, long id_item, String name, double qty, double price, double tax, double discount) {
        this._id = id;
        this.id_bill = id_bill;
        this.id_item = id_item;
        this.name = name;
        this.qty = qty;
        this.price = price;
        this.tax = tax;
        this.discount = discount;
        // doc_num starts empty on every constructor path and changes only through setDoc_num.
        this.doc_num = "";
    }

    /**
     * Unit price with tax added, e.g. price 10 and tax 22 gives 12.2; quantity and discount are
     * not applied.
     */
    public double getBrutoPrice(){
        return price * (1+(tax/100));
    }

    public long get_id() {
        return this._id;
    }
    public void set_id(long id) { this._id = id; }
    public long getId_bill() {
        return this.id_bill;
    }
    public void setId_bill(long id_bill) {
        this.id_bill = id_bill;
    }
    public long getId_item() {
        return this.id_item;
    }
    public void setId_item(long id_item) {
        this.id_item = id_item;
    }
    public String getName() {
        return this.name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public double getPrice() {
        return this.price;
    }
    public void setPrice(double price) {
        this.price = price;
    }
    public double getQty() {
        return this.qty;
    }
    public void setQty(double qty) {
        this.qty = qty;
    }
    public double getTax() {
        return tax;
    }
    public void setTax(double tax) {
        this.tax = tax;
    }
    public double getDiscount() {
        return discount;
    }
    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public String getDoc_num() {
        return doc_num;
    }

    public void setDoc_num(String doc_num) {
        this.doc_num = doc_num;
    }
}
