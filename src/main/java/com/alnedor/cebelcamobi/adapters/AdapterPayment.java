/*
 * Cursor adapter for payments whose bind step finds the two text views of the row layout and sets
 * nothing in them, so rows show the layout's own content.
 */
package com.alnedor.cebelcamobi.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.alnedor.cebelcamobi.R;

public class AdapterPayment extends ResourceCursorAdapter {
 
    private Context context;

    public AdapterPayment(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
        this.context = context;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {

        TextView project = (TextView) view.findViewById(R.id.project);
        TextView timet = (TextView) view.findViewById(R.id.timet);
    }
    
}
