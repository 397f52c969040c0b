/*
 * Account screen for linking the app to the invoicing server, showing plan and sync status.
 * Signing in validates email and password, then hands them with the push token to a TaskApiCall,
 * and this activity is its callback target. Unregistering overwrites the stored server token, and
 * a ping button reports to the server. After any task finishes, the bill count, plan text and the
 * choice between registered and unregistered layouts are recomputed from application state.
 */
package com.alnedor.cebelcamobi.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.ClockerToServer;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.TaskApiCall;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.datasources.DataSourceFirm;
import com.alnedor.cebelcamobi.records.RecordAccount;
import com.alnedor.cebelcamobi.services.MyFirebaseInstanceIDService;
import com.alnedor.cebelcamobi.utils.Command;
import com.alnedor.cebelcamobi.utils.RawValidator;

public class ActivityAccount extends TwoThemeActivity implements ActivityWithAsyncTask {

		/**
		 * Each field is assigned twice in onCreate: first the sign-in and sign-up buttons, then
		 * the unregister and ping buttons; the listeners set on the first pair remain attached.
		 */
		Button b2, b3;
        private DataSourceFirm dataSource;
    	private ApplicationMy myApp;

        @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.myApp = (ApplicationMy) this.getApplication();
                dataSource = new DataSourceFirm(this);

		setContentView(R.layout.activity_account);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		
		final ActivityAccount activity = this;

		b2 = (Button) findViewById(R.id.btSignin);

		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// With 3 as the minimum, a password must pass lengthMoreThan(3), and the error
				// message asks for at least 4 characters.
				boolean valid = customValidateViews(3); // password must be longer than 3 characters

