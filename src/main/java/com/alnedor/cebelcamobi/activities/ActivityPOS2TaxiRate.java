/*
 * Sets up taxi rate editing on top of AbstractActivityFlat. It supplies a DataSourceTaxiRate, its
 * own list adapter and four edit fields for the number and the start, drive and wait prices. The
 * base class drives the form and the list through these hooks.
 */
package com.alnedor.cebelcamobi.activities;

import android.database.Cursor;
import android.widget.ResourceCursorAdapter;

import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.adapters.AdapterTaxiRate;
import com.alnedor.cebelcamobi.datasources.DataSourceTaxiRate;
import com.alnedor.cebelcamobi.datasources.InterfaceDataSourceMy;
import com.alnedor.cebelcamobi.records.RecordTaxiRate;
import com.alnedor.cebelcamobi.utils.FieldSpec;

import java.util.ArrayList;

public class ActivityPOS2TaxiRate extends AbstractActivityFlat<RecordTaxiRate> {

    @Override
    protected ResourceCursorAdapter provideMainListAdapter(Cursor allRadioButtons) {
        // The main list uses AdapterTaxiRate, built on the base class's list layout and the given
        // cursor, instead of a default adapter.
        return new AdapterTaxiRate(this, provideListLayout(), allRadioButtons, 0);
    }


    @Override
    protected InterfaceDataSourceMy<RecordTaxiRate> provideDataSource() {
        return new DataSourceTaxiRate(this);
    }

    @Override
    protected RecordTaxiRate provideRecord(String name) {
        // The name argument is ignored. Every new rate starts with all six fields at zero, and the
        // form fields supply the values.
        return new RecordTaxiRate(0, 0, 0, 0, 0, 0);
    }

    @Override
    protected ArrayList<FieldSpec> getFieldSpecs() {
        ArrayList<FieldSpec> fields = new ArrayList<FieldSpec>();
        fields.add(new FieldSpec(R.id.etNumber, FieldSpec.ViewType.EDITTEXT, "number"));
        fields.add(new FieldSpec(R.id.etPriceStart, FieldSpec.ViewType.EDITTEXT, "price_start"));
        fields.add(new FieldSpec(R.id.etPriceDrive, FieldSpec.ViewType.EDITTEXT, "price_drive"));
        fields.add(new FieldSpec(R.id.etPriceWait, FieldSpec.ViewType.EDITTEXT, "price_wait"));
        return fields;
    }

    @Override
    protected int provideMainLayout() {
        return R.layout.activity_pos2_taxi_rates;
    }
}
