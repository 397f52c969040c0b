/*
 * Configures the shared flat list-and-form fragment for taxi rate records by supplying the screen
 * layout, a cursor adapter for the list, the data source, a blank record and four edit fields that
 * the base class binds by view id and string key.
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

public class FragmentPos2TaxiRate extends AbstractFragmentFlat<RecordTaxiRate> {
    @Override
    protected int provideMainLayout() {
        return R.layout.activity_pos2_taxi_rates;
    }

    /**
     * Wraps the cursor passed in by the base class, reusing its list row layout; flags of 0 leave
     * ResourceCursorAdapter's auto-requery and content observer registration off.
     */
    @Override
    protected ResourceCursorAdapter provideMainListAdapter(Cursor cursor) {
        return new AdapterTaxiRate(requireContext(), provideListLayout(), cursor, 0);
    }

    @Override
    protected InterfaceDataSourceMy<RecordTaxiRate> provideDataSource() {
        return new DataSourceTaxiRate(requireContext());
    }

    @Override
    protected RecordTaxiRate provideRecord(String id) {
        return new RecordTaxiRate(0L, 0, 0.0, 0.0, 0.0, 0.0);
    }

    @Override
    protected void onSetFormFields(boolean isNewRecordMode, RecordTaxiRate selectedRecord) {
    }

    /**
     * Each spec pairs an edit text view id with a string key, so etNumber goes with number and the
     * three price fields with their price keys.
     */
    @Override
    protected ArrayList<FieldSpec> getFieldSpecs() {
        ArrayList<FieldSpec> f = new ArrayList<>();
        f.add(new FieldSpec(R.id.etNumber, FieldSpec.ViewType.EDITTEXT, "number"));
        f.add(new FieldSpec(R.id.etPriceStart, FieldSpec.ViewType.EDITTEXT, "price_start"));
        f.add(new FieldSpec(R.id.etPriceDrive, FieldSpec.ViewType.EDITTEXT, "price_drive"));
        f.add(new FieldSpec(R.id.etPriceWait, FieldSpec.ViewType.EDITTEXT, "price_wait"));
        return f;
    }
}
