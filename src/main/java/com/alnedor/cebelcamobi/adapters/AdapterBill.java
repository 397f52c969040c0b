/*
 * Cursor adapter for a list of bills, showing each bill's label and its tags with its value.
 * bindView reads doc_num_, locreg, nofiscal_mode, fiscalized, tags and value from the cursor row,
 * so any query that feeds it must return those columns.
 */
package com.alnedor.cebelcamobi.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.records.RecordBill;
import com.alnedor.cebelcamobi.utils.MyUtils;

import java.util.ArrayList;

public class AdapterBill extends ResourceCursorAdapter {
 
    /**
     * Not read anywhere in this adapter; rows come straight from the cursor.
     */
    private ArrayList<RecordBill> work;
    private Context context;

    public AdapterBill(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
        this.context = context;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {

        TextView project = (TextView) view.findViewById(R.id.project);
        TextView timet = (TextView) view.findViewById(R.id.timet);
        
        String doc_stn = Integer.toString(cursor.getInt(cursor.getColumnIndex("doc_num_")));
        String locreg = cursor.getString(cursor.getColumnIndex("locreg"));
        String displayName ="";
        // A number of 0 means the bill is not yet issued: it shows "NEIZDANO" in the standard
        // colour. Otherwise, e.g., locreg "P1" and number 42 give "P1-42".
        if (doc_stn.isEmpty() || doc_stn.equals("0")) {displayName = "NEIZDANO";
            // Text colours come from theme attributes, so the same code follows whatever theme the
            // activity has set.
            project.setTextColor(MyUtils.getColorFromAttribute(context, R.attr.fontColorStandard));
        } else {displayName = locreg + "-" + doc_stn;
            // Issued bills take one of three colours: non-fiscal bills (nofiscal_mode 1) use the
            // non-standard colour, fiscal bills with fiscalized 0 use the exclamation colour, and
            // fiscalized bills use the standard colour.
            int nofiscal_mode = cursor.getInt(cursor.getColumnIndex("nofiscal_mode"));
            if (nofiscal_mode == 1) {
                project.setTextColor(MyUtils.getColorFromAttribute(context, R.attr.fontColorNonstandard));
            } else {
                int fiscalized = cursor.getInt(cursor.getColumnIndex("fiscalized"));
                if (fiscalized == 0) {
                    project.setTextColor(MyUtils.getColorFromAttribute(context, R.attr.fontColorExclamation));
                } else {
                    project.setTextColor(MyUtils.getColorFromAttribute(context, R.attr.fontColorStandard));
                }
            }
        }
        project.setText(displayName);

        // A null or empty tags value adds no prefix; for example tags "bar" and value 12.5 show
        // "#bar " followed by 12.5 in the app number format.
        String tags = cursor.getString(cursor.getColumnIndex("tags"));
        
        timet.setText((tags == null || tags.isEmpty() ? "" : "#" + tags + " ") + ApplicationMy.numberFormat.format(cursor.getDouble(cursor.getColumnIndex("value"))));
    }
    
}
