package com.alnedor.cebelcamobi.activities;

/**
 * Tagged interface with the purpose of collecting fragments where back press detection is needed.
 */
public interface FragmentWithBackPressDetection {
    /**
     * onBackPressed will return true if the event was handled by fragment, false otherwise.
     */
    public boolean onBackPressed();
}
