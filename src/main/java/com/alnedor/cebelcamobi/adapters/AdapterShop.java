/*
 * Cursor adapter for a shop item list that mixes header rows with item rows and tints rows by tag
 * colour. A row whose _id is 0 is a header: its name is shown uppercased, with no price, and its
 * colour key is taken from inside the name. Other rows show the gross price and use their tag
 * column.
 */
package com.alnedor.cebelcamobi.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.records.RecordItem;

import java.util.ArrayList;

public class AdapterShop extends ResourceCursorAdapter {
 
    /**
     * Not read anywhere in this adapter; rows come straight from the cursor.
     */
    private ArrayList<RecordItem> work;
    private Context context;
    /**
     * Source of tag colours; when null, row backgrounds are left as they are.
     */
    private ApplicationMy myApp;

    public AdapterShop(Context context, int layout, Cursor c, int flags, ApplicationMy myApp) {
        super(context, layout, c, flags);
        this.context = context;
        this.myApp = myApp;
    }

    @Override
    public void bindView(View vi, final Context context, Cursor cursor) {

        if (vi == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.view_projects, null);
        }

        TextView project = (TextView) vi.findViewById(R.id.project);
        TextView timet = (TextView) vi.findViewById(R.id.timet);

        String name = cursor.getString(cursor.getColumnIndex("name"));
        boolean headerRow = cursor.getInt(cursor.getColumnIndex("_id")) == 0;

        // For a header row named "==Pijace==" the label shows "==PIJACE==" and the price field is
        // blank.
        project.setText(headerRow ? name.toUpperCase() : name);
        timet.setText(headerRow ? "" : ((cursor.getInt(cursor.getColumnIndex("weighted")) > 0 ? "[T]   " : "") + ApplicationMy.numberFormat.format(cursor.getDouble(cursor.getColumnIndex("bruto_price")))));
        
        if (myApp != null) {
            // Header names lose two characters at each end to give the tag key, for example
            // "==Pijace==" gives "Pijace"; a header name must therefore have at least four
            // characters.
            String tag = myApp.getTagColor(headerRow ? name.substring(2, name.length()-2) : cursor.getString(cursor.getColumnIndex("tag")));
            if (tag != null) {
                // The colour string must be in a form Color.parseColor accepts, and rows without a
                // colour are reset to transparent so recycled views lose an earlier tint.
                vi.setBackgroundColor(Color.parseColor(tag));
            } else {
                vi.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
