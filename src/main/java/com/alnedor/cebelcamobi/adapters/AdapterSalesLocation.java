/*
 * Cursor adapter for sales locations, built on the framework ResourceCursorAdapter rather than the
 * androidx one. Each row shows the location and register name and either a registered label or a
 * button that hands the row's cursor to FragmentFirmLocation.registerAtFURS; in non-fiscal mode
 * neither is shown.
 */
package com.alnedor.cebelcamobi.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.activities.FragmentFirmLocation;

public class AdapterSalesLocation extends ResourceCursorAdapter {
 
    private Context context;
    /**
     * Picks the registration column: registered_test when true, registered otherwise.
     */
    private boolean testMode;
    private boolean nofiscal_mode;
    private FragmentFirmLocation fragment;

    public AdapterSalesLocation(Context context, int layout, Cursor c, int flags, boolean testMode, boolean nofiscal_mode, FragmentFirmLocation fragment) {
        super(context, layout, c, flags);
        this.context = context;
        this.testMode = testMode;
        this.nofiscal_mode = nofiscal_mode;
        this.fragment = fragment;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        
        ((TextView)view.findViewById(R.id.ident)).setText(cursor.getString(cursor.getColumnIndex("name")) + "-" + cursor.getString(cursor.getColumnIndex("reg_name")));
        
        // For example, in test mode a row with registered_test 1 counts as registered even if
        // registered is 0.
        boolean registered = cursor.getInt(cursor.getColumnIndex("registered" + (testMode ? "_test" : ""))) > 0;
        Button b = (Button) view.findViewById(R.id.button);
        TextView tv = (TextView) view.findViewById(R.id.label);
        final int position = cursor.getPosition();

        if (nofiscal_mode) {
            // INVISIBLE rather than GONE keeps the space of the hidden views, so rows keep the
            // same layout in every mode.
            b.setVisibility(View.INVISIBLE);
            tv.setVisibility(View.INVISIBLE);
        } else {
            
            if (registered) {
                b.setVisibility(View.INVISIBLE);
                tv.setVisibility(View.VISIBLE);
            } else {
                b.setVisibility(View.VISIBLE);
                tv.setVisibility(View.INVISIBLE);
                if (b != null) {
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Relies on the button's parent's parent being the ListView, and
                            // re-reads the row by its captured position when clicked.
                            Cursor cursor = (Cursor) ((ListView)v.getParent().getParent()).getItemAtPosition(position);
                            fragment.registerAtFURS(cursor);
                        }
                    });
                }
            }
        }
    }
}
