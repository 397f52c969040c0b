/*
 * Cursor adapter for taxi rates, showing each rate's number and drive price. The price is the raw
 * double turned into text, for example 1.5 shows as "1.5", and not through the app number format
 * the other adapters use.
 */
package com.alnedor.cebelcamobi.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.alnedor.cebelcamobi.R;

public class AdapterTaxiRate extends ResourceCursorAdapter {
 
    private Context context;

    public AdapterTaxiRate(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
        this.context = context;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {

        TextView project = (TextView) view.findViewById(R.id.project);
        TextView timet = (TextView) view.findViewById(R.id.timet);
        
        project.setText("" + cursor.getInt(cursor.getColumnIndex("number")));
        
        timet.setText("" + cursor.getDouble(cursor.getColumnIndex("price_drive")));
    }
    
}
