/*
 * Manages article records in a list with an inline form that switches between adding and editing.
 * The save button first opens an empty form, then stores it; a row tap loads that record into the
 * form, and a long row tap deletes it after confirmation. editedId carries the selected record
 * from the row tap to the save, with 0 meaning a new record. The data source is opened in onResume
 * and closed in onPause, and each save or delete hands the list adapter a fresh cursor. Form
 * visibility, editedId and the button label are kept across recreation in the saved-state bundle.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.ListFragment;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.adapters.AdapterItem;
import com.alnedor.cebelcamobi.datasources.DataSourceFirm;
import com.alnedor.cebelcamobi.datasources.DataSourceItem;
import com.alnedor.cebelcamobi.records.RecordFirm;
import com.alnedor.cebelcamobi.records.RecordItem;
import com.alnedor.cebelcamobi.records.RecordSetup;
import com.alnedor.cebelcamobi.utils.MyUtils;

/**
 * POS2 article manager: a list of items with an inline add/edit form.
 * A tap on a row opens it for editing, a long tap on a row deletes it.
 */
public class FragmentPos2Item extends ListFragment implements FragmentWithBackPressDetection {

    /**
     * Inflated layout root that the helper methods search for their form controls; it is null
     * between onDestroyView and the next onCreateView.
     */
    private View root;
    /**
     * Created in onViewCreated but only usable between onResume, which opens it, and onPause,
     * which closes it.
     */
    private DataSourceItem dataSource;
    private ApplicationMy myApp;

    // ID of the record being edited; 0 ⇒ "add new".
    private long editedId;

    /**
     * Its visibility doubles as the button mode: GONE means the button opens a new form, VISIBLE
     * means the button saves.
     */
    private LinearLayout form;
    private Button saveButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.activity_pos2_item, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before configureOptionalFields runs, because that method reads the firm id and the
        // setup from the application.
        myApp = (ApplicationMy) requireActivity().getApplication();
        dataSource = new DataSourceItem(requireContext());
        form = view.findViewById(R.id.formItem);
        form.setVisibility(View.GONE);
        saveButton = view.findViewById(R.id.buttonAdd);
        configureOptionalFields();

        // Example: with the form hidden, the first click resets editedId to 0, clears the fields
        // and relabels the button; the second click calls storeItem(false), which adds a row
        // because editedId is 0.
        saveButton.setOnClickListener(v -> {
            if (form.getVisibility() == View.GONE) {
                editedId = 0;
                clearForm();
                form.setVisibility(View.VISIBLE);
                saveButton.setText(R.string.add);
            } else {
                storeItem(false);
            }
        });
        // A long press always stores the form content as a new record and keeps the form open.
        saveButton.setOnLongClickListener(v -> {
            // Example: with record 7 loaded, storeItem(true) adds the form content as a new row
            // but leaves editedId at 7 and the form open, so a later normal click still updates
            // record 7.
            if (form.getVisibility() == View.VISIBLE) storeItem(true);
            return true;
        });

