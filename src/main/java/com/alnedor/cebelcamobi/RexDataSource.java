/*
 * Abstract base for per-table SQLite data sources. init stores the table name, column list and
 * sort order and creates the helper; open must then run before any query or write, and close
 * releases the helper. Records reach the database by reflection: recordToMap calls public get and
 * is methods to build a column-to-string map, collectValues picks the configured columns from that
 * map, and mapToRecord goes the other way through setters. Reads hand cursors to the subclass's
 * cursorToRecord. The go* methods run an overridable withOpenDb* hook between open and close.
 * Variant rows live in a companion <table>_variant table and are matched by a SHA-1 hash of the
 * record's column values.
 */
package com.alnedor.cebelcamobi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alnedor.cebelcamobi.datasources.InterfaceDataSourceMy;
import com.alnedor.cebelcamobi.records.InterfaceRecordMy;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base data source for a SQLite table: CRUD operations on records,
 * with record fields mapped to columns through reflection.
 *
 */

public abstract class RexDataSource<T extends InterfaceRecordMy> implements InterfaceDataSourceMy<T> {

    
    /**
     * Null until open runs and not cleared by close, which is why isOpen asks the database object
     * itself instead of only checking for null.
     */
    public SQLiteDatabase database;
    protected PosSQLiteHelper dbHelper;
    /**
     * Projection and write order for every query and insert; each name must equal the lowercased
     * suffix of a getter or is-method, so "price" pairs with getPrice, and "_id" is treated as the
     * key.
     */
    protected String[] columns;
    protected String table;
    /**
     * Passed as ORDER BY to the list queries; null leaves row order to SQLite.
     */
    protected String sortBy;

    /**
     * Must run before open or close, since both go through the helper created here; no database is
     * opened yet.
     */
    public void init(Context context, String[] columns, String table, String sortBy) {
        this.columns = columns;
        this.table = table;
        this.sortBy = sortBy;
        this.dbHelper = new PosSQLiteHelper(context);

    }

    /**
     * getWritableDatabase lets the helper create or upgrade the schema on first use, and it can
     * throw SQLException when the file cannot be opened for writing.
     */
    public void open() throws SQLException {
        this.database = this.dbHelper.getWritableDatabase();
    }

    /**
     * Returns false both before the first open and after close has shut the database.
     */
    public boolean isOpen() {
        if (this.database != null) {
            return this.database.isOpen();
        }
        return false;
    }

    public void close() {
        this.dbHelper.close();
    }

    /**
     * Default hook for go; subclasses override whichever withOpenDb* variants they need, and the
     * rest return these defaults (empty string, zero, false or null).
     */
    public void withOpenDb() {
    }

    public String withOpenDbString() {
        return "";
    }

    public int withOpenDbInt() {
        return 0;
    }

    public long withOpenDbLong() {
        return 0;
    }

    public boolean withOpenDbBoolean() {
        return false;
    }

    public T withOpenDbRecord() {
        return null;
    }
    
    public ArrayList<T> withOpenDbArrayListRecord() {
        return null;
    }    

    /**
     * Brackets the hook with open and close so an override always runs against an open database;
     * each goGet* method follows the same order and hands back the hook's result.
     */
    public void go() {
        this.open();
        this.withOpenDb();
        this.close();
    }

    public int goGetInt() {
        this.open();
        int ret = this.withOpenDbInt();
        this.close();
        return ret;
    }

    public long goGetLong() {
        this.open();
        long ret = this.withOpenDbLong();
        this.close();
        return ret;
    }

    public boolean goGetBoolean() {
        this.open();
        boolean ret = this.withOpenDbBoolean();
        this.close();
        return ret;
    }    
    
    public String goGetString() {
        this.open();
        String ret = this.withOpenDbString();
        this.close();
        return ret;
    }

    public T goGetRecord() {
        this.open();
        T ret = this.withOpenDbRecord();
        this.close();
        return ret;
    }

