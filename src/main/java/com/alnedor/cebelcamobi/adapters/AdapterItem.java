/*
 * Cursor adapter for catalogue items, showing name, tax rate and gross price, and graying out
 * hidden items. Rows need name, hidden, tax, weighted and price columns.
 */
package com.alnedor.cebelcamobi.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.utils.MyUtils;

public class AdapterItem extends ResourceCursorAdapter {
 
    private Context context;

    public AdapterItem(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
        this.context = context;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {

        TextView tv_name = view.findViewById(R.id.name);
        TextView tv_tax = view.findViewById(R.id.tax);
        TextView tv_price = view.findViewById(R.id.price);

        tv_name.setText(cursor.getString(cursor.getColumnIndex("name")));
        // Both branches set a colour, so a recycled view never keeps the disabled colour from a
        // hidden item.
        if (cursor.getInt(cursor.getColumnIndex("hidden")) > 0) {
            tv_name.setTextColor(MyUtils.getColorFromAttribute(context, R.attr.fontColorDisabled));
        } else {
            tv_name.setTextColor(MyUtils.getColorFromAttribute(context, R.attr.fontColorStandard));
        }
        tv_tax.setText(cursor.getString(cursor.getColumnIndex("tax")));

        // The stored price is net and tax is a percentage, so the gross price is price times (1 +
        // tax/100); for example 10.00 at tax 22 shows 12.20, with "[T]   " in front when weighted
        // is positive.
        tv_price.setText((cursor.getInt(cursor.getColumnIndex("weighted")) > 0 ? "[T]   " : "") + ApplicationMy.numberFormat.format(cursor.getDouble(cursor.getColumnIndex("price")) * (1 + cursor.getDouble(cursor.getColumnIndex("tax"))/100.0)));
    }
}
