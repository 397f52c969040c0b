/*
 * Edits the POS settings of the current location: onViewCreated fills the printer spinner and
 * wires the buttons, then load copies the last stored setup record into the footer field, the
 * checkboxes and the spinner. save reads the same widgets back into a new RecordSetup, stores it,
 * reloads the app setup and, when the host is ActivityPOS2Fragments, refreshes its visible tabs.
 * The setup data source is opened and closed around each read or write, and every widget lookup
 * goes through root.
 */
package com.alnedor.cebelcamobi.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.datasources.DataSourceSetup;
import com.alnedor.cebelcamobi.generators.GeneratorPrintTest;
import com.alnedor.cebelcamobi.records.RecordSetup;

import java.util.ArrayList;

/**
 * The "Nastavitve" (POS setup) tab of the POS2 main screen, as a fragment:
 * printer, optional modes and the bill footer. Saving persists a new
 * RecordSetup, reloads the app setup and refreshes the visible POS2 tabs.
 */
public class FragmentPos2Setup extends Fragment {

    @Nullable private ApplicationMy app;
    /**
     * Opened only inside load and save and closed in their finally blocks; set to null in
     * onDestroyView.
     */
    private DataSourceSetup dataSource;
    /** our root view */
    @Nullable private View root;

    /**
     * root is kept so that save, load and enabled can find widgets after onCreateView.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.activity_pos2_setup, container, false);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        app = (ApplicationMy) requireActivity().getApplication();
        dataSource = new DataSourceSetup(requireContext());

        Spinner spinPrinters = view.findViewById(R.id.spinnerPrinters);
        setupPrinterSpinner(spinPrinters);

        // the yearly docnum reset option stays hidden until a long press on the "more functionalities" text
        view.findViewById(R.id.checkYearlyDocnumReset).setVisibility(View.GONE);
        // Returning false leaves the long press unconsumed after the option is revealed.
        view.findViewById(R.id.tvMoreFunctionalities).setOnLongClickListener(v -> {
            view.findViewById(R.id.checkYearlyDocnumReset).setVisibility(View.VISIBLE);
            return false;
        });
        view.findViewById(R.id.buttonSave).setOnClickListener(v -> save());
        // test page -- prints out the test page for the selected printer
        view.findViewById(R.id.buttonTestPage).setOnClickListener(v -> {
            if (app.isPrinterConnected()) {
                // The test page uses the same position-plus-one printer mode as save, so the third
                // entry prints with mode 3.
                new GeneratorPrintTest(requireContext(), app, spinPrinters.getSelectedItemPosition() + 1);
            } else {
                Toast.makeText(requireContext(), "Tiskalnik ni povezan, povežite na Davčna blagajna > menu", Toast.LENGTH_LONG).show();
            }
        });
        // load runs after setupPrinterSpinner, so the spinner already has its adapter when load
        // calls setSelection.
        load();
    }

    /** spinner position + 1 is the stored printer mode */
    private void setupPrinterSpinner(Spinner spinPrinters) {
        // The order of these entries defines the stored mode numbers (first entry is mode 1);
        // inserting or reordering entries changes which printer an existing saved mode selects.
        ArrayList<String> printers = new ArrayList<>();
        printers.add("OCOM INC");
        printers.add("RONGTA");
        printers.add("RONGTA2");
        printers.add("STAR");
        printers.add("HOIN");
        printers.add("BIXOLON");
        printers.add("RONGTA2 (cp852)");
        printers.add("OCOM CUTTER");
        printers.add("ZJ 5807");
        printers.add("SUNMI V1 in V2");
        printers.add("STAR SM200");
        printers.add("IssyZonePOS");
        printers.add("GOOJPRT");
        printers.add("ZJ 80 Cutter");
        printers.add("IMIN System");
        printers.add("Imin 4D Pro");

        spinPrinters.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, printers));
    }

    /**
     * Turns a checkbox state into the 1 or 0 that RecordSetup stores; the view with this id must
     * be a CheckBox or the cast throws.
     */
    private int enabled(int id) {
        return ((CheckBox) root.findViewById(id)).isChecked() ? 1 : 0;
    }

    private void save() {
        // Many constructor arguments are interchangeable ints, so their order must match
        // RecordSetup's parameters exactly; the first two are fixed at 0 and an empty string.
        RecordSetup r = new RecordSetup(0, "", app.state.getId_location(),
                ((TextView) root.findViewById(R.id.editFooter)).getText().toString(),
                enabled(R.id.checkItemDisplayMode),
                enabled(R.id.checkLTagMode),
                ((Spinner) root.findViewById(R.id.spinnerPrinters)).getSelectedItemPosition() + 1,
                enabled(R.id.checkBarcodeMode),
                enabled(R.id.checkTemplatesMode),
                enabled(R.id.checkScaleMode),
                enabled(R.id.checkChangePrice),
                enabled(R.id.checkNetoBrutoPrice),
                enabled(R.id.checkYearlyDocnumReset),
                enabled(R.id.checkBarcodeQtyEntryMode)
        );
        // These two flags are set through setters rather than the constructor.
        r.setPrint_delivery_receipts_by_groups(enabled(R.id.checkPrintDeliveryReceiptsByGroups));
        r.setEnter_tags_directly(enabled(R.id.checkEnterTagsDirectly));
        dataSource.open();
        try {
            // Every save adds a record, and load later shows the last one returned by
            // getAllRecords.
            dataSource.addRecord(r);
        } finally {
            dataSource.close();
        }
        // The app setup is reloaded after the write so that the rest of the app reads the new
        // values.
        app.loadActualAppSetup();
        // The instanceof check lets the fragment save under any host; only ActivityPOS2Fragments
        // gets its tabs refreshed.
        if (requireActivity() instanceof ActivityPOS2Fragments) {
            ((ActivityPOS2Fragments) requireActivity()).refreshVisibleTabs();
        }
        Toast.makeText(requireContext(), "Nastavitve shranjene", Toast.LENGTH_SHORT).show();
    }

    private void load() {
        dataSource.open();
        try {
            ArrayList<RecordSetup> rec = dataSource.getAllRecords();
            // With no stored records the widgets keep their layout defaults; stored flags count as
            // on when above 0, and the printer mode minus 1 becomes the spinner position, clamped
            // at 0 so a stored 0 selects the first entry.
            if (!rec.isEmpty()) {
                RecordSetup r = rec.get(rec.size() - 1); // last is the latest
                ((TextView) root.findViewById(R.id.editFooter)).setText(r.getFooter());
                ((CheckBox) root.findViewById(R.id.checkItemDisplayMode)).setChecked(r.getItem_display_mode() > 0);
                ((CheckBox) root.findViewById(R.id.checkLTagMode)).setChecked(r.getLtag_mode() > 0);
                ((CheckBox) root.findViewById(R.id.checkBarcodeMode)).setChecked(r.getBarcode_mode() > 0);
                ((Spinner) root.findViewById(R.id.spinnerPrinters)).setSelection(Math.max(r.getPrinter_mode() - 1, 0));
                ((CheckBox) root.findViewById(R.id.checkTemplatesMode)).setChecked(r.getTemplates_mode() > 0);
                ((CheckBox) root.findViewById(R.id.checkScaleMode)).setChecked(r.getScale_mode() > 0);
                ((CheckBox) root.findViewById(R.id.checkChangePrice)).setChecked(r.getChange_price() > 0);
                ((CheckBox) root.findViewById(R.id.checkNetoBrutoPrice)).setChecked(r.getNeto_bruto_price() > 0);
                ((CheckBox) root.findViewById(R.id.checkYearlyDocnumReset)).setChecked(r.getYearly_docnum_reset() > 0);
                ((CheckBox) root.findViewById(R.id.checkBarcodeQtyEntryMode)).setChecked(r.getBarcode_qty_entry_mode() > 0);
                ((CheckBox) root.findViewById(R.id.checkPrintDeliveryReceiptsByGroups)).setChecked(r.getPrint_delivery_receipts_by_groups() > 0);
                ((CheckBox) root.findViewById(R.id.checkEnterTagsDirectly)).setChecked(r.getEnter_tags_directly() > 0);
            }
        } finally {
            dataSource.close();
        }
    }

    @Override
    public void onDestroyView() {
        // Clears the references so the destroyed view and the data source are not held until the
        // next onCreateView.
        super.onDestroyView();
        root = null;
        dataSource = null;
    }
}
