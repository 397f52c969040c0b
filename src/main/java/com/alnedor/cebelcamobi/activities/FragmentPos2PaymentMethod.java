/*
 * Supplies what AbstractFragmentFlat needs to manage payment methods: the data source, a factory
 * that builds a record from a name, the list of form fields and the layout. The form has one field
 * and needs no extra setup in either mode.
 */
package com.alnedor.cebelcamobi.activities;

import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.datasources.DataSourcePaymentMethod;
import com.alnedor.cebelcamobi.datasources.InterfaceDataSourceMy;
import com.alnedor.cebelcamobi.records.RecordPaymentMethod;
import com.alnedor.cebelcamobi.utils.FieldSpec;

import java.util.ArrayList;

/**
 * POS2 payment-method manager: a flat list of payment methods, each with a single name field.
 */
public class FragmentPos2PaymentMethod extends AbstractFragmentFlat<RecordPaymentMethod> {

    @Override
    protected InterfaceDataSourceMy<RecordPaymentMethod> provideDataSource() {
        return new DataSourcePaymentMethod(requireContext());
    }

    @Override
    protected RecordPaymentMethod provideRecord(String name) {
        // New records always get id 0 and only the entered name.
        return new RecordPaymentMethod(0, name);
    }

    @Override
    protected ArrayList<FieldSpec> getFieldSpecs() {
        ArrayList<FieldSpec> list = new ArrayList<>();
        // Binds the name EditText to the record property keyed "name".
        list.add(new FieldSpec(R.id.fieldName, FieldSpec.ViewType.EDITTEXT, "name"));
        return list;
    }

    /**
     * Does nothing in either add or edit mode.
     */
    @Override
    protected void onSetFormFields(boolean editMode, RecordPaymentMethod record) {
    }

    @Override
    protected int provideMainLayout() {
        return R.layout.activity_payment_method;
    }
}
