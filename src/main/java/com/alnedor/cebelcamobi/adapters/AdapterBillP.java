/*
 * Cursor adapter for payment methods on the payment screen, showing each row's name and amount. A
 * row's button sends the row's cursor back to the hosting ActivityPOS1Payment through
 * enterPayment.
 */
package com.alnedor.cebelcamobi.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.activities.ActivityPOS1Payment;

public class AdapterBillP extends ResourceCursorAdapter {
 
    private Context context;

    public AdapterBillP(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
        this.context = context;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {

        TextView project = (TextView) view.findViewById(R.id.project);
        TextView timet = (TextView) view.findViewById(R.id.timet);
        
        project.setText(cursor.getString(cursor.getColumnIndex("name")));
        
        timet.setText(ApplicationMy.numberFormat.format(cursor.getDouble(cursor.getColumnIndex("amount"))));
        
        // The adapter must be built with an ActivityPOS1Payment as its context; any other context
        // makes this cast throw.
        final ActivityPOS1Payment activityPOS1Payment = (ActivityPOS1Payment)context;

        Button b = (Button) view.findViewById(R.id.btnLongAction);
        // Only the row position is captured, and the click re-reads the row from the list, so the
        // payment works on the row data at the time of the click.
        final int position = cursor.getPosition();
        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Relies on the layout nesting: the button's parent's parent must be the
                    // ListView holding the rows.
                    Cursor cursor = (Cursor) ((ListView)v.getParent().getParent()).getItemAtPosition(position);
                    activityPOS1Payment.enterPayment(cursor);
                }
            });
        }
    }
}
