/*
 * Reuses the daily sales screen in month mode. The constructor sets monthMode to true before the
 * activity is created, so the title reads sales by months and the date-change button is hidden.
 */
package com.alnedor.cebelcamobi.activities;

import android.view.View;
import android.widget.Button;

import com.alnedor.cebelcamobi.R;

public class ActivityPOS2Months extends ActivityPOS2Days {

	public ActivityPOS2Months() {
		monthMode = true;
	}
	
	@Override
	protected void setRightTitle() {
		setTitle(monthMode ? getString(R.string.sales_by_months) : "Promet po dnevih");
	}
	
	@Override
	protected Button setRightButton() {
		Button btChangeDate = (Button)findViewById(R.id.btChangeDate);
		btChangeDate.setVisibility(monthMode ? View.GONE : View.VISIBLE);
		btChangeDate.setText(getString(R.string.sales_by_months));
		return btChangeDate;
	}
	
}
