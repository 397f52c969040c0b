package com.alnedor.cebelcamobi.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.alnedor.cebelcamobi.R;

/**
 * Uses the framework ResourceCursorAdapter. Rows show the cursor's "name" column, so it serves
 * every list whose table has one (tags, payment methods, companies, texts, salespeople). timet is
 * left as the layout has it.
 */
public class AdapterTag extends ResourceCursorAdapter {

    public AdapterTag(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {

        TextView project = (TextView) view.findViewById(R.id.project);

        project.setText(cursor.getString(cursor.getColumnIndex("name")));
    }

}