        // Brisanje z dolgim klikom na vrstico.
        getListView().setLongClickable(true);
        getListView().setOnItemLongClickListener((parent, view1, pos, id) -> {
            Cursor cur = (Cursor) parent.getItemAtPosition(pos);
            RecordItem item = dataSource.cursorToRecord(cur);
            new AlertDialog.Builder(requireActivity())
                    .setMessage(R.string.confirm_delete)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        dataSource.deleteRecord(item);
                        // Resetting editedId makes a save after deleting the record being edited
                        // add a new row instead of updating the removed id.
                        if (item.get_id() == editedId) editedId = 0;
                        Toast.makeText(requireContext(), "Izbrisano: " + item.getName(), Toast.LENGTH_SHORT).show();
                        refreshList();
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
            return true;
        });
    }

    /** Hides the tax field for non-VAT payers, the net/gross toggle unless the firm is a VAT payer and the
     *  setup enables it, and the barcode field, weighted toggle and barcode-quantity checkbox when the setup
     *  switches those modes off. */
    private void configureOptionalFields() {
        // The anonymous subclass supplies the lookup of the firm whose id is held in the
        // application state; goGetRecord runs it and hands back the record.
        RecordFirm firm = new DataSourceFirm(requireContext()) {
            @Override
            public RecordFirm withOpenDbRecord() {
                return getRecord(FragmentPos2Item.this.myApp.state.getId_firm());
            }
        }.goGetRecord();
        RecordSetup setup = myApp.getLastSetup();

        // A missing firm counts as not a VAT payer, which hides both the tax field and the
        // net/gross toggle.
        boolean vatPayer = firm != null && firm.isTax_reg();
        if (!vatPayer) root.findViewById(R.id.fieldTax).setVisibility(View.GONE);

        if (!vatPayer || setup == null || setup.getNeto_bruto_price() == 0)
            root.findViewById(R.id.tbNetBrutto).setVisibility(View.GONE);
        // Without a setup record the barcode, weighted and barcode-quantity controls stay visible.
        if (setup != null) {
            if (setup.getBarcode_mode() == 0) root.findViewById(R.id.fieldBarCode).setVisibility(View.GONE);
            if (setup.getScale_mode() == 0) root.findViewById(R.id.tbWeighted).setVisibility(View.GONE);
            if (setup.getBarcode_qty_entry_mode() == 0) root.findViewById(R.id.tbBarcodeQty).setVisibility(View.GONE);
        }
    }

    /**
     * Resets the form for a new entry; the net/gross toggle starts checked, so fromForm reads a
     * new price as gross unless the user switches it.
     */
    private void clearForm() {
        ((EditText) root.findViewById(R.id.fieldName)).setText("");
        ((EditText) root.findViewById(R.id.fieldTax)).setText("");
        ((EditText) root.findViewById(R.id.fieldPrice)).setText("");
        ((EditText) root.findViewById(R.id.fieldTag)).setText("");
        ((EditText) root.findViewById(R.id.fieldBarCode)).setText("");
        ((ToggleButton) root.findViewById(R.id.tbNetBrutto)).setChecked(true);
        ((ToggleButton) root.findViewById(R.id.tbWeighted)).setChecked(false);
        ((CheckBox) root.findViewById(R.id.tbHidden)).setChecked(false);
        ((CheckBox) root.findViewById(R.id.tbBarcodeQty)).setChecked(false);
    }

    /**
     * Reads every form control into a record with id 0, and storeItem sets the real id for
     * updates. When the net/gross toggle is checked, the entered price is taken as gross, turned
     * into net by MyUtils.calcNetPrice with the entered tax, and the record is flagged as not in
     * net-price mode, so the stored price is net in both cases.
     */
    private RecordItem fromForm() {
        String name = ((EditText) root.findViewById(R.id.fieldName)).getText().toString();
        double tax = MyUtils.parseDouble(((EditText) root.findViewById(R.id.fieldTax)).getText().toString());
        double price = MyUtils.parseDouble(((EditText) root.findViewById(R.id.fieldPrice)).getText().toString());
        String tag = ((EditText) root.findViewById(R.id.fieldTag)).getText().toString();
        boolean netBrutto = ((ToggleButton) root.findViewById(R.id.tbNetBrutto)).isChecked(); // gross price entered
        if (netBrutto) price = MyUtils.calcNetPrice(price, tax);
        String barcode = ((EditText) root.findViewById(R.id.fieldBarCode)).getText().toString();
        boolean weighted = ((ToggleButton) root.findViewById(R.id.tbWeighted)).isChecked();
        boolean hidden = ((CheckBox) root.findViewById(R.id.tbHidden)).isChecked();
        boolean barcodeQty = ((CheckBox) root.findViewById(R.id.tbBarcodeQty)).isChecked();
        return new RecordItem(0, name, tax, price, tag, barcode,
                !netBrutto, weighted, hidden, barcodeQty);
    }

    /**
     * newRecord true forces an add even while a record is being edited; only a false call with a
     * positive editedId updates. A normal save then hides the form and restores the new-entry
     * label, while a forced add leaves both as they are.
     */
    private void storeItem(boolean newRecord) {
        RecordItem item = fromForm();
        if (editedId > 0 && !newRecord) {
            item.set_id(editedId);
            dataSource.updateRecord(item);
            Toast.makeText(requireContext(), "Spremenjen: " + item.getName(), Toast.LENGTH_SHORT).show();
        } else {
            dataSource.addRecord(item);
            Toast.makeText(requireContext(), "Dodan: " + item.getName(), Toast.LENGTH_SHORT).show();
        }
        refreshList();
        if (!newRecord) {
            form.setVisibility(View.GONE);
            saveButton.setText(R.string.new_entry);
        }
    }

    private void refreshList() {
        // The adapter exists only after the first onResume, so before that there is nothing to
        // refresh.
        AdapterItem adapter = (AdapterItem) getListAdapter();
        if (adapter != null) {
            adapter.changeCursor(dataSource.getAllRecordsCur());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Reverse of fromForm: a gross-mode record has its stored net price turned back into gross
        // with calcGrossPrice for display, and the toggle is checked, so saving unchanged values
        // converts it to net again.
        Cursor cur = (Cursor) l.getItemAtPosition(position);
        RecordItem item = dataSource.cursorToRecord(cur);
        form.setVisibility(View.VISIBLE);
        ((EditText) root.findViewById(R.id.fieldName)).setText(item.getName());
        ((EditText) root.findViewById(R.id.fieldTax)).setText(String.valueOf(item.getTax()));
        ((EditText) root.findViewById(R.id.fieldPrice)).setText(String.valueOf(
                item.isNet_price_mode() ? item.getPrice() : MyUtils.calcGrossPrice(item.getPrice(), item.getTax())));
        ((EditText) root.findViewById(R.id.fieldTag)).setText(item.getTag());
        ((ToggleButton) root.findViewById(R.id.tbNetBrutto)).setChecked(!item.isNet_price_mode());
        ((EditText) root.findViewById(R.id.fieldBarCode)).setText(item.getBarcode());
        ((ToggleButton) root.findViewById(R.id.tbWeighted)).setChecked(item.isWeighted());
        ((CheckBox) root.findViewById(R.id.tbHidden)).setChecked(item.isHidden());
        ((CheckBox) root.findViewById(R.id.tbBarcodeQty)).setChecked(item.isBarcode_qty());
        saveButton.setText(R.string.save);
        // Set last so that the next storeItem(false) updates this record instead of adding one.
        editedId = item.get_id();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The data source is opened and closed with resume and pause, and each resume gives the
        // adapter a fresh cursor.
        dataSource.open();
        AdapterItem adapter = (AdapterItem) getListAdapter();
        // The first resume creates the adapter; later resumes keep it and only swap in a cursor
        // from the reopened data source.
        if (adapter != null) adapter.changeCursor(dataSource.getAllRecordsCur());
        else setListAdapter(new AdapterItem(requireContext(), R.layout.view_item_row,
                dataSource.getAllRecordsCur(), 0));
    }

    @Override
    public void onPause() {
        // Closed before the superclass call, matching the open in onResume.
        dataSource.close();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("pos2_item_id", editedId);
        // form and saveButton are nulled in onDestroyView, so these checks let state be saved
        // while the view is gone.
        if (form != null) outState.putBoolean("pos2_item_form_open", form.getVisibility() == View.VISIBLE);
        if (saveButton != null) outState.putCharSequence("pos2_item_button", saveButton.getText());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onViewCreated, so form and saveButton are set here; a missing form key reads
        // as false and leaves the form hidden.
        if (savedInstanceState != null) {
            editedId = savedInstanceState.getLong("pos2_item_id");
            form.setVisibility(savedInstanceState.getBoolean("pos2_item_form_open") ? View.VISIBLE : View.GONE);
            if (savedInstanceState.containsKey("pos2_item_button")) {
                saveButton.setText(savedInstanceState.getCharSequence("pos2_item_button"));
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back press only when the form is open, hiding it and relabelling the
        // button; the field contents and editedId stay as they were. Otherwise it returns false so
        // the press is handled elsewhere.
        if (form != null && form.getVisibility() == View.VISIBLE) {
            form.setVisibility(View.GONE);
            saveButton.setText(R.string.new_item);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references so the fragment does not hold destroyed views; the null checks
        // in onSaveInstanceState and onBackPressed depend on this.
        root = null;
        form = null;
        saveButton = null;
    }
}
