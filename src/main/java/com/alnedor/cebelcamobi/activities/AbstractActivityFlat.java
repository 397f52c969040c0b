/*
 * Provides a generic list-plus-form screen for records of type T: the main list is filled from a
 * data source cursor, and a hidden form above it is used both to add and to edit records.
 * Subclasses supply the layout, data source, blank-record factory and a list of FieldSpec entries,
 * which collectFormFields, setFormFields and viewsToMap walk by index so that specs and views stay
 * aligned. Tapping a row loads it into the form, the add button either opens the form or saves it,
 * and a long press on a row asks before deleting. The data source is opened in onResume and closed
 * in onPause, so database calls belong between those two. The form state and the edited record
 * survive rotation through the saved-instance Bundle.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.adapters.AdapterTag;
import com.alnedor.cebelcamobi.datasources.InterfaceDataSourceMy;
import com.alnedor.cebelcamobi.records.InterfaceRecordMy;
import com.alnedor.cebelcamobi.utils.FieldSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractActivityFlat<T extends InterfaceRecordMy> extends TwoThemeListActivity {

    ApplicationMy myApp = null;
    /**
     * A value of 0 means no record is being edited, so submitting the form inserts; a positive
     * value makes the submit path update the record with this id.
     */
    private long editedItemId = 0; // được sử dụng để ghi nhớ các mục được chỉnh sửa khi thay đổi hướng màn hình.
    /**
     * Kept alongside editedItemId so onSaveInstanceState can store its field values as a map.
     */
    protected T editedItem = null;
    InterfaceDataSourceMy<T> dataSource;
    LinearLayout formArea;
    Button addButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (ApplicationMy) getApplication();

        // Must run before the findViewById calls below, which would otherwise return null.
        setContentView(provideMainLayout());

        // Only created here; it is opened later in onResume, so no query may run in onCreate.
        dataSource = provideDataSource();

        formArea = (LinearLayout)findViewById(R.id.formTop);
        formArea.setVisibility(View.GONE); // ẩn các phần hình thức initialy

        addButton = (Button)findViewById(R.id.buttonAdd);
        addButton.setEnabled(true);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Button addUpdateButton = (Button) v;
                // Gathered on every click, in the same order as getFieldSpecs, because the form
                // helpers pair specs and views by index.
                ArrayList<View> formViews = collectFormFields(getFieldSpecs());

                // A hidden form means this press opens an empty form in add mode; a visible form
                // means this press submits it.
                if (formArea.getVisibility() == View.GONE) {
                    // mở khu vực biểu mẫu (bảng bật lên để nhập dữ liệu)
                    editedItemId = 0;
                    editedItem = null;
                    // The blank record from provideRecord("") goes through recordToMap, so every
                    // field is reset to that record's values.
                    setFormFields(getFieldSpecs(), formViews, provideRecord(""));// xóa biểu mẫu
                    addUpdateButton.setText(getString(R.string.add));
                    formArea.setVisibility(View.VISIBLE);
                } else {
                    // thêm vào danh sách chính Tương ứng với việc nhập liệu trong ô nhập liệu
                    // Tạo bản ghi từ các trường biểu mẫu
                    T record = getRecordFromForm(getFieldSpecs(), formViews);
                    // A null record means validation failed; the form stays open and
                    // getRecordFromForm has already shown the error toast.
                    if (record != null) {
                        // getRecordFromForm always starts from a blank record, so the stored id
                        // must be copied onto it before updateRecord can target the right row.
                        if (editedItemId > 0) { // cập nhật cho bản ghi đã chỉnh sửa
                            // nếu editedItemId> 0, có nghĩa là cập nhật
                            record.set_id(editedItemId);
                            dataSource.updateRecord(record);
                            afterUpdateRecord(record);
                            Toast.makeText(getApplicationContext(), "Spremenjen: " + record.getName(), Toast.LENGTH_SHORT).show();
                        } else {
                            dataSource.addRecord(record);
                            afterAddRecord(record);

                            Toast.makeText(getApplicationContext(), "Dodan: " + record.getName(), Toast.LENGTH_SHORT).show();
                        }

                        // The list is refreshed before the form is hidden, so the new or changed
                        // row shows at once.
                        refreshMainList();
                        formArea.setVisibility(View.GONE);
                        addUpdateButton.setText(getString(R.string.new_entry));
                    }
                }
            }
        });

        // While the form is open, a long press inserts the form contents as a new record even in
        // edit mode, leaves the form open and editedItemId unchanged, and does not call
        // afterAddRecord.
        addButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // With the form hidden, the long press does nothing, but it still returns true.
                if (formArea.getVisibility() != View.GONE){
                    ArrayList<View> formViews = collectFormFields(getFieldSpecs());
                    T record = getRecordFromForm(getFieldSpecs(), formViews);
                    if (record != null){
                        dataSource.addRecord(record);
                        refreshMainList();
                        Toast.makeText(getApplicationContext(), "Dodan: " + record.getName(), Toast.LENGTH_SHORT).show();
                    }
                }

                // Returning true consumes the long press, so the normal click handler does not
                // also run.
                return true;
            }
        });

        // cho phép trình nghe dài
        getListView().setLongClickable(true);
        // Thiết lập trình nghe mục này có thể có dialog hỏi để xóa
        final Context activity = this;
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                ListView lView = (ListView) parent;
                // chọn bản ghi để xóa
                Cursor c = (Cursor) lView.getItemAtPosition(position);
                // The record is read from the cursor row now and captured as final, because the
                // dialog callback runs later.
                final T item = dataSource.cursorToRecord(c);

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes deletes, then notifies the hook, shows a toast and requeries; No
                        // only closes the dialog.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                dataSource.deleteRecord(item);
                                afterDeleteRecord(item);
                                Toast.makeText(getApplicationContext(), getString(R.string.deleted_format, item.getName()), Toast.LENGTH_SHORT).show();
                                refreshMainList();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.confirm_delete).setPositiveButton(R.string.yes, dialogClickListener)
                        .setNegativeButton(R.string.no, dialogClickListener).show();

                // Consuming the long press keeps onListItemClick from also opening the row for
                // editing.
                return true;
            }
        });

        // Runs last, after views and listeners are wired but before onResume opens the data
        // source.
        postOnCreate();
    }

    /**
     * Expects the adapter set by addItemsOnMainList; changeCursor swaps in a fresh query and
     * closes the previous cursor.
     */
    protected void refreshMainList(){
        ResourceCursorAdapter adapter = (ResourceCursorAdapter) getListAdapter();
        adapter.changeCursor(provideCursorForMainList());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // let's edit the item
        Cursor c = (Cursor) l.getItemAtPosition(position);
        // Converts the clicked row into a record so its values can be placed in the form.
        T record = dataSource.cursorToRecord(c);

        formArea.setVisibility(View.VISIBLE); // show

        // transfer data to the form
        ArrayList<View> formViews = collectFormFields(getFieldSpecs());
        setFormFields(getFieldSpecs(), formViews, record);
        addButton = (Button)findViewById(R.id.buttonAdd);
        // The button reads "save" so the next click, seeing a visible form, takes the update path.
        addButton.setText(getString(R.string.save));
        // Any positive id sends the next submit to updateRecord instead of addRecord.
        editedItemId = record.get_id(); // store id to remember which record we are editing
        editedItem = record;
    }

    //##################################
    //  Handle orientation changes
    //##################################

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Stored even when 0, so restoring puts back add mode.
        outState.putLong("form_record_id", editedItemId);

        // The map is copied into a HashMap because putSerializable needs a Serializable, while
        // recordToMap only promises a Map.
        if(editedItem != null)
            outState.putSerializable("form_original_record", new HashMap<>(dataSource.recordToMap(editedItem)));

        outState.putBoolean("form_open", formArea.getVisibility() == View.VISIBLE);

        // The button text is saved because it shows whether the open form is in add or save mode.
        outState.putCharSequence("form_button_text", addButton.getText());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Defaults to 0, which means add mode when no id was saved.
        editedItemId = savedInstanceState.getLong("form_record_id", 0);

        // restore the original values stored before activity destruction
        @SuppressWarnings("unchecked") Map<String, String> oldVals = (Map<String, String>) savedInstanceState.getSerializable("form_original_record");
        if (oldVals != null){
            // Rebuilds the record from a blank one plus the saved field map, then applies the
            // saved id with set_id.
            editedItem = dataSource.mapToRecord(provideRecord(""), oldVals);
            editedItem.set_id(editedItemId);
        }

        // restore the form area view and the add button text
        formArea.setVisibility(savedInstanceState.getBoolean("form_open") ? View.VISIBLE : View.GONE);
        // Guarded so a Bundle without the key leaves the text set by the layout.
        if (savedInstanceState.containsKey("form_button_text"))
            addButton.setText(savedInstanceState.getCharSequence("form_button_text"));
    }

    @Override
    public void onBackPressed() {
        formArea = (LinearLayout)findViewById(R.id.formTop);
        // Only a hidden form lets Back leave the screen; an open form is closed first.
        if (formArea.getVisibility() == View.GONE){
            super.onBackPressed();
            finish();
        } else {
            // simulate cancel button click: hide form area
            formArea.setVisibility(View.GONE);
            // also reset add button
            addButton = (Button) findViewById(R.id.buttonAdd);
            // editedItemId is not cleared here; the next press that opens the form resets it to 0.
            addButton.setEnabled(true);
            addButton.setText(getString(R.string.new_entry));
        }
    }

    //##################################
    //  DB management
    //##################################

    @Override
    protected void onResume() {
        // The connection is opened before addItemsOnMainList, whose cursor query needs it.
        super.onResume();
        //open a connection to the database
        dataSource.open();
        //set the list of items on the main list
        addItemsOnMainList();
    }

    @Override
    protected void onPause() {
        // Closed before super.onPause; every onResume reopens it.
        dataSource.close();
        super.onPause();
    }

    //##################################
    //  Cursor management
    //##################################

    private void addItemsOnMainList(){
        // A new adapter is built on each resume, and the old adapter's cursor is released
        // afterwards with changeCursor(null).
        ResourceCursorAdapter oldAdapter = (ResourceCursorAdapter) getListAdapter();
        ResourceCursorAdapter adapter = provideMainListAdapter(provideCursorForMainList());
        setListAdapter(adapter);
        if (oldAdapter != null)
            oldAdapter.changeCursor(null); // closes the previous cursor
    }

    //##################################
    //  Methods that should be overridden in concrete implementations
    //##################################

    protected void postOnCreate(){
        // do nothing
    }

    /**
     * Layout resource set as the content view; it must contain formTop, buttonAdd and the list
     * view.
     */
    protected abstract int provideMainLayout();

    /**
     * Defaults to an AdapterTag built on the provided row layout and cursor.
     */
    protected ResourceCursorAdapter provideMainListAdapter(Cursor c){
        return new AdapterTag(this, provideListLayout(), c, 0); // can be overriden to provide custom non tag adapter
    }

    protected int provideListLayout(){
        return R.layout.view_projects; // default. to be overriden
    }

    /**
     * Default query for the main list; subclasses may narrow it.
     */
    protected Cursor provideCursorForMainList(){
        return dataSource.getAllRecordsCur();
    }

    /**
     * Called once in onCreate; the returned source is reused for all database work.
     */
    protected abstract InterfaceDataSourceMy<T> provideDataSource();

    /**
     * Must return a fresh blank record; it is used to clear the form and as the base for
     * mapToRecord.
     */
    protected abstract T provideRecord(String recordType);

    /**
     * The order of this list fixes the order of the views and map entries used by the form
     * helpers.
     */
    protected abstract ArrayList<FieldSpec> getFieldSpecs();

    //##################################
    //  Methods regarding the form
    //##################################

    // organize the form in a separate data structure so that any type of children table uses much of the same code
    // override for more complicated forms / data sources

    protected ArrayList<View> collectFormFields(ArrayList<FieldSpec> fields){
        // One view per spec, in spec order; a missing id yields a null entry, which setFormFields
        // skips.
        ArrayList<View> formFields = new ArrayList<View>();
        for(FieldSpec field: fields) {
            formFields.add(findViewById(field.resourceId));
        }
        return formFields;
    }

    protected void setFormFields(ArrayList<FieldSpec> fields, ArrayList<View> views, T record){
        // Field values come as strings keyed by spec.key.
        Map<String,String> data = dataSource.recordToMap(record);

        for(int i=0; i<fields.size(); i++){
            FieldSpec spec = fields.get(i);
            if (views.get(i) == null)
                continue;
            switch (spec.viewType){
                case EDITTEXT:
                    ((EditText)views.get(i)).setText(data.get(spec.key));
                    ((EditText)views.get(i)).setError(null); // we reset this such that errors aren't dragged around
                    break;
                // A checkbox is checked only when its value is "1"; recordToMap must give a value
                // for the key, as equals is called on it.
                case CHECKBOX:
                    ((CheckBox)views.get(i)).setChecked(data.get(spec.key).equals("1"));
                    break;
                case SPINNER:
                    ((Spinner)views.get(i)).setSelection(getSpinnerPositionFromValue(spec.key, data.get(spec.key)));
                    break;
            }
        }
    }

    /**
     * Default always selects the first item; subclasses map the stored value to a position.
     */
    protected int getSpinnerPositionFromValue(String key, String value){
        // to be overridden to make it work properly
        return 0;
    }

    /**
     * Reads each view into a string keyed by spec.key, for example a checked CHECKBOX puts "1" and
     * an unchecked one puts "0".
     */
    protected Map<String, String> viewsToMap(ArrayList<FieldSpec> fields, ArrayList<View> views){
        Map<String,String> data = new HashMap<>();
        String val = "";
        for(int i=0; i<fields.size(); i++){
            FieldSpec spec = fields.get(i);
            switch (spec.viewType){
                case EDITTEXT:
                    val = ((EditText)views.get(i)).getText().toString();
                    break;
                case CHECKBOX:
                    val = ((CheckBox)views.get(i)).isChecked()? "1" : "0";
                    break;
                case SPINNER:
                    val = getSpinnerValueFromPosition(spec.key, ((Spinner)views.get(i)).getSelectedItemPosition());
                    break;
                // Any other view type stores an empty string, so every spec still gets a key.
                default:
                    val = "";
                    break;
            }
            data.put(spec.key, val);
        }
        return data;
    }

    /**
     * Default returns "0" for every position; subclasses turn a position into the stored value.
     */
    protected String getSpinnerValueFromPosition(String key, int selectedItemPosition) {
        // to be overridden
        return "0";
    }

    /**
     * Returns null when customValidateViews rejects the views; otherwise it fills the blank record
     * from viewsToMap.
     */
    protected T getRecordFromForm(ArrayList<FieldSpec> fields, ArrayList<View> views){
        T rec = provideRecord("");

        // we check the form validity
        if (customValidateViews(views))
            return dataSource.mapToRecord(rec, viewsToMap(fields, views));
        else {
            Toast.makeText(getApplicationContext(), "Neveljavni vne\u0161eni podatki. Preverite polja!", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Default accepts every form; overrides can reject it, which makes submit keep the form open.
     */
    protected boolean customValidateViews(ArrayList<View> views){
        // here's the method custom validation should be implemented
        return true;
    }

    /**
     * Called after updateRecord and before the toast and the list refresh.
     */
    protected void  afterUpdateRecord(T record){
    }

    /**
     * Called after addRecord on the click path only, not on the long-press insert.
     */
    protected void  afterAddRecord(T record){
    }

    /**
     * Called after deleteRecord, before the toast and the list refresh.
     */
    protected void afterDeleteRecord(T record){
    }
}
