/*
 * Keeps the payments of a bill in the bill_p table, one row per bill and payment method with an
 * amount. cursorToRecord reads four columns by position and an optional fifth name column, so it
 * works both on plain table rows and on queries that join payment_method. addOrUpdateRecord keeps
 * a single row per bill and method by replacing the amount, and getPaidSum totals the amounts.
 */
package com.alnedor.cebelcamobi.datasources;

import android.content.Context;
import android.database.Cursor;

import com.alnedor.cebelcamobi.RexDataSource;
import com.alnedor.cebelcamobi.records.RecordBillP;

import java.util.ArrayList;
import java.util.List;

public class DataSourceBillP extends RexDataSource<RecordBillP> {

	public DataSourceBillP(Context context) {
        String[] allColumns = { "_id",
                                "id_bill",
                                "id_payment_method",
                                "amount" };

        init(context, allColumns, "bill_p", null);
	}

    @Override
    public RecordBillP cursorToRecord(Cursor cursor) {
        String name = "";
        // Only the joined queries have a fifth column; plain table reads get an empty name.
        if (cursor.getColumnCount() > 4) {
            name = cursor.getString(4);
        }

		RecordBillP record = new RecordBillP(
                cursor.getInt(0),
				cursor.getInt(1),
				cursor.getInt(2),
				cursor.getDouble(3),
                name);

		return record;
	}

    @Override
    public long getId(RecordBillP object) {
        return object.get_id();
    }

    public List<RecordBillP> getAllWPaymentMethods() {
		List<RecordBillP> bpValues = new ArrayList<RecordBillP>();

		Cursor cursor = getAllWPaymentMethodsCur();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			RecordBillP bp = cursorToRecord(cursor); 
			bpValues.add(bp);
			cursor.moveToNext();
		}
		
		cursor.close();
		return bpValues;
	}
	
	public Cursor getAllWPaymentMethodsCur() {
		// Starts from payment_method with a left join, so methods never used appear with null
		// payment fields. A method used on several bills appears once per bill.
		Cursor cursor = database.rawQuery("select bp._id _id, id_bill, pm._id id_payment_method, amount, name " +
				"from payment_method pm " +
	    		"   left join bill_p bp on " +
	    		"   bp.id_payment_method = pm._id " +
	    		"   order by name;", new String[] {});

		return cursor;
	}

    public Cursor getWPaymentMethodsOfCur(long id_bill) {
		// Filters the bill inside the subquery before the left join, so every method still appears
		// for this bill, with a null amount if unpaid. A WHERE on id_bill would drop the unpaid
		// methods.
		Cursor cursor = database.rawQuery("select bp._id _id, id_bill, pm._id id_payment_method, amount, name " +
				"from payment_method pm " +
	    		"   left join (select * from bill_p bp where id_bill = ?) bp on " +
	    		"  bp.id_payment_method = pm._id " +
	    		"   order by name;", 
	    		
	    		new String[] {"" + id_bill});
		
		return cursor;
    }

    public Cursor getRecordsOfCur(long id_bill) {
        Cursor dataCursor = database.rawQuery("select bp.*, pm.name name from bill_p bp " +
    			"join payment_method pm on bp.id_payment_method = pm._id " +
    			"where id_bill = ?;", 
                new String[] {"" + id_bill});

        return dataCursor;
    }

    public ArrayList<RecordBillP> getRecordsOf(long id_bill) {
        ArrayList<RecordBillP> billPValues = new ArrayList<RecordBillP>();
        Cursor billPCursor = getRecordsOfCur(id_bill);
    	
        billPCursor.moveToFirst();
        while (!billPCursor.isAfterLast()) {
            RecordBillP billP = cursorToRecord(billPCursor);
            
            billP.setName(billPCursor.getString(billPCursor.getColumnIndex("name")));

            billPValues.add(billP);
            billPCursor.moveToNext();
        }
        
        // Make sure to close the cursor
        billPCursor.close();
        
        return billPValues;

    }

    public void addOrUpdateRecord(RecordBillP record) {
    	Cursor dataCursor = database.rawQuery("select _id, amount " +
                "from bill_p where id_bill = ? and id_payment_method = ?;",
                new String[]{ "" + record.getId_bill(), "" + record.getId_payment_method() });

    	// Replaces the amount instead of adding to it; a stored 5 and a new 8 leave 8.
    	if (dataCursor.getCount() == 0) {
    		addRecord(record);
		} else {
    		dataCursor.moveToFirst();
    		setAmount(dataCursor.getLong(0), record.getAmount());
		}
    	
    	dataCursor.close();
    }
    
    public void setAmount(long id, double amount) {
    	database.execSQL("update bill_p set amount = ? where _id = ?;", 
    			new String[] {"" + amount, "" + id});
    }
    
    public double getPaidSum(long id_bill) {
        Cursor dataCursor = database.rawQuery("select sum(amount) bp_sum " +
                "from bill_p where id_bill = ?;",
                new String[]{"" + id_bill});
        dataCursor.moveToFirst();

        double bp_sum = dataCursor.getDouble(0);

        dataCursor.close();

        return bp_sum;
    }
    
    public void deleteRecordByIdBill(long id_bill) {
    	// Deletes every payment row of the bill.
    	database.delete(table, "id_bill = " + id_bill, null);
    }
   
}
