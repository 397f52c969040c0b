package com.alnedor.cebelcamobi.generators;

/**
 * One printable element of a receipt: a field, a centred line or a rule (see the inner classes of
 * FormatterPOSPrint). print() gives its text, laid out to the formatter's width.
 */
public interface FormatterMyPOS {
    String print();
}
