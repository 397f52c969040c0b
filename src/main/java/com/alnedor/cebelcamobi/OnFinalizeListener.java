/*
 * Single callback hook; ManagerPOS1Taxi implements it to fill and pay the bill.
 */
package com.alnedor.cebelcamobi;

public interface OnFinalizeListener {
    public void onBeforeFinalize();
}
