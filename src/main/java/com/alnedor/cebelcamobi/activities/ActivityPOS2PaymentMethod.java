/*
 * Edits payment methods through AbstractActivityFlat, which drives the screen. This class supplies
 * the payment-method data source, a factory for new records, a single field spec binding the name
 * edit text to the name column, and the screen layout.
 */
package com.alnedor.cebelcamobi.activities;

import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.datasources.DataSourcePaymentMethod;
import com.alnedor.cebelcamobi.datasources.InterfaceDataSourceMy;
import com.alnedor.cebelcamobi.records.RecordPaymentMethod;
import com.alnedor.cebelcamobi.utils.FieldSpec;

import java.util.ArrayList;

public class ActivityPOS2PaymentMethod extends AbstractActivityFlat<RecordPaymentMethod> {

	@Override
	protected InterfaceDataSourceMy<RecordPaymentMethod> provideDataSource() {
		return new DataSourcePaymentMethod(this);
	}

	@Override
	protected RecordPaymentMethod provideRecord(String name) {
		return new RecordPaymentMethod(0, name);
	}

	@Override
	protected ArrayList<FieldSpec> getFieldSpecs() {
		ArrayList<FieldSpec> fieldSpecs = new ArrayList<FieldSpec>();
		// new values (view id, view type, dbField)
		fieldSpecs.add(new FieldSpec(R.id.fieldName, FieldSpec.ViewType.EDITTEXT, "name"));
		return fieldSpecs;		
	}

	@Override
	protected int provideMainLayout() {
		return R.layout.activity_payment_method;
	}

      
}
