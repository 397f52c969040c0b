/*
 * Abstract base for per-table SQLite data sources whose DST parameter names the concrete subclass,
 * which lets open1 return the subclass type for chained calls. init stores table, columns and sort
 * order and creates the helper, and open or open1 must run before any query. doIt wraps the
 * callOnDo hook between open and close. Records become column maps through their get methods and
 * come back through setters, and collectValues picks the non-_id columns for inserts and updates.
 * Variant rows in <table>_variant are matched by parent id plus a SHA-1 hash of the record's
 * column values.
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

/**
 * Data source to operate with SQLite database, especially crud operations on records
 *
 */

public abstract class RexDataSource2<T extends InterfaceRecordMy, DST extends RexDataSource2<T,DST>> implements InterfaceDataSourceMy<T> {

    /**
     * Protected, so only subclasses and same-package code reach it; null until open or open1 runs.
     */
    protected SQLiteDatabase database;
    protected PosSQLiteHelper dbHelper;
    protected String[] columns;
    protected String table;
    protected String sortBy;

    public void init(Context context, String[] columns, String table, String sortBy) {
        this.columns = columns;
        this.table = table;
        this.sortBy = sortBy;
        this.dbHelper = new PosSQLiteHelper(context);
    }

    /**
     * Opens like open but returns this cast to DST, which matches only when the subclass passes
     * itself as DST, so ds.open1().getAllRecords() works in one expression.
     */
    public DST open1() throws SQLException {
        this.database = this.dbHelper.getWritableDatabase();
        return (DST)this;
    }

    public void open() throws SQLException {
        this.database = this.dbHelper.getWritableDatabase();
    }

    public abstract T cursorToRecord(Cursor cursor);

    public void close() {
        this.dbHelper.close();
    }

    /**
     * callOnDo does nothing unless overridden, so doIt alone just opens and closes the database.
     */
    public void doIt() {
        this.open();
        this.callOnDo();
        this.close();
    }

    public void callOnDo() {

    }

    public abstract long getId(T rec);

    public boolean isNotId(String column) {
        return (! column.equals("_id"));
    }

    /**
     * Only methods starting with get are read, so a value exposed as isX adds no key. Each get
     * method, getClass included, is called with no arguments, and its toString is stored under the
     * lowercased suffix, with "" for null and "--" or "---" when the call fails.
     */
    public Map<String,String> recordToMap(T rec) {
        Method[] methods = rec.getClass().getMethods();
        String t;
        Map<String,String> map = new HashMap<String,String>();
        for (Method method : methods) {
            if (method.getName().startsWith("get")) {

                try {
                    Object result = method.invoke(rec, null);
                    if (result != null) {
                        t = result.toString();
                    } else {
                        t = "";
                    }
                } catch (IllegalAccessException ex) {
                    t = "--";
                } catch (InvocationTargetException ex) {
                    t = "---";
                }

                map.put(method.getName().substring(3).toLowerCase(), t);

            }
        }

        return map;
    }

    /**
     * Each array level adds "[]" and classes drop their package, so a String parameter yields
     * "String" and primitives keep names such as "long".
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

        // Each set method whose lowercased suffix is a map key receives the parsed value: double,
        // int and long through their parse methods, and boolean as true only for an integer above
        // zero, so "2" gives true and "0" false. Other types are logged and skipped, reflection
        // errors are ignored, and NumberFormatException from a non-numeric string propagates.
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
                        method.invoke(obj, Integer.parseInt(map.get(field)) > 0 );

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
     * _id is never written, so SQLite assigns it, and the row is read back by the returned rowid.
     * Null comes back when no row is found, as when insert fails and returns -1.
     */
    public T addRecord(T newRec) {
        ContentValues values = this.collectValues(newRec);
        long insertId = this.database.insert(table, null, values);
        Cursor cursor = this.database.query(table,
                this.columns, "_id = " + insertId, null,
                null, null, null);
        T addedRec = null;
        if (cursor.moveToFirst()) {
            addedRec = cursorToRecord(cursor);
        }
        cursor.close();
        return addedRec;
    }


    /**
     * Skips _id; a column with no matching getter is put as null, so updateRecord writes null into
     * it.
     */
    private ContentValues collectValues(T rec) {
        ContentValues values = new ContentValues();
        Map<String,String> map = recordToMap(rec);
        for (String column : this.columns) {
            if (this.isNotId(column)) {
                values.put(column, map.get(column));
            }
        }
        return values;
    }

    /**
     * Header and value lines skip _id in the same order, so they line up; missing getters give
     * null values.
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
     * delim goes only between items: ["x","y"] with "||" gives "x||y", and an empty list gives "".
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

    public void deleteRecord(T r) {
        this.database.delete(table, "_id " + " = " + this.getId(r), null);
    }

    public void deleteRecordById(long rId) {
        this.database.delete(table, "_id " + " = " + rId, null);
    }

    public void updateRecord(T rec) {
        ContentValues values = collectValues(rec);
        this.database.update(table, values, "_id " + " = " + this.getId(rec), null);
    }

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
            return this.database.query(table,
                    columns, null, null, null, null, sortBy);

    }

    public T getRecord(long ID) {
        return this.getRecord(ID, false);
    }

    public T getVariant(long ID) {
        return this.getRecord(ID, true);
    }

    /**
     * isVariant reads <table>_variant instead of the table itself; returns null when no row has
     * that _id.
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

    public Cursor getRecordCur(long ID, boolean isVariant) {

            Cursor cursor = this.database.rawQuery("select * from " + this.table +
                    (isVariant?"_variant ":" ") +
                    "where _id = ?;", new String[] { "" + ID });
            return cursor;
    }

    /**
     * Non-_id values in columns order, joined by "||" and hashed, so equal column values give
     * equal hashes whatever the ids.
     */
    public String calulateVariantHash(T rec) {

        String serializedRec = this.joinArrayList(this.recordToCSVLine(rec, false), "||");

        return this.sha1Hash(serializedRec);
    }

    /**
     * Matches by parent id in id_<table> and by hash, then returns the variant's key via getId, or
     * 0 when none matches.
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
     * Adds the parent key under id_<table> and the hash to the record's non-_id columns; returns
     * the new row id, or -1 when insert fails.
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
     * UTF-8 encoding keeps the digest independent of the platform charset; yields 40 uppercase hex
     * characters, or null when SHA-1 or UTF-8 is unavailable.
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
     * & 0xFF maps signed bytes to 0..255 before the nibble split, so -1 becomes "FF" and 10
     * becomes "0A".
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

}
