/*
 * Manages a list of database records with an inline add/edit form, for subclasses to specialise by
 * supplying a data source, a record factory, layouts and field specs. On each resume the data
 * source is opened and the list gets a fresh cursor adapter; it is closed again on pause. The add
 * button toggles the form: the first click opens it blank, the second reads, validates and stores
 * it. Clicking a list row opens the form in edit mode, and long-pressing a row offers deletion.
 * The edited id and a snapshot of the original record survive instance-state saves, so an edit in
 * progress keeps its target.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.adapters.AdapterTag;
import com.alnedor.cebelcamobi.datasources.InterfaceDataSourceMy;
import com.alnedor.cebelcamobi.records.InterfaceRecordMy;
import com.alnedor.cebelcamobi.utils.FieldSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Base list fragment with an inline form whose view order is fixed by getFieldSpecs; subclasses
 * supply the data source, records and layouts.
 */
public abstract class AbstractFragmentFlat<T extends InterfaceRecordMy> extends ListFragment implements FragmentWithBackPressDetection {

    View mainView;
    Button b2;
    InterfaceDataSourceMy<T> dataSource;
    LinearLayout formArea;

    // 0 means new item, > 0 is existing id in our sqlite
    private long editedItemId = 0;
    
    // Original record before editing
    protected T editedItem = null;

    ApplicationMy myApp = null;

    /**
     * Called once in onActivityCreated; every later database call goes through the returned
     * instance.
     */
    protected abstract InterfaceDataSourceMy<T> provideDataSource();

    /**
     * Returns a fresh record; the form logic always passes an empty name and fills the fields
     * afterwards through mapToRecord.
     */
    protected abstract T provideRecord(String name);

    protected abstract int provideMainLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mainView = inflater.inflate(provideMainLayout(), container, false);
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run after the view exists, because mainView from onCreateView is searched for the
        // form and button here.
        myApp = (ApplicationMy) getActivity().getApplication();

        dataSource = provideDataSource();

        formArea = (LinearLayout) mainView.findViewById(R.id.formTop);
        // The form starts hidden, so the first click on the add button takes the open-blank
        // branch.
        formArea.setVisibility(View.GONE);
        b2 = (Button) mainView.findViewById(R.id.buttonAdd);
        b2.setEnabled(true);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button b2 = (Button) v;

                ArrayList<View> fviews = collectFormFields(getFieldSpecs()); 

