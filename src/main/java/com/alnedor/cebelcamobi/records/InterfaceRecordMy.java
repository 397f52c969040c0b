/*
 * Common contract for record types: a display name and a numeric id.
 */
package com.alnedor.cebelcamobi.records;

public interface InterfaceRecordMy {
    String getName();
    long get_id();
    void set_id(long id);
}