    public ArrayList<T> goGetArrayListRecord() {
        this.open();
        ArrayList<T> ret = this.withOpenDbArrayListRecord();
        this.close();
        return ret;
    }    

    /**
     * Subclasses supply the record's primary key; delete, update and addVariant build their where
     * clause or link column from it.
     */
    public abstract long getId(T rec);

    /**
     * Exact, case-sensitive match, so only a column named exactly "_id" is left out of inserts,
     * updates and CSV lines.
     */
    public boolean isNotId(String column) {
        return (! column.equals("_id"));
    }

    /**
     * Every public method named get... or is..., inherited ones included, is called with no
     * arguments, so getClass also adds a "class" entry. For is-methods, a result printing as
     * "true" is stored as "1" and any other result as "0"; isActive true gives active=1. For
     * get-methods, toString is stored; getPrice 2.5 gives price=2.5. A null result becomes "", and
     * a failed call stores "--" or "---" so the key is still present.
     */
    public Map<String,String> recordToMap(T rec) {
        Method[] methods = rec.getClass().getMethods();
        String value;
        String type;
        Map<String,String> map = new HashMap<String,String>();
        for (Method method : methods) {
            if (method.getName().startsWith("get") || method.getName().startsWith("is")) {
                type = "";

                try {
                    Object result = method.invoke(rec, null);
                    if (method.getName().startsWith("is")) {
                        type = method.getName().substring(2).toLowerCase();
                        if (result != null) {
                            if (result.toString().equals("true")) {
                                value = "1";
                            } else {
                                value = "0";
                            }
                        } else {
                            value = "";
                        }
                    } else {
                        type = method.getName().substring(3).toLowerCase();
                        if (result != null) {
                            value = result.toString();
                        } else {
                            value = "";
                        }
                    }
                } catch (IllegalAccessException ex) {
                    value = "--";
                } catch (InvocationTargetException ex) {
                    value = "---";
                }

                if (type != "") {
                    map.put(type, value);
                }

            }
        }

        return map;
    }

    /**
     * Short type name used to choose a conversion: primitives keep names such as "int", classes
     * lose their package so java.lang.String becomes "String", and each array level appends "[]",
     * so int[][] gives "int[][]".
     */
    private static String getTypename(Class<?> type) {
        String brackets = "";
        for (; type.isArray(); type = type.getComponentType()) {
            brackets += "[]";
        }

        String name;

        if (type.isPrimitive()) {
            name = type.getName();
        } else {
            name = type.getName();
            // strip the package name
            int ix = name.lastIndexOf('.');
            if (ix != -1) {
                name = name.substring(ix + 1);
            }
        }
        return name + brackets;

    }

    // sets record fields from the map through the matching setters

    public T mapToRecord(T obj, Map<String,String> map) {

        // Each public set method whose lowercased suffix is a map key receives the value parsed to
        // its first parameter type. A boolean setter gets true only for an integer above zero, so
        // "1" gives true and "0" gives false, matching recordToMap's encoding. Other parameter
        // types are logged and left unset. Reflection errors are ignored, while a
        // NumberFormatException from a non-numeric string propagates to the caller.
        for (Method method : obj.getClass().getMethods() ) {
            String field = method.getName().substring(3).toLowerCase();
            if (method.getName().startsWith("set") && map.containsKey(field)) {
                try {
                    String type = getTypename(method.getParameterTypes()[0]);
                    if (type.equals("String")) {
                        method.invoke(obj, map.get(field) );

                    } else if (type.equals("double")) {
                        method.invoke(obj, Double.parseDouble(map.get(field)) );

                    } else if (type.equals("int")) {
                        method.invoke(obj, Integer.parseInt(map.get(field)) );

                    } else if (type.equals("long")) {
                        method.invoke(obj, Long.parseLong(map.get(field)) );

                    } else if (type.equals("boolean")) {
                        method.invoke(obj, Integer.parseInt(map.get(field))>0 ? true : false );

                    } else {
                        Log.i("cebmobi", "RexDataSource didn't convert a value");
                    }
                } catch (IllegalAccessException ex) {
                } catch (InvocationTargetException ex) {
                }

                field = map.get(method.getName().substring(3).toLowerCase());
            }
        }

        return obj;

    }