                if (formArea.getVisibility() == View.GONE) {
                    // Clearing both values makes the next save insert rather than update a row
                    // left over from an earlier edit.
                    editedItemId = 0;
                    editedItem = null;
                    T sampleRecord = provideRecord("");
                    setFormFields(getFieldSpecs(), fviews, sampleRecord);
                    onSetFormFields(false, sampleRecord);
                    b2.setText(getString(R.string.add));
                    formArea.setVisibility(View.VISIBLE);
                } else {
                    T rec = getRecordFromForm(getFieldSpecs(), fviews);

                    // A null record means validation failed and a toast was already shown; the
                    // form stays open so the user can correct it.
                    if (rec != null) {
                        if (editedItemId > 0) {
                            // Copying the remembered id onto the freshly built record makes
                            // updateRecord target the row that was clicked.
                            rec.set_id(editedItemId);
                            dataSource.updateRecord(rec);
                            afterUpdateRecord(rec);
                            Toast.makeText(getActivity().getApplicationContext(), "Spremenjen: " + rec.getName(), Toast.LENGTH_SHORT).show();
                        } else {
                            dataSource.addRecord(rec);
                            afterAddRecord(rec);
                            Toast.makeText(getActivity().getApplicationContext(), "Dodan: " + rec.getName(), Toast.LENGTH_SHORT).show(); 
                        }
                        refreshMainList();
                        formArea.setVisibility(View.GONE);
                        b2.setText(getString(R.string.new_entry));
                    } 
                }
            }
        });
        // Long-pressing while the form is open always inserts the entered data as a new record,
        // even in edit mode, and leaves the form open so several similar entries can be added in a
        // row.
        b2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) { 

                if (formArea.getVisibility() != View.GONE) {
                    ArrayList<View> fviews = collectFormFields(getFieldSpecs()); 

                    T rec = getRecordFromForm(getFieldSpecs(), fviews);

                    if (rec != null) {
                        dataSource.addRecord(rec);
                        refreshMainList();
                        Toast.makeText(getActivity().getApplicationContext(), "Dodan: " + rec.getName(), Toast.LENGTH_SHORT).show();    
                    }
                }
                return true;
            }
        });

        getListView().setLongClickable(true);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) { 
                ListView lw = (ListView)parent;
                Cursor itemCursor = (Cursor) lw.getItemAtPosition(position);
                // The adapter item at the position is the cursor moved to that row, so it converts
                // directly into a record.
                final T item = dataSource.cursorToRecord(itemCursor);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(R.string.confirm_delete);
                DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 and -2 are the values Android passes for the positive and
                            // negative dialog buttons; only the positive one deletes.
                            case -1:
                                dataSource.deleteRecord(item);
                                afterDeleteRecord(item);
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.deleted_format, item.getName()), Toast.LENGTH_SHORT).show();
                                refreshMainList();
                                break;
                            case -2:
                                break;
                        }
                    }
                };
                builder.setPositiveButton(R.string.yes, yesNoListener).setNegativeButton(R.string.no, yesNoListener).show();
                // Returning true consumes the long press so it does not also trigger
                // onListItemClick.
                return true; // stop further processing
            }
        });
        postOnCreate();
    }

    protected void afterUpdateRecord(T record) {
        
    }
    protected void afterAddRecord(T record) {
        
    }

    protected void afterDeleteRecord(T record) {

    };

    // Subclasses can override this method to do stuff after onCreate()
    protected void postOnCreate() {

    }

    protected abstract ArrayList<FieldSpec> getFieldSpecs();

    // Fetch entered data into record
    protected Map<String, String> viewsToMap(ArrayList<FieldSpec> specs, ArrayList<View> views) {
        Map<String, String> fieldData = new HashMap<String, String>();
        for (int i = 0; i < specs.size(); i++) {
            FieldSpec spec = specs.get(i);
            String value = "";

            switch (spec.viewType) {
                case EDITTEXT:
                    value = ((EditText)views.get(i)).getText().toString();
                    break;
                case CHECKBOX:
                    value = ((CheckBox)views.get(i)).isChecked() ? "1" : "0";
                    break;
                case SPINNER:
                    // Get selected value
                    value = getSpinnerValueFromPosition(spec.key, ((Spinner)views.get(i)).getSelectedItemPosition());
                    break;
            }

            fieldData.put(spec.key, value);
        }
        return fieldData;
    }

    // Get value for spinner, override this to support spinner fields
    protected String getSpinnerValueFromPosition(String fieldKey, int selectedPosition) {
        return "0";
    }

    // Get position from value in a spinner
    protected int getSpinnerPositionFromValue(String fieldKey, String value) {
        // noop, return 0
        return 0;
    }

    /**
     * Reads the record through recordToMap and writes each value into the view at the same index;
     * checkboxes are ticked only when the value is exactly "1", and null view entries are skipped.
     */
    protected void setFormFields(ArrayList<FieldSpec> specs, ArrayList<View> views, T initialValues) {
        // Fill the form views with values from initialValues
        Map<String, String> recordMap = dataSource.recordToMap(initialValues);

        for (int i = 0; i < specs.size(); i++) {
            FieldSpec spec = specs.get(i);

            if (views.get(i) == null) continue;
            
            switch (spec.viewType) {
                case EDITTEXT:
                    EditText efield = (EditText) views.get(i);
                    efield.setText(recordMap.get(spec.key));
                    // Clears any validation error left on the field from an earlier failed save.
                    efield.setError(null);
                    break;
                case CHECKBOX:
                    ((CheckBox)views.get(i)).setChecked("1".equals(recordMap.get(spec.key)));
                    break;
                case SPINNER:
                    // Get selected value
                    ((Spinner)views.get(i)).setSelection(getSpinnerPositionFromValue(spec.key, recordMap.get(spec.key)));
                    break;
            }
        }
    }
  
    /**
     * Hook run before a record is built from the form; returning false makes getRecordFromForm
     * show a toast and return null.
     */
    protected boolean customValidateViews(ArrayList<View> views) {
        return true;
    }

    // Get record from form, validate it, if success then we would return it
    protected T getRecordFromForm(ArrayList<FieldSpec> specs, ArrayList<View> views) {
        T rec = null;

        rec = provideRecord("");

        if (customValidateViews(views)) {
            return dataSource.mapToRecord(rec, viewsToMap(specs, views));
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Neveljavni vnešeni podatki. Preverite polja!", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    protected abstract void onSetFormFields(boolean formOpen, T item);
    
    
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the edit target so a save after rotation still updates the same row instead
            // of inserting.
            editedItemId = savedInstanceState.getLong("form_record_id", 0);
            Map<String, String> originalMap = (Map<String, String>) savedInstanceState.getSerializable("form_original_record");
            if (originalMap != null) {
                T rec = provideRecord("");
                // Rebuilds the original record from the saved string map, because the record
                // itself is not put into the bundle.
                rec = dataSource.mapToRecord(rec, originalMap);
                rec.set_id(editedItemId);
                editedItem = rec;
            }
            // Restoring both visibility and button label keeps the add button's click branch in
            // step with what the user sees.
            formArea.setVisibility(savedInstanceState.getBoolean("form_open") ? View.VISIBLE : View.GONE);
            if (savedInstanceState.containsKey("form_button_text")) {
                b2.setText(savedInstanceState.getCharSequence("form_button_text"));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // current item id and its content
        outState.putLong("form_record_id", editedItemId);
        if (editedItem != null) {
            // Snapshot of the original record being edited
            HashMap<String, String> snapshot = new HashMap<>(dataSource.recordToMap(editedItem));
            outState.putSerializable("form_original_record", snapshot);
        }
        // formArea and button state
        if (formArea != null && b2 != null) {
            outState.putBoolean("form_open", formArea.getVisibility() == View.VISIBLE);
            outState.putCharSequence("form_button_text", b2.getText());
        }
    }
    
    @Override
    public boolean onBackPressed() {

        formArea = (LinearLayout) mainView.findViewById(R.id.formTop);

        if (formArea.getVisibility() == View.GONE) {
            return false;
        } else {
            formArea.setVisibility(View.GONE);
            b2 = (Button) mainView.findViewById(R.id.buttonAdd);
            b2.setEnabled(true);
            b2.setText(getString(R.string.new_entry));
            return true;
        }

    }

    protected int provideListLayout() {
        return R.layout.view_projects;
    }

    // open database and add everything to list or its adapter
    @Override
    public void onResume(){
        super.onResume();
        // Opened here and closed in onPause, so every list and form database call expects to run
        // between resume and pause.
        dataSource.open();
        addItemsOnMainList();
    }
    
    @Override
    public void onPause(){
        dataSource.close();
        super.onPause();
    }

    // get data from database as cursor and add to listview
    private void addItemsOnMainList() {


        ResourceCursorAdapter oldAdapter = (ResourceCursorAdapter) getListAdapter();
        setListAdapter( provideMainListAdapter( provideCursorForMainList() ) );
        if (oldAdapter != null) {
            // changeCursor closes the previous cursor
            oldAdapter.changeCursor(null);
        }
    }

    /**
     * Default adapter built on provideListLayout; subclasses can override this and the cursor
     * source to show other columns.
     */
    protected ResourceCursorAdapter provideMainListAdapter(Cursor cursor) {
        return new AdapterTag(getActivity(), provideListLayout(), cursor, 0);
    };

    protected Cursor provideCursorForMainList() {
        return dataSource.getAllRecordsCur();
    };

   
    @Override 
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Cursor itemCursor = (Cursor) l.getItemAtPosition(position);
        
        // Get item from selected adapter item
        T rec = dataSource.cursorToRecord(itemCursor);

        formArea.setVisibility(View.VISIBLE);

        ArrayList<View> fviews = collectFormFields(getFieldSpecs()); 

        setFormFields(getFieldSpecs(), fviews, rec);
        onSetFormFields(true, rec);

        // Get and change button text
        b2 = (Button) mainView.findViewById(R.id.buttonAdd);
        b2.setText(getString(R.string.save));

        editedItemId = rec.get_id();
        editedItem = rec;
    }

    // All views on our form, in the order of the field specs
    protected ArrayList<View> collectFormFields(ArrayList<FieldSpec> specs) {
        ArrayList<View> views = new ArrayList<View>();

        for (FieldSpec spec : specs) {
            View field = mainView.findViewById(spec.resourceId);
            // fails early when a field view is missing from the layout
            field.getClass();

            views.add(mainView.findViewById(spec.resourceId));
        }
        return views;
    }

    /**
     * Requires an adapter to be set already, which addItemsOnMainList does on resume; swapping the
     * cursor also closes the old one.
     */
    protected void refreshMainList() {
        ResourceCursorAdapter adapter = (ResourceCursorAdapter) getListAdapter();
        Cursor newCursor = provideCursorForMainList();
        adapter.changeCursor(newCursor);
        adapter.notifyDataSetChanged();
    }

 }
