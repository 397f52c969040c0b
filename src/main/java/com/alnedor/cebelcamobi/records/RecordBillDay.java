/*
 * Holds a day label with its value and tax value totals. getName returns the day, and the id
 * methods do nothing because the class has no id field.
 */
package com.alnedor.cebelcamobi.records;

public class RecordBillDay implements InterfaceRecordMy {
    String day;
    double value;
    double tax_value;

    public String getDay() {
            return this.day;
        }
        public void setDay(String day) {
            this.day = day;
        }

        public double getValue() {
            return this.value;
        }
        public void setValue(double value) {
            this.value = value;
        }

        public double getTax_value() {
            return this.tax_value;
        }
        public void setTax_value(double tax_value) {
            this.tax_value = tax_value;
        }

        public RecordBillDay(String day, double value, double tax_value) {
            this.day = day;
            this.value = value;
            this.tax_value = tax_value;
        }

    @Override
    public String getName() {
        return day;
    }

    /**
     * Always 0, and set_id below discards its argument.
     */
    @Override
    public long get_id() {
        return 0;
    }

    @Override
    public void set_id(long id) {

    }
}