    /**
     * Leaves _id out of the insert so SQLite assigns it.
     */
    public T addRecord(T rec) {
        return addRecord(rec, false);
    }

    /**
     * last_insert_rowid is per connection, so this reports the most recent insert made through
     * this database handle; its single value is read from column 0.
     */
    public long getLastInsertID() {
        Cursor cursor = this.database.rawQuery("SELECT last_insert_rowid()", null);
        cursor.moveToFirst(); // should be only one value
        long lastid = cursor.getLong(0) ;
        cursor.close();
        return lastid;
    }

    /**
     * With setID false, _id is left out and the row is re-read by the rowid that insert returns.
     * With setID true, the record's own _id is written and is also used for the re-read. The
     * re-read row is returned instead of newRec, so column defaults filled in by the table appear
     * in the result.
     */
    public T addRecord(T newRec, boolean setID) {
        ContentValues values = this.collectValues(newRec, setID);
        long insertId = this.database.insert(table, null, values);
        if (setID) {
          insertId = newRec.get_id();
        }
        Cursor cursor = this.database.query(table,
                this.columns, "_id = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        T addedRec = cursorToRecord(cursor);
        cursor.close();
        return addedRec;
    }


    private ContentValues collectValues(T rec) {
        return this.collectValues(rec, false);
    }

    private ContentValues collectValues(T rec, boolean setID) {
        ContentValues values = new ContentValues();
        Map<String,String> map = recordToMap(rec);
        for (String column : this.columns) {
            if (setID || this.isNotId(column)) {
                values.put(column, map.get(column));
            }
        }
        return values;
    }

    /**
     * Header and value lines both skip _id and follow the columns order, so they line up column by
     * column; a column with no matching getter yields null in a value line.
     */
    public ArrayList<String> recordToCSVLine(T rec, boolean header) {
        ArrayList<String> arr = new ArrayList<String>();
        Map<String,String> map = recordToMap(rec);
        for (String column : this.columns) {
            if (this.isNotId(column)) {
                if (header) {
                    arr.add(column);
                } else {
                    arr.add(map.get(column));
                }
            }
        }
        return arr;
    }

    /**
     * delim goes only between items: ["a","b","c"] with "||" gives "a||b||c", a single item gives
     * itself, and an empty list gives "".
     */
    public String joinArrayList(ArrayList<String> list, String delim) {
        String res = "";
        Iterator it = list.iterator();
        String del = "";
        while(it.hasNext()) {
            String value = (String)it.next();
            res += del + value;
            del = delim;
        }
        return res;
    }

    /**
     * Removes the row whose _id equals getId(r); nothing changes when no row matches.
     */
    public void deleteRecord(T r) {
        this.database.delete(table, "_id " + " = " + this.getId(r), null);
    }

    /**
     * A null where clause makes SQLite delete every row of the table.
     */
    public void deleteAllRecordsIAmSure() {
        this.database.delete(table, null, null);
    }

    public void deleteRecordById(long rId) {
        this.database.delete(table, "_id " + " = " + rId, null);
    }

    /**
     * Writes every configured column except _id, so each non-key column is overwritten, with null
     * where the record has no matching getter.
     */
    public void updateRecord(T rec) {
        ContentValues values = collectValues(rec);
        this.database.update(table, values, "_id " + " = " + this.getId(rec), null);
    }

    /**
     * Rows come in sortBy order and each is converted by cursorToRecord. An empty table yields an
     * empty list because the cursor is already past the last row after moveToFirst.
     */
    public ArrayList<T> getAllRecords() {
        ArrayList<T> records = new ArrayList<T>();

        Cursor cursor = this.getAllRecordsCur();
             
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            records.add(cursorToRecord(cursor));
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return records;
    }

    public Cursor getAllRecordsCur() {
            return this.database.query(table, columns, null, null, null, null, sortBy);

    }

    /**
     * Selects rows whose test_mode lies in 1000..1010 inclusive, so the table must have a
     * test_mode column; the empty argument array matches the absence of placeholders.
     */
    public Cursor getAllTemplatesCur() {
            String selection = "test_mode >= 1000 and test_mode <= 1010";
            String[] selectionArgs = { };
            return this.database.query(table, columns, selection, selectionArgs, null, null, sortBy);
    }

    /**
     * selection must hold exactly one ? placeholder, which is bound to value, for example "name =
     * ?" with "Bolt".
     */
    public ArrayList<T> getAllRecordsBy(String selection, String value) {
        ArrayList<T> records = new ArrayList<T>();

        Cursor cursor = this.getAllRecordsByCur(selection, value);
             
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            records.add(cursorToRecord(cursor));
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return records;
    }


    /**
     * Same loop as getAllRecordsBy, but any number of placeholders are bound in order from
     * selectionArgs.
     */
    public ArrayList<T> getAllRecordsBy2(String selection, String[] selectionArgs) {
        ArrayList<T> records = new ArrayList<T>();

        Cursor cursor = this.getAllRecordsByCur2(selection, selectionArgs);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            records.add(cursorToRecord(cursor));
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return records;
    }

    /**
     * Gives the first match in sortBy order, or null when nothing matches.
     */
    public T getFirstRecordBy(String selection, String value) {
        ArrayList<T> allByField = this.getAllRecordsBy(selection, value);
        if (allByField.size() > 0) {
            return allByField.get(0);
        } else {
            return null;
        }
    }

    /**
     * The returned cursor is left open, so the caller closes it, as getAllRecordsBy does.
     */
    public Cursor getAllRecordsByCur(String selection, String value) {
            String[] selectionArgs = {value};
            Cursor cursor = this.database.query(table, columns, selection,
                    selectionArgs, null, null, sortBy);

            return cursor;
    }

    public Cursor getAllRecordsByCur2(String selection, String[] selectionArgs) {
            return this.database.query(table, columns, selection, selectionArgs, null, null, sortBy);

    }

    public T getRecord(long ID) {
        return this.getRecord(ID, false);
    }

    public T getVariant(long ID) {
        return this.getRecord(ID, true);
    }

    /**
     * isVariant switches the query to the companion table, so for table "item" it reads
     * item_variant; returns null when no row has that _id.
     */
    public T getRecord(long ID, boolean isVariant) {
        Cursor cursor = this.getRecordCur(ID, isVariant);
        cursor.moveToFirst();
        T rec = null;
        if(cursor.getCount() > 0){
            rec = cursorToRecord(cursor);
        } // should actually be only one in the cursor
        cursor.close();
        return rec;
    }

    public abstract T cursorToRecord(Cursor cursor);

    public Cursor getRecordCur(long ID, boolean isVariant) {

            Cursor cursor = this.database.rawQuery("select * from " + this.table +
                    (isVariant?"_variant ":" ") +
                    "where _id = ?;", new String[] { "" + ID });
            return cursor;
    }

    /**
     * Hashes the non-_id column values in columns order joined with "||", so values "a","b" hash
     * the string "a||b". Records with equal column values get equal hashes whatever their ids.
     */
    public String calulateVariantHash(T rec) {

        String serializedRec = this.joinArrayList(this.recordToCSVLine(rec, false), "||");

        return this.sha1Hash(serializedRec);
    }

    /**
     * Looks up the variant row by parent id in id_<table> together with the hash, converts it with
     * cursorToRecord and takes its key through getId; 0 is returned when nothing matches.
     */
    public long findVariantId(long ID, String hash) {

        Cursor cursor = this.findVariantCur(ID, hash);
        cursor.moveToFirst();
        T rec = null;
        if(cursor.getCount() > 0){
            rec = cursorToRecord(cursor);
        } // should actually be only one in the cursor
        cursor.close();
        if (rec != null) {
            return this.getId(rec);
        }
        return 0;
    }


    public Cursor findVariantCur(long ID, String hash) {

        Cursor cursor = this.database.rawQuery("select * from " + this.table +
                "_variant where id_" + this.table + " = ? and hash = ?;", new String[] { "" + ID, hash });
        return cursor;

    }

    /**
     * Stores the record's non-_id columns in <table>_variant plus id_<table>, the parent's key,
     * and the hash. Returns the new row id, or -1 when insert fails.
     */
    public long addVariant(T rec, String hash) {
        ContentValues values = collectValues(rec);
        rec.getClass().getMethods();
        values.put("id_" + this.table, this.getId(rec));
        values.put("hash", hash);
        long insertedId = this.database.insert(this.table + "_variant", null, values);
        return insertedId;
    }

    /**
     * Encodes as UTF-8 before digesting, so the hash does not depend on the platform charset. The
     * result is 40 uppercase hex characters for the 20-byte digest, or null after a printed stack
     * trace when SHA-1 or UTF-8 is unavailable.
     */
    String sha1Hash( String toHash )
    {
        String hash = null;
        try
        {
            MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
            byte[] bytes = toHash.getBytes("UTF-8");
            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();

            hash = bytesToHex( bytes );
        }
        catch( NoSuchAlgorithmException e )
        {
            e.printStackTrace();
        }
        catch( UnsupportedEncodingException e )
        {
            e.printStackTrace();
        }
        return hash;
    }

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Masking with 0xFF turns the signed byte into 0..255 before it is split into high and low
     * nibbles, so byte -1 prints as "FF" and 10 as "0A"; the output is twice the input length.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Needs a name column; returns the first row the query yields, or null when none does.
     */
    public T getRecordByName(String name) {
        Cursor cursor = this.getRecordByNameCur(name);
        cursor.moveToFirst();
        T rec = null;
        if(cursor.getCount() > 0){
            rec = cursorToRecord(cursor);
        } // should actually be only one in the cursor
        cursor.close();
        return rec;
    }

    public Cursor getRecordByNameCur(String name) {

        Cursor cursor = this.database.rawQuery("select *  from " + this.table +
                " where name = ?;", new String[] { "" + name });
        return cursor;
    }

    /**
     * Builds one object per row, keyed by column name, starting from the first row. Integers are
     * stored as long and floats are read through getFloat. NULL and BLOB columns are put as null,
     * which org.json treats as removing the key, so they are absent from the object. A column that
     * throws is logged and skipped, and the cursor is closed at the end, so the caller must not
     * reuse it.
     */
    public static JSONArray cursorToJSONArray(Cursor cursor) {

        JSONArray resultSet = new JSONArray();
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            int totalColumn = cursor.getColumnCount();
            JSONObject rowObject = new JSONObject();

            for (int i = 0; i < totalColumn; i++) {
                if (cursor.getColumnName(i) != null) {
                    try {
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_NULL:
                                rowObject.put(cursor.getColumnName(i),
                                        null);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                rowObject.put(cursor.getColumnName(i),
                                        cursor.getLong(i));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                rowObject.put(cursor.getColumnName(i),
                                        cursor.getFloat(i));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                rowObject.put(cursor.getColumnName(i),
                                        cursor.getString(i));
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                // blobs are not exported
                                rowObject.put(cursor.getColumnName(i),
                                        null);
                                break;
                        }

                    } catch (Exception e) {
                        Log.d("RexDataSource", e.getMessage());
                    }
                }
            }
            resultSet.put(rowObject);
            cursor.moveToNext();
        }
        cursor.close();
        return resultSet;
    }

}
