/*
 * Stores catalogue items in the item table and builds them either from database rows or from JSON
 * objects in one of three layouts. The layout is chosen by the FORMAT_ constants. Several cursor
 * queries feed list views. They return the same column shape plus a computed bruto_price, and they
 * can show tags as pseudo-items with _id 0. addUpdateItems merges a batch into the table, matching
 * items by name.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSourceJSON;
import com.alnedor.cebelcamobi.records.RecordItem;
import com.alnedor.cebelcamobi.utils.ApiTextDecoder;
import com.alnedor.cebelcamobi.utils.MyUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSourceItem extends RexDataSourceJSON<RecordItem> {

    /**
     * These values select the JSON layout in JSONObjToRecord. Any other value makes it return
     * null.
     */
    public static final int FORMAT_ITEM = 1;
    public static final int FORMAT_SERVICE = 2;
    public static final int FORMAT_ITEM2 = 3;

    public DataSourceItem(Context context) {

        super();

        String[] columns = new String[] {
                "_id",
                "name",
                "tax",
                "price",
                "tag",
                "barcode",
                "net_price_mode",
                "weighted",
                "hidden",
                "barcode_qty",
        };

        init(context, columns, "item", "name");
    }

    // ==============================
    //      ITEM FROM CURSOR
    // ==============================

    @Override
    public RecordItem cursorToRecord(Cursor cursor) {

        // The four flags are stored as integers, and any value above 0 counts as true.
        RecordItem rec = new RecordItem(
                cursor.getLong(0),				//_id
                cursor.getString(1),	        //name
                cursor.getDouble(2),	        //tax
                cursor.getDouble(3),	        //price
                cursor.getString(4),
                cursor.getString(5),	        //barcode
                cursor.getInt(6) > 0,           //net_price_mode
                cursor.getInt(7) > 0,           //weighted
                cursor.getInt(8) > 0,           //hidden
                cursor.getInt(9) > 0            //barcode_qty
        );

        return rec;
    }

    // ==============================
    //      ITEM FROM JSON OBJECT
    // ==============================

    @Override
    public RecordItem JSONObjToRecord(int format, JSONObject obj) throws JSONException {

        RecordItem rec = null;

        if (format == FORMAT_ITEM) {

            // A plain item takes its name from the decoded "code". net_price_mode and hidden
            // always start false. obj.getString and obj.getInt throw JSONException when a key is
            // missing.
            rec = new RecordItem(
                    obj.getLong("id"),					//_id
                    ApiTextDecoder.decode(obj.getString("code")),			//name
                    obj.getDouble("tax"),		//tax
                    obj.getDouble("price"),				//price
                    obj.getString("tags").trim(),
                    obj.getString("ean_code"),			//barcode
                    false,
                    obj.getInt("weighted_item") > 0,	//weighted
                    false,
                    obj.getInt("weight_in_ean") > 0 			//barcode_qty
            );

        } else if (format == FORMAT_ITEM2) {

            // The name joins the decoded code and description: code "A1" with descr "Apple"
            // becomes "A1: Apple".
            rec = new RecordItem(
                    obj.getLong("id"),					//_id
                    ApiTextDecoder.decode(obj.getString("code")) + ": " +
                    ApiTextDecoder.decode(obj.getString("descr")),			//name
                    obj.getDouble("tax"),		//tax
                    obj.getDouble("price"),				//price
                    obj.getString("tags").trim(),
                    obj.getString("ean_code"),			//barcode
                    false,
                    obj.getInt("weighted_item") > 0,	//weighted
                    false,
                    obj.getInt("weight_in_ean") > 0 			//barcode_qty
            );
        } else if (format == FORMAT_SERVICE) {

            // A service takes its tax from "vat" rather than "tax", and its name from the decoded
            // object_title after parseOutItemName. It is never weighted and never has a quantity
            // in its barcode.
            rec = new RecordItem(
                    obj.getLong("id"),					//_id
                    MyUtils.parseOutItemName(ApiTextDecoder.decode(obj.getString("object_title"))),			//name
                    obj.getDouble("vat"),		//tax
                    obj.getDouble("price"),				//price
                    obj.getString("tags").trim(),
                    obj.getString("ean_code"),			//barcode
                    false,
                    false,
                    false,
                    false
            );
        }

        return rec;
    }

    // ==============================
    //      ITEM ID
    // ==============================

    @Override
    public long getId(RecordItem item) {
        return item.get_id();
    }

    // ==============================
    //      GET CURSOR FOR ALL
    //          WITH TAGS
    // ==============================

    public Cursor getAllRecordsAndTagsCur(String selected_tag) {

        Cursor cur = null;

        // bruto_price raises the net price by the tax percentage. Only visible items in the chosen
        // tag are listed, sorted by name.
        String query_items_only = "select _id, name, tax, price, tag, '' barcode, 0 net_price_mode, weighted, hidden, price * (1 + tax/100) bruto_price from item where tag = ? and hidden = 0 order by name";
        // The first part makes one row per distinct tag, with _id 0 and the tag wrapped as "[ tag
        // ]", so callers can tell tags from items by the zero id. The union then adds visible
        // untagged items. The final order by name sorts the whole union.
        String query_all_with_tags = "select 0 _id, '[ ' || tag || ' ]' name, 0 tax, 0 price, '' tag, '' barcode, 0 net_price_mode, 0 weighted, 0 hidden, 0 bruto_price from item where tag != '' group by name " +
                " union select _id, name, tax, price, tag, '' barcode, 0 net_price_mode, weighted, hidden, price * (1 + tax/100) bruto_price from item where tag = '' and hidden = 0 order by name;";

        // An empty tag means the top level. selected_tag must not be null, or isEmpty throws.
        if (selected_tag.isEmpty()) {
            cur = database.rawQuery(query_all_with_tags, new String[]{});
        } else {
            cur = database.rawQuery(query_items_only, new String[]{selected_tag});
        }

        return cur;
    }


    // ==============================
    //      GET CURSOR FOR ALL WITH FILTER
    // ==============================

    public Cursor getAllRecordsCur2(String selected_tag, String filter) {

        // The always-true "1 = 1" keeps the where clause valid when no filter is given. A filter
        // becomes a substring match, so "cola" is bound as "%cola%".
        String filter_text = "1 = 1";
        ArrayList<String> filter_args = new ArrayList<String>();

        if (!filter.isEmpty()) {
            filter_text = "name like ?";
            filter_args.add("%" + filter + "%");
        }

        String query_items_only = "select _id, name, tax, price, tag, '' barcode, 0 net_price_mode, weighted, hidden, price * (1 + tax/100) bruto_price from item where tag = ? and " + filter_text + " and hidden = 0 order by tag, name;";
        String query_all_with_filter = "select _id, name, tax, price, tag, '' barcode, 0 net_price_mode, weighted, hidden, price * (1 + tax/100) bruto_price from item where " + filter_text + " and hidden = 0 order by tag, name;";

        Cursor cur = null;

        if (selected_tag.isEmpty()) {
            cur = database.rawQuery(query_all_with_filter, filter_args.toArray(new String[0]));
        } else {
            // tag parameter comes before the filter parameter
            filter_args.add(0, selected_tag);
            cur = database.rawQuery(query_items_only, filter_args.toArray(new String[0]));
        }

        return cur;
    }

    // ==============================
    //      GET CURSOR FOR ALL TAGS
    // ==============================

    public Cursor getAllTagsCur() {

        // Each distinct tag among visible items becomes a row whose name column holds the tag text
        // and whose other columns are fixed defaults.
        String query_tags_only = "select 0 _id, tag name, 0 tax, 0 price, '' tag, '' barcode, 0 net_price_mode, 0 weighted, 0 hidden, 0 bruto_price from item where tag != '' and hidden = 0 group by name order by tag ";

        Cursor cur = database.rawQuery(query_tags_only, new String[]{});

        return cur;
    }

    public ArrayList<RecordItem> getAllTags() {

        ArrayList<RecordItem> ret = new ArrayList<RecordItem>();

        Cursor cur = getAllTagsCur();

        cur.moveToFirst();

        while (!cur.isAfterLast()) {

            // The tag rows share the item column layout, so cursorToRecord turns each one into a
            // RecordItem with _id 0 and the tag text as its name.
            ret.add(cursorToRecord(cur));
            cur.moveToNext();
        }

        cur.close();

        return ret;
    }

    public ArrayList<String> addUpdateItems(ArrayList<RecordItem> items) {

        int added = 0;
        int updated = 0;

        for (RecordItem item : items) {

            // Items are matched by name, not by their incoming id.
            RecordItem record = getRecordByName(item.getName());

            if (record == null) {

                addRecord(item);
                added++;
            } else {

                // The stored row's id replaces the incoming one, so the update hits the existing
                // row. For example, 3 new items and 2 known ones return ["3", "2"].
                item.set_id(record.get_id());
                updateRecord(item);
                updated += 1;
            }
        }

        return new ArrayList<String>(Arrays.asList(String.valueOf(added), String.valueOf(updated)));
    }
}
