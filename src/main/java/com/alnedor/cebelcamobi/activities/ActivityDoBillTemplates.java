/*
 * Shows the stored bill templates and turns a tapped template into a new bill for the last setup
 * and the current operator. When a network is available and the new bill id is positive, the bill
 * goes to step one of finalisation and fiscal reporting (REPORT_BILL). The async task's success
 * comes back through afterTaskFinished, which runs the last fiscalisation step. The three data
 * sources are opened in onResume and closed in onPause. The template list is rebuilt from a fresh
 * cursor on every resume.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.adapters.AdapterDoBillTemplate;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceBillP;
import com.alnedor.cebelcamobi.records.RecordBill;
import com.alnedor.cebelcamobi.records.RecordSetup;
import com.alnedor.cebelcamobi.utils.Command;
import com.alnedor.cebelcamobi.utils.CommandTaskFursCall;

public class ActivityDoBillTemplates extends ListActivity
implements ActivityWithAsyncTask {
	
	ApplicationMy myApp;
	private DataSourceBill dataSource;
    DataSourceBillB dataSourceB;
    DataSourceBillP dataSourceP;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (ApplicationMy)getApplication();

        setContentView(R.layout.activity_do_bill_templates);
        dataSource = new DataSourceBill(this);
        dataSourceB = new DataSourceBillB(this);
		dataSourceP = new DataSourceBillP(this);
		getListView().setLongClickable(true);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
               // Returning true consumes the long press, so no ordinary item click follows it.
               ListView lv = (ListView) parent;
               Cursor c = (Cursor) lv.getItemAtPosition(position);
               dataSource.cursorToRecord(c);
               return true;
            }
        });
        
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
      super.onListItemClick(l, v, position, id);
      Cursor c = (Cursor) l.getItemAtPosition(position);

      // The row cursor is already positioned on the tapped item, so the template record is read
      // from it directly.
      RecordBill temp = dataSource.cursorToRecord(c);
      RecordSetup theSetup = myApp.getLastSetup();

      // The bill is created before the network check, so when offline the bill still exists but is
      // not finalised here.
      long billID = dataSource.createFromTemplate(temp.get_id(), theSetup.get_id(), myApp.state.getId_operator());
      
      // Without a network, the user is only notified.
      if (myApp.isNetworkAvailable()) {
          if (billID > 0) {
              myApp.fiscalisator.finalizeAndMaybeFiscalizeBillStep1(billID, this, dataSourceB, dataSourceP, true, true,
                      CommandTaskFursCall.action.REPORT_BILL, null); }
      } else {
          myApp.notifyNoInternet();
      }
    }

    @Override
	public void onBackPressed() {
	      super.onBackPressed();
       	  finish();
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        dataSource.open();
		dataSourceP.open();
		dataSourceB.open();
		
		// The new adapter is installed before the old one releases its cursor, so the list never
		// shows a closed cursor.
		AdapterDoBillTemplate oldAdapter = (AdapterDoBillTemplate) getListAdapter();
		// The cursor must come from the source just opened above, because onPause closes the
		// sources.
		AdapterDoBillTemplate adapter = new AdapterDoBillTemplate(this, R.layout.view_item_row, dataSource.getAllTemplatesCur(), 0);
		setListAdapter(adapter);
		if (oldAdapter != null) oldAdapter.changeCursor(null); // closes the previous cursor
    }

    @Override
    protected void onPause() {
        super.onPause();
        dataSource.close();
        dataSourceP.close();
        dataSourceB.close();
    }

	@Override
	public void afterTaskFinished(Command mComm1, boolean result) {
		// A failed task leaves the bill without the last step.
		if (result) {
            myApp.fiscalisator.finalizeBillLastStep((CommandTaskFursCall) mComm1, this, true);
		}
	}
      
}
