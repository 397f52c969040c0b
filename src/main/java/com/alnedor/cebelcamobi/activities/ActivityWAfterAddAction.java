/*
 * Callback pair that an activity implements to react after a bill or an item has been added.
 */
package com.alnedor.cebelcamobi.activities;

public interface ActivityWAfterAddAction {

	public void afterAddBillAction();
	public void afterAddItemAction();
	
}
