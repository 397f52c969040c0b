/*
 * Cursor adapter listing bill templates, each as an issue-bill label built from its creation date
 * and test mode value. Rows need date_created and test_mode columns.
 */
package com.alnedor.cebelcamobi.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.alnedor.cebelcamobi.R;

public class AdapterDoBillTemplate extends ResourceCursorAdapter {
    private Context context;
    public AdapterDoBillTemplate(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
        this.context = context;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        
        TextView tv_name = view.findViewById(R.id.name);
        TextView tv_tax = view.findViewById(R.id.tax);
        TextView tv_price = view.findViewById(R.id.price);
        
        String test_mode = cursor.getString(cursor.getColumnIndex("test_mode"));
        String date = cursor.getString(cursor.getColumnIndex("date_created"));
        // For example date_created "x" and test_mode "1" show "Izdaj račun: x (1)".
        tv_name.setText("Izdaj račun: " + date + " (" + test_mode + ")");
        
        // Tax and price fields are blanked so a recycled row view shows nothing left over from
        // another use of the layout.
        tv_tax.setText("");
        tv_price.setText("");
    }
}
