/*
 * Supplies the tag-specific parts to AbstractFragmentFlat: the tag data source, a blank RecordTag
 * built from a search term, a single editable name field and the layout.
 */
package com.alnedor.cebelcamobi.activities;

import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.datasources.DataSourceTag;
import com.alnedor.cebelcamobi.datasources.InterfaceDataSourceMy;
import com.alnedor.cebelcamobi.records.RecordTag;
import com.alnedor.cebelcamobi.utils.FieldSpec;

import java.util.ArrayList;

/**
 * Fragment of the POS main screen - tags management.
 */
public class FragmentPos2Tag extends AbstractFragmentFlat<RecordTag> {

    @Override
    protected InterfaceDataSourceMy<RecordTag> provideDataSource() {
        return new DataSourceTag(requireContext());
    }

    @Override
    protected RecordTag provideRecord(String searchBy) {
        // The search term becomes the new record's second constructor argument; the other
        // arguments are zeros and empty strings.
        return new RecordTag(0, searchBy, 0, 0, "", "");
    }

    @Override
    protected ArrayList<FieldSpec> getFieldSpecs() {
        ArrayList<FieldSpec> specs = new ArrayList<>();
        // Binds the fieldName EditText to the record property name, the only edited field.
        specs.add(new FieldSpec(R.id.fieldName, FieldSpec.ViewType.EDITTEXT, "name"));
        return specs;
    }

    @Override
    protected void onSetFormFields(boolean isEditMode, RecordTag record) {
        // nothing extra
    }

    @Override
    protected int provideMainLayout() {
        return R.layout.activity_tag;
    }
}
