/*
 * Builds and shows a dialog that either adds an item to a bill or edits an existing RecordBillB
 * line. It prefills quantity, discount and gross price. Buttons step the quantity by one and the
 * discount by five, and another button toggles an optional text section. Save hands the four text
 * views and the dialog to the abstract onSubmit, so a subclass reads the values and decides
 * whether to dismiss. Cancel only cancels the dialog.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.records.RecordBillB;
import com.alnedor.cebelcamobi.records.RecordItem;
import com.alnedor.cebelcamobi.utils.MyUtils;

public abstract class BillBDialog {

	/**
	 * item decides the mode: non-null means add, and then b is not read. When item is null, b must
	 * be non-null because its name, discount, quantity, price and tax fill the form. priceVisible
	 * shows or hides the price label and its row.
	 */
	public void showBillBForm(Context context, final RecordItem item, final RecordBillB b, boolean priceVisible) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bill_b);

        View b2 = dialog.findViewById(R.id.button1);
        TextView tv = (TextView) dialog.findViewById(R.id.textView1);

        boolean add = item != null;

        tv.setText(add ? "Dodaj: " + item.getName() : "Uredi: " + b.getName());

        b2.setOnClickListener (new View.OnClickListener() {
            @Override
                public void onClick (View arg0){
                    // Hiding the text section also clears its text, so text that was hidden is
                    // never submitted.
                    View lv = dialog.findViewById (R.id.layoutText);
                    if (lv.getVisibility() == View.GONE) {
                        lv.setVisibility(View.VISIBLE);
                    } else {
                        ((EditText)dialog.findViewById(R.id.txtText)).setText("");
                        lv.setVisibility(View.GONE);
                    }
                }
            }
        );

        final TextView textDiscount = (TextView) dialog.findViewById(R.id.txtDiscount);
        // When adding, the discount starts at 0 and the quantity at 1. When editing, both come
        // from the existing line.
        textDiscount.setText(add ? "0" : "" + b.getDiscount());

        final TextView textQty = (TextView) dialog.findViewById(R.id.txtQty);
        textQty.setText(add ? "1" : "" + b.getQty());

        final TextView textPrice = (TextView) dialog.findViewById(R.id.txtPrice);

        // The price is shown gross, computed by MyUtils.calcGrossPrice from the net price and tax
        // of the item or the line.
        textPrice.setText("" + MyUtils.calcGrossPrice(add ? item.getPrice() : b.getPrice(),
                add ? item.getTax() : b.getTax()));

        View v = (View) dialog.findViewById(R.id.tvPrice);
        View v2 = (View) dialog.findViewById (R.id.llPrice);

        if (!priceVisible) {
            v.setVisibility(View.GONE);
            v2.setVisibility (View.GONE);
        } else {
            v.setVisibility (View.VISIBLE);
            v2.setVisibility (View.VISIBLE);

        }

        Button btnIncQty = (Button) dialog.findViewById(R.id.btnIncQty);
        btnIncQty.setOnClickListener (new View.OnClickListener() {

            @Override
            public void onClick (View v) {
                // The value is parsed and rewritten as a Double, so a quantity of "1" becomes
                // "2.0".
                Double d = MyUtils.parseDouble(textQty.getText().toString()) + 1;
                textQty.setText(d.toString());
            }

        });

        Button btnDecQty = (Button) dialog.findViewById(R.id.btnDecQty);
        btnDecQty.setOnClickListener (new View.OnClickListener() {

            @Override
            public void onClick (View v) {
                Double d = MyUtils.parseDouble(textQty.getText().toString()) - 1;
                // A decrease is applied only if the result is not negative. 1 goes to 0.0, and 0
                // stays unchanged.
                if (d >= 0) textQty.setText(d.toString());
            }

        });

        Button btnIncDisct = (Button) dialog.findViewById(R.id.btnIncDisct);
        btnIncDisct.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v) {

                // Adds 5 to the discount; for example, 3 becomes 8.0.
                Double d = MyUtils.parseDouble(textDiscount.getText().toString()) + 5;
                textDiscount.setText(d.toString());
            }

        });

        Button btnDecDisct = (Button) dialog.findViewById(R.id.btnDecDisct);
        btnDecDisct.setOnClickListener (new View.OnClickListener() {

            @Override
            public void onClick (View v) {
                Double d = MyUtils.parseDouble(textDiscount.getText().toString()) - 5;
                // Subtracts 5 only if the result is not negative, so 3 stays at 3 rather than
                // becoming -2.
                if (d >= 0) textDiscount.setText(d.toString());
            }

        });

        final TextView textText = (TextView) dialog.findViewById(R.id.txtText);

        Button saveButton = (Button) dialog.findViewById(R.id.btnSave);
        saveButton.setOnClickListener (new View.OnClickListener() {

            @Override
            public void onClick (View v) {
                // The dialog is not dismissed here. onSubmit receives it and closes it only if the
                // subclass chooses to.
                onSubmit(textQty, textDiscount, textPrice, textText, dialog);

            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener (new View.OnClickListener() {

            @Override
            public void onClick (View v) {
                dialog.cancel();

            }
        });

        dialog.show();

        // Widens the dialog to the full width of the screen, with the height following its
        // content, once the dialog is shown.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        }

    }

	public abstract void onSubmit(TextView qty, TextView discount, TextView price, TextView text, Dialog dialog);
}
