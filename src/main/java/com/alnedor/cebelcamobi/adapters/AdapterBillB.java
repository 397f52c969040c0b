/*
 * Cursor adapter for the line items of a cart. It shows each line's name, quantity and line total,
 * and passes a remove button's click to the ManagerPOS1Cart given at construction. Rows must
 * supply _id, id_bill, id_item, name, qty and bruto_price2.
 */
package com.alnedor.cebelcamobi.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.ManagerPOS1Cart;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.records.RecordBillB;

import java.text.NumberFormat;

public class AdapterBillB extends ResourceCursorAdapter {
 
    private Context context;
    /**
     * Cart owner that receives the removal request when a row's button is pressed.
     */
    private ManagerPOS1Cart manager;

    public AdapterBillB(Context context, int layout, Cursor c, int flags, ManagerPOS1Cart act) {
        super(context, layout, c, flags);
        this.context = context;
        this.manager = act;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {

        // Row values are copied into final locals because the click listener below runs later,
        // when the cursor may point to another row.
        final long idBillB = cursor.getLong(cursor.getColumnIndex("_id"));
        final long idBill = cursor.getLong(cursor.getColumnIndex("id_bill"));
        final long idItem = cursor.getLong(cursor.getColumnIndex("id_item"));
        final String name = cursor.getString(cursor.getColumnIndex("name"));
        final double qty = cursor.getDouble(cursor.getColumnIndex("qty"));
        final double price = cursor.getDouble(cursor.getColumnIndex("bruto_price2"));
        
        TextView tv_name = view.findViewById(R.id.name);
        TextView tv_qty = view.findViewById(R.id.qty);
        TextView tv_price = view.findViewById(R.id.price);
        
        tv_name.setText(name);
        // Quantity uses the default locale number format, while the line total uses the app's
        // shared number format.
        tv_qty.setText(NumberFormat.getNumberInstance().format(qty));
        // The price column is per unit, so the shown total is unit price times quantity, for
        // example 2.50 times 3 gives 7.50.
        tv_price.setText(ApplicationMy.numberFormat.format(price*qty));
        
        Button b = (Button) view.findViewById(R.id.btnLongAction);
        // Layouts without a btnLongAction button simply get no remove action.
        if (b != null) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The removal record carries only the row's three ids and name; its four
                    // numeric fields are passed as 0.0.
                    manager.removeFromCart(new RecordBillB(idBillB, idBill, idItem, name, 0.0, 0.0, 0.0, 0.0));
                }
            });
        }
    }
}
