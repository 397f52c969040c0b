package com.alnedor.cebelcamobi.records;

/**
 * Plain holder for an id and a name. The no-argument form leaves id 0 and name null.
 */
public class RecordIdName {

    public RecordIdName() {
    }

    public RecordIdName(long id, String name) {
        this.id = id;
        this.name = name;
    }

    long id;
    String name;

}
