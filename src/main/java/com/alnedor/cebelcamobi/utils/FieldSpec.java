/*
 * Pairs a view resource id with the kind of input view it is and the key under which its value is
 * stored.
 */
package com.alnedor.cebelcamobi.utils;

public class FieldSpec {

    public ViewType viewType;
    public int resourceId;
    public String key;

    public enum ViewType {
        EDITTEXT, CHECKBOX, SPINNER
    }

    public FieldSpec(int resourceId, ViewType viewType, String key) {
        this.resourceId = resourceId;
        this.viewType = viewType;
        this.key = key;
    }
}
