/*
 * Cursor adapter for per-day bill totals, showing each day's date, gross and net totals and two
 * count markers. Rows need day, value, tax_value, df_count and invtd_count columns.
 */
package com.alnedor.cebelcamobi.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.records.RecordBillDay;

import java.util.ArrayList;

public class AdapterBillDays extends ResourceCursorAdapter {
 
    /**
     * Not read anywhere in this adapter; rows come straight from the cursor.
     */
    private ArrayList<RecordBillDay> work;
    private Context context;

    public AdapterBillDays(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
        this.context = context;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        

        TextView tv_name = view.findViewById(R.id.name);
        TextView tv_price = view.findViewById(R.id.price);
        TextView tv_day_final = view.findViewById(R.id.dayfinal);
        TextView tv_invtdoc = view.findViewById(R.id.invtdoc);
        TextView tv_tax = view.findViewById(R.id.tax);
        
        String day = cursor.getString(cursor.getColumnIndex("day"));

        // The length of the day string picks the format mode: a string longer than eight
        // characters is formatted with mode 2, a shorter one with mode 4. A null day would throw
        // here.
        tv_name.setText(ApplicationMy.formatSQLiteDateToLocal(day, day.length() > 8 ? 2 : 4));
        
        double total = cursor.getDouble(cursor.getColumnIndex("value"));
        tv_price.setText(ApplicationMy.numberFormat.format(total));

        // Shows the total minus its tax, for example value 12.20 with tax_value 2.20 shows 10.00.
        tv_tax.setText(ApplicationMy.numberFormat.format(total - cursor.getDouble(cursor.getColumnIndex("tax_value"))));
        
        int df_count = cursor.getInt(cursor.getColumnIndex("df_count"));
        // The count badge is shown only when the count is positive and is set to GONE otherwise,
        // so recycled rows do not keep an earlier row's badge.
        if (df_count > 0) {
            tv_day_final.setText("" + df_count);
            tv_day_final.setVisibility(View.VISIBLE);
        } else {
            tv_day_final.setVisibility(View.GONE);
        }

        int invtd_count = cursor.getInt(cursor.getColumnIndex("invtd_count"));
        // Any positive count shows the same "Z" marker rather than the number itself.
        if (invtd_count > 0) {
            tv_invtdoc.setText("Z");
            tv_invtdoc.setVisibility(View.VISIBLE);
        } else {
            tv_invtdoc.setVisibility(View.GONE);
        }
    }
    
}
