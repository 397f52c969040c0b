/*
 * Sets up tag editing on top of AbstractActivityFlat by supplying a DataSourceTag, a layout and a
 * single edit field bound to the name column. New records carry the entered name, with zero for
 * both numeric fields and empty strings for both text fields.
 */
package com.alnedor.cebelcamobi.activities;

import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.datasources.DataSourceTag;
import com.alnedor.cebelcamobi.datasources.InterfaceDataSourceMy;
import com.alnedor.cebelcamobi.records.RecordTag;
import com.alnedor.cebelcamobi.utils.FieldSpec;

import java.util.ArrayList;

public class ActivityPOS2Tag extends AbstractActivityFlat<RecordTag> {

    @Override
    protected InterfaceDataSourceMy<RecordTag> provideDataSource() {
        return new DataSourceTag(this);
    }

    @Override
    protected RecordTag provideRecord(String name) {
        return new RecordTag(0, name, 0, 0, "", "");
    }

    @Override
    protected ArrayList<FieldSpec> getFieldSpecs() {
        ArrayList<FieldSpec> fields = new ArrayList<FieldSpec>();
        fields.add(new FieldSpec(R.id.fieldName, FieldSpec.ViewType.EDITTEXT, "name"));
        return fields;
    }

    @Override
    protected int provideMainLayout() {
        return R.layout.activity_tag;
    }
}