				if (valid) {
                                    // The firm data source is opened only around starting the
                                    // sign-in call and closed right after starting it.
                                    dataSource.open();

                                    RecordAccount currentRecordAccount = new RecordAccount(((EditText) findViewById(R.id.etEmail)).getText().toString(), ((EditText) findViewById(R.id.etPassword)).getText().toString(), 0);

                                    TaskApiCall main = new TaskApiCall(myApp);

                                    // Passing the activity lets the task report back through
                                    // afterTaskFinished, which refreshes plan text and layout.
                                    main.execute_signin(activity, currentRecordAccount.getEmail(), currentRecordAccount.getPassword(), MyFirebaseInstanceIDService.loadToken(myApp));

                                    dataSource.close();


                                }
			}
		});

		b3 = (Button) findViewById(R.id.btSignup);

		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.invoicing-app.example/sign-up-si.html?mobi"));
		        startActivity(intent);

			}
		});

		// Unregister
		b2 = (Button) findViewById(R.id.buttonUnregister);
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Overwrites the stored server token, then setLayoutStates re-evaluates
				// areWeLinkedToServer to switch the visible panel.
				myApp.saveInvfoxToken("");
                setLayoutStates();
			}
		});

		// ToServer
		b3 = (Button) findViewById(R.id.buttonPingServer);
		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The activity is passed as well as the application so the request can report back
				// to this screen.
				ClockerToServer.clockToServer(myApp, activity, true);
			}
		});

        updatePlanText();
        loadData();
        setLayoutStates();
	}

    protected void updatePlanText() {

        // The count comes from an anonymous DataSourceBill whose overridden withOpenDbInt returns
        // countInLast31DaysCur, and goGetInt yields that value.
        int numOfInvDraft = new DataSourceBill(this.getApplicationContext()) {

            @Override
            public int withOpenDbInt() {
                return countInLast31DaysCur(); // Value Returned
            }
        }.goGetInt();

        TextView tv;
        tv = ((TextView)findViewById(R.id.textViewBillCount));
        tv.setText(getString(R.string.bills_last_30_days, numOfInvDraft));

        int p = myApp.getAppPlan();
        String planName;

        // Plan codes 1 to 3 map to named tiers; any other value, including 0, shows "/".
        switch(p) {
            case 1:
                planName = "Mini (do 25 računov / mesec)";
                break;
            case 2:
                planName = "Plus (do 1000 računov / mesec)";
                break;
            case 3:
                planName = "Mega (do 3000 računov / mesec)";
                break;
            default:
                planName = "/";
        }

        ((TextView)this.findViewById(R.id.textViewAppPlanValue)).setText(planName);

        String planBackoffice = (myApp.getBackofficeActive() > 0 ? "Aktiven" : "Ni aktiven");
        ((TextView)this.findViewById(R.id.textViewBackofficeValue)).setText(planBackoffice);

        // Over the Mini plan limit
        if ((numOfInvDraft > 25) && (myApp.getAppPlan() == 1)) {
            tv.setTextColor(Color.RED);
            tv.setText(tv.getText() + " - PROSIMO NADGRADITE");
        } else {
            tv.setTextColor(Color.GREEN);
        }

        updateLastBillSyncText();
    }

    protected void updateLastBillSyncText() {
        // A two-element array is used because the anonymous subclass below cannot assign to
        // ordinary local variables, only to elements of an effectively final one.
        final String[] lastSyncData = new String[2];
        
        new DataSourceBill(this.getApplicationContext()) {
            @Override
            public void withOpenDb() {
                lastSyncData[0] = getLastBillSyncDatetime();
                lastSyncData[1] = getLastBillSyncResponse();
            }
        }.go();
        
        String lastSync = lastSyncData[0];
        String lastResponse = lastSyncData[1];
        
        TextView tv = ((TextView)this.findViewById(R.id.textViewLastBillSync));
        
        if (lastSync != null && !lastSync.isEmpty()) {
            String syncText = "Zadnja sinhronizacija: " + ApplicationMy.formatSQLiteDateTimeToLocal(lastSync, 3);
            
            // Check if there's an error response
            if (lastResponse != null && lastResponse.startsWith("ERROR:")) {
                syncText += "\n" + lastResponse;
                tv.setTextColor(Color.RED);
            } else {
                tv.setTextColor(Color.GREEN);
            }
            
            tv.setText(syncText);
        } else {
            // A null or empty last-sync time means no sync is recorded, shown in grey.
            tv.setText(getString(R.string.bills_not_synced));
            tv.setTextColor(Color.GRAY);
        }
    }

	/**
	 * Checks both fields, so both can show an error at once; the email must be non-empty and look
	 * like an address, and the password must be non-empty and pass lengthMoreThan with the given
	 * minimum.
	 */
	protected boolean customValidateViews(int minPasswordLength) {
		

		boolean valid = true;

		EditText et;

		et = (EditText) findViewById(R.id.etEmail);
		String toValidate = et.getText().toString();
		if (!RawValidator.required(toValidate)) {
			et.setError("Obvezen vnos");
			valid = false;
		} else if (!RawValidator.isValidEmail(toValidate)) {
			et.setError("Ni videti e-poštni naslov");
			valid = false;
		}

		et = (EditText) findViewById(R.id.etPassword);
		toValidate = et.getText().toString();
		if (!RawValidator.required(toValidate)) {
			et.setError("Obvezen vnos");
			valid = false;
		} else if (!RawValidator.lengthMoreThan(toValidate, minPasswordLength)) {
			et.setError("Vnesite vsaj " + (minPasswordLength + 1) + " znake.");
			valid = false;
		} 

		return valid;
	}

    /**
     * Exactly one of the two panels is visible: the registered panel when areWeLinkedToServer is
     * true for the application, otherwise the sign-in panel.
     */
    private void setLayoutStates() {
        LinearLayout btSignin = (LinearLayout) this.findViewById(R.id.layoutRegister);
        LinearLayout btUnregister = (LinearLayout) this.findViewById(R.id.layoutRegistered);

        if( ApplicationMy.areWeLinkedToServer(myApp) ) {
            btSignin.setVisibility(View.GONE);
            btUnregister.setVisibility(View.VISIBLE);
        } else {
            btSignin.setVisibility(View.VISIBLE);
            btUnregister.setVisibility(View.GONE);
        }
    }
    
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    
	    // The action bar's home arrow, enabled in onCreate, closes this screen.
	    if (id == android.R.id.home) {
	        finish();
	        return true;
	    }
	    
	    return super.onOptionsItemSelected(item);

	}

    public void loadData() {
    }

    // AFTER TASK FINISHED --------------------------------------------------------------------------------------------
	@Override
	public void afterTaskFinished(Command command, boolean success) {
				
        updatePlanText();
        setLayoutStates();
	}
}
