/*
 * Shows two pickers that attach data to a bill: a multi-choice list of templates and a
 * single-choice list of companies. Each picker loads its records, builds parallel name and id
 * lists so that a dialog position maps directly to a record id, and stores or reports the choice
 * from the click listener. When a ManagerPOS1Taxi is passed, the company choice goes to it and
 * template toggles are not stored. Otherwise the database or the CompanySelectedListener receives
 * the choice.
 */
package com.alnedor.cebelcamobi.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.ManagerPOS1Taxi;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.datasources.DataSourceCompany;
import com.alnedor.cebelcamobi.datasources.DataSourceTemplate;
import com.alnedor.cebelcamobi.records.RecordBill;
import com.alnedor.cebelcamobi.records.RecordCompany;
import com.alnedor.cebelcamobi.records.RecordTemplate;

import java.util.ArrayList;

public class DialogHelper {
    private final Context context;

    public DialogHelper(Context context) {
        this.context = context;
    }

    /**
     * Every checkbox toggle opens its own DataSourceTemplate and writes immediately. There is no
     * confirm button, so closing the dialog keeps every change already made. Writes use the bill
     * id held in app.state and happen only when finalManagerTaxi is null.
     */
    public void showSetTemplatesDialog(final long idBill, final ManagerPOS1Taxi finalManagerTaxi) {
        DataSourceTemplate dataSource = new DataSourceTemplate(context);
        dataSource.open();
        final ArrayList<RecordTemplate> records = dataSource.getAllRecordsWTemplate2Bill(idBill);
        dataSource.close();

        // The three lists share one index, so position i in the dialog is record i. Example:
        // templates A and B with only B checked give checkedItems {false, true}, and ticking A
        // calls addTemplate2Bill(ids.get(0), ...).
        ArrayList<String> lst = new ArrayList<>();
        final ArrayList<Long> ids = new ArrayList<>();
        ArrayList<Boolean> chks = new ArrayList<>();
        for (RecordTemplate r : records) {
            lst.add(r.getName());
            ids.add(r.get_id());
            chks.add(r.isChecked());
        }
        final String[] strings = lst.toArray(new String[lst.size()]);
        boolean[] checkedItems = new boolean[chks.size()];
        for (int i = 0; i < chks.size(); i++) {
            checkedItems[i] = chks.get(i);
        }
        // With no templates, the user gets two toasts instead of an empty dialog.
        if (checkedItems.length > 0) {
            final Context dialogContext = context; // Store context for inner class
            @SuppressWarnings("unused")
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item, lst);

            AlertDialog.Builder ab = new AlertDialog.Builder(context);
            ab.setTitle("Dodeli besedila")
                    .setMultiChoiceItems(strings, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton, boolean state) {

                            DataSourceTemplate dataSource = new DataSourceTemplate(dialogContext);
                            dataSource.open();
                            ApplicationMy app = (ApplicationMy) context
                                    .getApplicationContext();
                            if (state) {
                                // Do your adding stuff
                                if (finalManagerTaxi == null) {
                                    dataSource.addTemplate2Bill(ids.get(whichButton), app.state.getId_bill());
                                }
                            } else {
                                // Do your remove stuff
                                if (finalManagerTaxi == null) {
                                    dataSource.removeTemplate2Bill(ids.get(whichButton), app.state.getId_bill());
                                }
                            }

                            dataSource.close();
                        }
                    });
            ab.create().show();
        } else {
            Toast.makeText(context, "Nimate še vnesenih besedil. Vnesete jih na Upravljanju.", Toast.LENGTH_LONG).show();
            Toast.makeText(context, "Aktivirajte si jih na Upravljanje > Nastavitve.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the bill id and the id of the chosen company variant; it is called only when no
     * ManagerPOS1Taxi is given.
     */
    public interface CompanySelectedListener {
        void onCompanySelected(long idBill, long companyId);
    }

    public void showSetCompanyDialog(final long idBill, final ManagerPOS1Taxi finalManagerTaxi, final CompanySelectedListener companySelectedListener) {
        DataSourceCompany dataSource = new DataSourceCompany(context);
        dataSource.open();
        final ArrayList<RecordCompany> records = dataSource.getAllRecords();
        RecordCompany selected = null;

        DataSourceBill dbbill = new DataSourceBill(context);
        dbbill.open();
        RecordBill bill = dbbill.getRecord(idBill);
        dbbill.close();
        // The current selection comes from the manager when one is given, otherwise from the
        // bill's stored company. Both are resolved through getVariant.
        if (finalManagerTaxi != null) {
            selected = dataSource.getVariant(finalManagerTaxi.getSelectedCompany());
        } else {
            selected = dataSource.getVariant(bill.getId_company());
        }
        dataSource.close();

        ArrayList<String> lst = new ArrayList<>();
        final ArrayList<Long> ids = new ArrayList<>();
        // A value of -1 makes setSingleChoiceItems show no item checked.
        int selectedPos = -1;
        int index = 0;
        for (RecordCompany r : records) {
            lst.add(r.getName());
            ids.add(r.get_id());
            if (selected != null) {
                // The list matches on the variant's id_company, not on its own id. Example:
                // company ids [5, 7, 9] and a variant with id_company 7 give selectedPos 1.
                if (r.get_id() == selected.getId_company()) {
                    selectedPos = index;
                }
            }
            index++;
        }
        if (ids.size() > 0) {
            final Context dialogContext = context;
            final String[] strings = lst.toArray(new String[lst.size()]);
            @SuppressWarnings("unused")
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item, lst);

            AlertDialog.Builder ab = new AlertDialog.Builder(context);
            ab.setTitle("Dodeli stranko");
            ab.setSingleChoiceItems(strings, selectedPos,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {

                            DataSourceCompany dataSource = new DataSourceCompany(dialogContext);
                            dataSource.open();

                            // Add variant company
                            RecordCompany orig;
                            RecordCompany rcVariant;
                            // The tapped position maps to the original company through ids.
                            // assureVariant then returns a variant record, and that variant's id,
                            // not the original's, is what gets stored or reported.
                            orig = dataSource.getRecord(ids.get(which));
                            rcVariant = dataSource.assureVariant(orig);

                            dataSource.close();
                            if (finalManagerTaxi != null) {
                                finalManagerTaxi.setSelectedCompany(rcVariant.get_id());
                            } else {
                                companySelectedListener.onCompanySelected(idBill, rcVariant.get_id());
                            }
                            // A single-choice click doesn't close an AlertDialog by itself, so it
                            // is dismissed here once the choice is stored.
                            dialog.dismiss();
                            Toast.makeText(context, "Stranka dodeljena: " + rcVariant.getName(), Toast.LENGTH_LONG).show();
                        }
                    });
            ab.create().show();
        } else {
            Toast.makeText(context, "Niste še vnesli nobenih podjetij. Vnesete jih na Upravljanju.", Toast.LENGTH_LONG).show();
        }
    }
}
