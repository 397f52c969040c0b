/*
 * Runs the point-of-sale screen in one of three layouts chosen in onCreate from the pos_mode extra
 * and the use_pos1_single_screen preference: tab child activities under a LocalActivityManager, a
 * single screen driven by manager objects, or a taxi screen. The Bluetooth manager and the scale
 * wrapper are kept on ApplicationMy, so a later instance reuses them; on resume the scale wrapper
 * gets the shop manager that weighed items are added through. Activity results go, in order, to QR
 * order handling, the payment tab, PaymentHelper and finally BluetoothHelper. The current bill and
 * table ids live in app.state; menu actions and QR orders reset or set them, then refresh
 * whichever cart view exists. In the non-tabbed modes the bill data sources are opened on resume
 * and closed on pause.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.BlueToothWrap;
import com.alnedor.cebelcamobi.LibelaScale;
import com.alnedor.cebelcamobi.ManagerPOS1Cart;
import com.alnedor.cebelcamobi.ManagerPOS1Payment;
import com.alnedor.cebelcamobi.ManagerPOS1Shop;
import com.alnedor.cebelcamobi.ManagerPOS1SingleScr;
import com.alnedor.cebelcamobi.ManagerPOS1Taxi;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.TaskExternApiCall;
import com.alnedor.cebelcamobi.bluetooth.BluetoothManager;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceBillP;
import com.alnedor.cebelcamobi.helpers.Android16Insets;
import com.alnedor.cebelcamobi.helpers.BluetoothHelper;
import com.alnedor.cebelcamobi.helpers.DialogHelper;
import com.alnedor.cebelcamobi.helpers.NotificationHelper;
import com.alnedor.cebelcamobi.helpers.PaymentHelper;
import com.alnedor.cebelcamobi.records.RecordBill;
import com.alnedor.cebelcamobi.records.RecordBillB;
import com.alnedor.cebelcamobi.records.RecordBillP;
import com.alnedor.cebelcamobi.records.RecordItem;
import com.alnedor.cebelcamobi.services.CheckForProposalService;
import com.alnedor.cebelcamobi.utils.Command;
import com.alnedor.cebelcamobi.utils.TableUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Main POS screen. Coordinates shop, cart and payment flows.
 *
 * What it does:
 * - In tabbed mode (default) it hosts ActivityPOS1Shop / ActivityPOS1Cart / ActivityPOS1Payment
 *   as tabs of a TabHost through a LocalActivityManager.
 * - In single-screen mode it hosts ManagerPOS1Shop / ManagerPOS1Cart / ManagerPOS1Payment /
 *   ManagerPOS1SingleScr directly in activity_pos1_singlescreen.
 * - In taxi mode it hosts ManagerPOS1Payment + ManagerPOS1Taxi in activity_pos1_taxi.
 * - Owns the BlueToothWrap instance used for the scale and adds weighed items to the bill.
 * - Updates the printer connect/disconnect menu item on Bluetooth state changes.
 * - Refreshes the unfiscalized and alternative notifications on resume.
 * - Handles QR code orders and online order proposals.
 * - Saves a pending payment to the instance state and restores it in onCreate.
 */
public class ActivityPOS1 extends TwoThemeActivity implements ActivityWAfterAddAction, ActivityWithAsyncTask,
		CheckForProposalService.ServiceCallback,
		BluetoothManager.BluetoothCallback
{
    /**
     * Log tag used for the activity-result trace and the QR content log.
     */
    public static final String LOG_TAG = "CebelcaPOS";
	public static final boolean DEBUG  = true;
	public final static int REQUEST_CONNECT_DEVICE_SCALE = 2003;

	/**
	 * All three helpers, and bluetoothHelper, are built first in onCreate, because
	 * finishDialogNoBluetooth later in onCreate already needs bluetoothHelper.
	 */
	private DialogHelper dialogHelper;
	private NotificationHelper notificationHelper;
	private PaymentHelper paymentHelper;

	// The BlueToothWrap instance is created only once and kept in the application object,
	// this activity keeps a handle to it.
	public BlueToothWrap blueToothWrap = null;

	// Bluetooth management (centralized)
	private BluetoothManager bluetoothManager;
	/**
	 * Handles permissions, enabling, connecting, sending and activity results for Bluetooth on
	 * behalf of this activity and the shared blueToothWrap.
	 */
	private BluetoothHelper bluetoothHelper;

	// Online order proposal checking service.
	private CheckForProposalService checkNewOrderService;
	private boolean     mEnablingBT;
	/**
	 * Null means online order checking is off; the toggle menu item creates it to start checking
	 * and clears it to stop.
	 */
	private Intent      proposalServiceIntent;

	/**
	 * Created only in setupTabs, so it stays null in single-screen and taxi modes; every lifecycle
	 * call through it is guarded by a null check.
	 */
	private LocalActivityManager mlam;
    /**
     * Worked out in onCreate. Example: preference off and pos_mode "normal" gives true; preference
     * on gives false; pos_mode "taxi" gives false whatever the preference says.
     */
    public boolean tabbedActivityMode = true;
    /**
     * Which managers exist depends on the mode: tabbed leaves all five null; single screen sets
     * shop, cart, payment and single; taxi sets only payment and taxi. Most methods below test for
     * null instead of testing the mode.
     */
    public ManagerPOS1Shop managerShop = null;
    public ManagerPOS1Cart managerCart = null;
    public ManagerPOS1Payment managerPayment = null;
    public ManagerPOS1SingleScr managerSingle = null;
    public ManagerPOS1Taxi managerTaxi = null;
    /**
     * Created only in taxi and single-screen modes, or lazily by processQRCodeOrder; in tabbed
     * mode they stay null unless a QR order was processed.
     */
    private DataSourceBillP dataSourceP = null;
    private DataSourceBillB dataSourceB = null;
	// Child activities of the tabs
	private ActivityPOS1Shop activityPOS1Shop;
	/**
	 * Filled from the LocalActivityManager after the tabs are started; they remain null outside
	 * tabbed mode.
	 */
	private ActivityPOS1Cart activityPOS1Cart;
	private ActivityPOS1Payment activityPOS1Payment;
	/**
	 * Pending payment kept across activity recreation: written to the bundle in
	 * onSaveInstanceState, rebuilt in onCreate, and handed to PaymentHelper before each activity
	 * result is checked.
	 */
	private RecordBillP recordBillPItem;
	public RecordBillP getRecordBillPItem() { return recordBillPItem; }
	/**
	 * Taken in onCreateOptionsMenu; while it is still null, Bluetooth state changes update only
	 * the title, not the menu item.
	 */
	private MenuItem mMenuItemConnect;
	/**
	 * Same object as this, kept so that anonymous classes and tasks can reach the activity as
	 * ActivityWithAsyncTask.
	 */
	private Activity pthis;

	// ServiceConnection for auto-check service
	private boolean isBound = false;
	/**
	 * Bound to the main looper. It is handed to the proposal service and wraps the notification
	 * update, so the TextView is changed only on the UI thread.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The cast assumes the binder comes from CheckForProposalService, the only service
			// this connection is bound to.
			CheckForProposalService.LocalBinder localBinder = (CheckForProposalService.LocalBinder) binder;
			checkNewOrderService = localBinder.getService();
			// From here the service reports waiting proposals through
			// refreshProposalWaitingNotification on this activity.
			checkNewOrderService.setCallback((CheckForProposalService.ServiceCallback) ActivityPOS1.this);
			checkNewOrderService.setHandler(uiHandler);
			// This flag gates every unbindService call, so the connection is never unbound twice,
			// whether on stop or in onDestroy.
			isBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			isBound = false;
		}
	};

	private SharedPreferences mPrefs;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		bluetoothHelper = new BluetoothHelper(this, this);
		dialogHelper = new DialogHelper(this);
		notificationHelper = new NotificationHelper(this);
		paymentHelper = new PaymentHelper(this);

		// Restore a pending payment saved in onSaveInstanceState
		if (savedInstanceState != null && savedInstanceState.containsKey("pending_payment_bill")) {
			// The bill key stands in for the whole set written by onSaveInstanceState; the other
			// getters fall back to 0 or "" if their key is missing.
			recordBillPItem = new RecordBillP(savedInstanceState.getLong("pending_payment_id"),
					savedInstanceState.getLong("pending_payment_bill"),
					savedInstanceState.getLong("pending_payment_method"),
					savedInstanceState.getDouble("pending_payment_amount"),
					savedInstanceState.getString("pending_payment_name", ""));
		}

		// Is this a taxi activity, tabbed activity or single activity
        Bundle extras = getIntent().getExtras();
        // With no extras, or no pos_mode extra, the screen runs in normal mode.
        String viewMode = "normal";
        if (extras != null)
        {
            viewMode = extras.getString("pos_mode", "normal");
        }
        // Mode 0 is MODE_PRIVATE; the flag picks single-screen over tabs when not in taxi mode.
        SharedPreferences prefsx = getSharedPreferences("AppPref", 0);
        boolean scrMode = prefsx.getBoolean("use_pos1_single_screen", false);


        tabbedActivityMode = !scrMode && !viewMode.equals("taxi");

        pthis = this;

        // Taxi mode makes no shop or cart manager, so scale reads and cart refreshes skip their
        // manager steps in this mode.
        if (viewMode.equals("taxi"))
        {
            dataSourceB = new DataSourceBillB(this);
            dataSourceP = new DataSourceBillP(this);

            setContentView(R.layout.activity_pos1_taxi);

            managerPayment = new ManagerPOS1Payment(this, dataSourceB, dataSourceP, true);
            managerTaxi = new ManagerPOS1Taxi(this, managerPayment);
        }
        else if (tabbedActivityMode)
		{
			// The tabbed layout leaves the data sources null; the tab activities handle their own
			// data.
			setContentView(R.layout.activity_pos1);
			
      		// Apply window insets to prevent content from going under the status bar
			// Skip manual padding where Android16Insets reports it is required
			View mainLayout = findViewById(R.id.LinearLayout1);
			// Returning CONSUMED keeps the children from applying the same system-bar insets a
			// second time on top of this padding.
			if (mainLayout != null && !Android16Insets.isRequired()) {
				androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (v, insets) -> {
					androidx.core.graphics.Insets systemBars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars());
					v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
					return androidx.core.view.WindowInsetsCompat.CONSUMED;
				});
			}
		}
		else  // single screen and not taxi
		{
            // setContentView has to run before the managers are built, because they look up list1
            // and list2 in this layout.
            dataSourceB = new DataSourceBillB(this);
            dataSourceP = new DataSourceBillP(this);

			setContentView(R.layout.activity_pos1_singlescreen);

			managerShop = new ManagerPOS1Shop(this, (ListView)findViewById(R.id.list1), false);
			// Each list manager gets callOnCreate right after construction, mirroring the
			// lifecycle calls forwarded from onResume and onPause.
			managerShop.callOnCreate();
			managerCart  = new ManagerPOS1Cart(this, (ListView)findViewById(R.id.list2), false);
			managerCart.callOnCreate();
			managerPayment = new ManagerPOS1Payment(this, dataSourceB, dataSourceP, false);
			managerSingle = new ManagerPOS1SingleScr(this, managerPayment);
		}
		
		ApplicationMy app = (ApplicationMy) getApplication();

		// Create the Bluetooth manager once per application
		if (app.getBluetoothManager() == null)
		{
			// Only the first activity creates the manager and stores it in the application object;
			// if Bluetooth is unavailable the no-Bluetooth dialog is shown through
			// bluetoothHelper.
			bluetoothManager = new BluetoothManager(this, this);
			app.setBluetoothManager(bluetoothManager);
			
			if (!bluetoothManager.isBluetoothAvailable())
			{
				finishDialogNoBluetooth();
			}
		}
		else
		{
			// Later instances reuse the stored manager; this activity registers for its callbacks
			// in onResume and unregisters in onDestroy.
			bluetoothManager = app.getBluetoothManager();
		}

		// This is meant for scales which by connecting give weight data back on reading ...

		if (app.blueToothWrap == null)
		{
			// The scale wrapper is also built only once per application. Its onMessageRead turns
			// each scale reply into a bill line for the item that started the reading.
			app.blueToothWrap = blueToothWrap = new BlueToothWrap<RecordItem>() {
				@Override
				public void onMessageRead(String str, RecordItem tr)
				{
					// Decode the scale response and add the weighed item to the bill
					if (manager != null)
					{
						LibelaScale.ShortResponse shortResponse = LibelaScale.getDataFromResponse(str);
	
						// Three outcomes: a good reading with mass above zero adds the item; a
						// good reading of zero or less shows the empty-scale toast; a failed
						// reading shows one message for error -2 and a general retry message for
						// any other error.
						if (shortResponse.allOK)
						{
							if (shortResponse.mass > 0d)
							{
								// Passes the item and the mass read from the scale, for example
								// 0.35, to the shop manager, which writes the bill line.
								manager.addItemToBillB(tr, shortResponse.mass);
							}
							else
							{
								Toast.makeText(getApplicationContext(), "Tehtnica je prazna", Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(getApplicationContext(), (shortResponse.error == -2 ? "Predmet na tehtnici ni v mirovanju." : "Težava pri branju tehtnice. Poskusite še enkrat."), Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// Reached when the wrapper has no manager, as in taxi mode, where onResume
						// hands it a null shop manager.
						Toast.makeText(getApplicationContext(), "Napaka (501)", Toast.LENGTH_LONG).show();
					}
				}
			};
			
			// callOnCreate runs only on the instance that created the wrapper; a reused wrapper is
			// only reattached in onResume.
			blueToothWrap.callOnCreate(this);
		}
		else
		{
			blueToothWrap = app.blueToothWrap;
		}
		
		// -1 is passed here; onResume sets the title again with the real printer status.
		app.setAppTitle(this, -1);
		if (viewMode.equals("taxi"))
        {
            // Screen setup runs after the Bluetooth objects exist, and in tabbed mode it gets the
            // saved state that setupTabs needs for dispatchCreate.
            managerTaxi.setupScreen();
        }
        else if (tabbedActivityMode)
		{
			setupTabs(savedInstanceState);
		}
		else
		{
			managerSingle.setupSingleScreen();
		}
		
		// If triggered by the proposal notification, load the proposal automatically
		Intent startIntent = getIntent();
		// Only the presence of the makeJJJJ extra matters; its value is never read.
		if (startIntent != null && startIntent.hasExtra("makeJJJJ")) {
			maybeLoadProposalFromAPI();
		}
    }
    
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Covers an intent delivered to a running instance; only the new intent is checked, and
        // getIntent is not replaced here.
        if (newIntent.hasExtra("makeJJJJ")) {
            maybeLoadProposalFromAPI();
        }
    }
    
    private LocalActivityManager getLocalActivityManager ()
    {
        // Returns null outside tabbed mode, since mlam is set only in setupTabs.
        return mlam;
    }
    
    private void setupTabs(Bundle savedInstanceState)
    {
    	// In single mode the manager keeps only one child activity resumed at a time, the one of
    	// the shown tab.
    	mlam = new LocalActivityManager(this, true);
    	TabHost tabHost = (TabHost)findViewById(R.id.tabhost1);
        
        // dispatchCreate must come before tabHost.setup so that the child activities get their
        // saved state when they are created.
        mlam.dispatchCreate(savedInstanceState);

        tabHost.setup(mlam);
        Intent intent, activeIntent;
        TabHost.TabSpec spec, spec1, spec2;

        intent = new Intent().setClass(this, ActivityPOS1Shop.class);

        // The tag strings "Dodaj", "Preglej" and "Zaključi" are also the ids that getActivity
        // looks up below and in onActivityResult, so the pairs have to stay identical.
        spec = tabHost.newTabSpec("Dodaj").setIndicator(getString(R.string.tab_add),
                null).setContent(intent);

        activeIntent = new Intent().setClass(this, ActivityPOS1Cart.class);

        spec1 = tabHost.newTabSpec("Preglej").setIndicator(getString(R.string.tab_review),
                null).setContent(activeIntent);

        intent = new Intent().setClass(this, ActivityPOS1Payment.class);
        
        spec2 = tabHost.newTabSpec("Zaključi").setIndicator(getString(R.string.tab_finalize),
                null).setContent(intent);
        
        tabHost.addTab(spec);
        tabHost.addTab(spec1);
        tabHost.addTab(spec2);
        // Start every tab's activity now, so the references below are the live ones
        tabHost.setCurrentTab(2);
        // Ending on tab 0 makes the shop tab the visible one after all three children have been
        // started.
        tabHost.setCurrentTab(1);
        tabHost.setCurrentTab(0);

        // Keep references to the tab activities
        activityPOS1Shop = (ActivityPOS1Shop)getLocalActivityManager().getActivity("Dodaj");
        // Each cast assumes the tag maps to the class set for it above; getActivity gives null for
        // a tag that was never started.
        activityPOS1Cart = (ActivityPOS1Cart)getLocalActivityManager().getActivity("Preglej");
        activityPOS1Payment = (ActivityPOS1Payment)getLocalActivityManager().getActivity("Zaključi");

        
        View view = tabHost.getTabWidget().getChildAt(0);
        // The tag is checked again in the listener, so the toggle runs only for the view tagged
        // 1000; returning true consumes the long press.
        view.setTag(1000);
        view.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
            	
            	Log.d("tab number", ((Integer)v.getTag()).toString());
            	
            	if (((Integer)v.getTag()).intValue() == 1000)
            	{
            		if(activityPOS1Shop != null)
            		{
            			activityPOS1Shop.toggleSearchLayout();
            		}
            		
            	}
                return true;
            }
        });

        View view1 = tabHost.getTabWidget().getChildAt(1);
        view1.setTag(1001);
        // This listener returns false, so the long press is not consumed, unlike the shop tab's
        // listener, which returns true.
        view1.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v)
            {
            	Log.d("tab number", ((Integer)v.getTag()).toString());
            	
            	if (((Integer)v.getTag()).intValue() == 1001)
            	{
            		if(activityPOS1Cart != null)
            		{
            			activityPOS1Cart.toggleBarcodeLayout();
            		}
            	}
                return false;
            }
        });
    }
    
    @Override
    public void onStart() {
		// Each start resets the enabling flag before the permission check, so a fresh enable
		// request can be made after returning to the screen.
		super.onStart();

		// Run Bluetooth permission and enablement checks
		bluetoothHelper.setEnablingBT(false);
		bluetoothHelper.checkBluetoothPermissions(blueToothWrap);
	}
    
    public void refreshUnfiscalizedNotification() {
        // The view is looked up again on each call, and NotificationHelper decides what it shows.
        TextView tvUnfiscalizedNotification = (TextView) findViewById(R.id.tvUnfiscalizedNotification);
        notificationHelper.refreshUnfiscalizedNotification(tvUnfiscalizedNotification);
    }

    public void refreshAlternativeNotification() {
        TextView tvAlternativeNotification = (TextView) findViewById(R.id.tvAlternativeNotification);
        notificationHelper.refreshAlternativeNotification(tvAlternativeNotification);
    }

	@Override
	public synchronized void onResume()
	{
		// The callback is attached first so this instance gets state changes; the data sources are
		// opened only in non-tabbed modes, matching the close in onPause.
		super.onResume();

		if (bluetoothManager != null) {
			bluetoothManager.attachCallback(this);
		}

		refreshUnfiscalizedNotification();
		refreshAlternativeNotification();

		if (mlam != null)
			mlam.dispatchResume();
		if (managerShop != null)
			managerShop.callOnResume(this);
		if (managerCart != null)
			managerCart.callOnResume(this);

		if (!tabbedActivityMode)
		{
			dataSourceB.open();
        	dataSourceP.open();
		}

		ApplicationMy app = (ApplicationMy) getApplication();
		// Unlike onCreate, this passes the stored printer status, so the title shows the current
		// connection.
		app.setAppTitle(this, app.getPrinterStatus());

		bluetoothHelper.checkBluetoothEnabled(blueToothWrap, this);


		// The scale wrapper gets the manager that adds weighed items: the shop tab's manager in
		// tabbed mode, which is null if that tab is missing, or managerShop otherwise, which is
		// null in taxi mode.
		blueToothWrap.callOnResume(this, tabbedActivityMode ? (activityPOS1Shop != null ? activityPOS1Shop.manager : null) : managerShop);
	}

    
	@Override
	public synchronized void onPause() {
		super.onPause();

        // Closes exactly what onResume opened in the non-tabbed modes.
        if (!tabbedActivityMode) {
            dataSourceB.close();
            dataSourceP.close();
        }

		if (mlam != null)
			mlam.dispatchPause(isFinishing());
		if (managerShop != null)
			managerShop.callOnPause();
		if (managerCart != null)
			managerCart.callOnPause();
	}

	@Override
	public void onBackPressed()
    {
		// Only single-screen mode has managerShop; when its callOnBackPressed returns false, the
		// back press is used up and the activity stays.
		if (managerShop != null) {
			if (managerShop.callOnBackPressed()) {
				super.onBackPressed();
			}
			// If callOnBackPressed returned false, don't finish
		} else {
			super.onBackPressed();
		}
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Persist the pending payment so it can be restored in onCreate
		if (recordBillPItem != null) {
			// These keys must match the ones read in onCreate; when there is no pending payment
			// nothing is written, and onCreate leaves the field null.
			outState.putLong("pending_payment_id", recordBillPItem.get_id());
			outState.putLong("pending_payment_bill", recordBillPItem.getId_bill());
			outState.putLong("pending_payment_method", recordBillPItem.getId_payment_method());
			outState.putDouble("pending_payment_amount", recordBillPItem.getAmount());
			outState.putString("pending_payment_name", recordBillPItem.getName());
		}
		super.onSaveInstanceState(outState);
	}
    
	@Override
	public void onDestroy() {
		if (bluetoothManager != null) {
			// Detaching stops the shared manager, which outlives this activity, from calling back
			// into a destroyed instance.
			bluetoothManager.detachCallback(this);
		}
		// In tabbed mode dataSourceB is opened only by processQRCodeOrder and is never closed in
		// onPause, so it is closed here when open.
		if (tabbedActivityMode && dataSourceB != null && dataSourceB.isOpen()) {
			dataSourceB.close();
		}
		if (mlam != null) {
			mlam.dispatchDestroy(isFinishing());
		}

		super.onDestroy();

		// Unbind from service to prevent ServiceConnection leak
		if (isBound) {
			// Matches the bindService in the order-checking toggle; isBound is false if the
			// service was never bound or was already unbound by the toggle.
			unbindService(serviceConnection);
			isBound = false;
		}
	}

	// Reads an int preference clamped to 0..maxValue; an invalid value falls back to the default
	private int readIntPref(String key, int def, int maxValue)
	{
		int value;
		try {
			value = Integer.parseInt(mPrefs.getString(key, Integer.toString(def)));
		} catch (NumberFormatException e) {
			value = def;
		}
		// Clamped to 0..maxValue: with maxValue 10, "15" gives 10, "-4" gives 0, and a non-number
		// such as "x" gives def, which is then clamped as well.
		return Math.max(0, Math.min(value, maxValue));
	}

	private void readPrefs()
	{
	}

	private void updatePrefs()
	{
	}

	/**
	 * Set in onDeviceConnected to the name the Bluetooth manager reports.
	 */
	private String mConnectedDeviceName = null;
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results are tried in a fixed order and each branch returns once it handles the result:
        // QR orders, then the payment-tab result code, then PaymentHelper, then BluetoothHelper.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(LOG_TAG, "onActivityResult " + resultCode);
        
        // QR code scan result
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            String result = data.getStringExtra("SCAN_RESULT");
            if (result != null && result.startsWith("order:")) {
                Log.d(LOG_TAG, "QR code content: " + result);
                ApplicationMy app = (ApplicationMy) getApplication();
                // The bill and table are cleared and saved before processing, so the QR order goes
                // onto a bill of its own.
                app.state.setId_bill(0);
                app.state.setId_lTag(0);
                app.saveState();
                processQRCodeOrder(result);
                if (managerCart != null) managerCart.refreshList();
                if (managerTaxi != null) managerTaxi.clearFields();
                return;
            }
        }

		// Try to get payment manager from POS1Payment tab if available
		ActivityPOS1Payment paymentTab = activityPOS1Payment;
		// The field can be null if the tabs were set up before the payment child existed; the
		// lookup uses the same tag as setupTabs.
		if (paymentTab == null && mlam != null) {
			paymentTab = (ActivityPOS1Payment) mlam.getActivity("Zaključi");
		}
		final ActivityPOS1Payment payment = paymentTab;

		// Beepay's answer goes to the payment tab's own handler
		if (requestCode == ActivityPOS1Payment.RESULT_BEEPAY_PAYMENT) {
			// This code is passed only to the payment tab; outside tabbed mode payment is null and
			// the result is dropped.
			if (payment != null) payment.onActivityResult(requestCode, resultCode, data);
			return;
		}

		// First check if this is a payment result (delegate to PaymentHelper)
		paymentHelper.setRecordBillPItem(recordBillPItem);
		boolean handled = paymentHelper.handlePaymentResult(requestCode, resultCode, data, new PaymentHelper.PaymentUpdateListener() {
			@Override
			public void onPaymentUpdate(long paymentMethodId, double amount) {
				// Tabbed mode updates the payment tab's UI; otherwise the record goes to
				// managerPayment, and if neither exists the update is not applied.
				if (payment != null) {
					payment.addPaymentUpdateUI(paymentMethodId, amount);
				} else if (managerPayment != null) {
					managerPayment.addPaymentRecord(paymentMethodId, amount);
				}
			}
		});
		if (handled) {
			return; // Payment result handled, exit
		}

		// If payment was not handled, pass result to BluetoothHelper
		bluetoothHelper.handleActivityResult(requestCode, resultCode, data, blueToothWrap);
    }

    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);

		// The scale item is hidden when scale_mode in the last setup is 0.
		MenuItem scaleMenuItem = menu.findItem(R.id.connect_scale);
		if (scaleMenuItem != null) 
		{
			if (((ApplicationMy)getApplication()).getLastSetup().getScale_mode() == 0)
				scaleMenuItem.setVisible(false);

		}
		// The first item of option_menu is taken as the connect item, which
		// onBluetoothStateChanged relabels and gives a new icon.
		mMenuItemConnect = menu.getItem(0);

		return super.onCreateOptionsMenu(menu);

	}

	/**
	 * Passes permission results to the BluetoothHelper.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		bluetoothHelper.handlePermissionResult(requestCode, grantResults, blueToothWrap);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		ApplicationMy app = (ApplicationMy)getApplication();

		// Handled items return true; the order-checking toggle breaks out and, like any item not
		// listed, returns false.
		switch (item.getItemId())
		{
		case R.id.connect:
			bluetoothHelper.handleConnectRequest();
			return true;

		case R.id.new_document:
			// Starting a new document only clears the ids in app.state; in tabbed mode no manager
			// exists here, so nothing is refreshed directly.
			app.state.setId_bill(0);
			app.state.setId_lTag(0);
			app.saveState();
			
			if(managerCart != null)
			{
    			managerCart.refreshList();
			}
			if(managerTaxi != null)
			{
				managerTaxi.clearFields();
			}
			
			return true;

		case R.id.connect_scale:
			blueToothWrap.initiateConnect();
			return true;

		case R.id.load_proposal:
			return maybeLoadProposalFromAPI();

		case R.id.load_proposal_qr:
			startActivityForResult(new Intent(this, QRScannerActivity.class), 0);
			return true;

		case R.id.add_template:
			// Templates need an existing bill, so a bill id of 0 only shows a hint toast.
			if (app.state.getId_bill() != 0)
			{
				showSetTemplatesDialog(app.state.getId_bill());
			}
			else
			{
				Toast.makeText( getApplicationContext(), "Dodaj artikle, računa še ni.", Toast.LENGTH_SHORT).show();
			}
			return true;

		case R.id.set_company:
			// Taxi mode may set a company before a bill exists, in which case bill id 0 is passed
			// to the dialog.
			if (app.state.getId_bill() != 0 || managerTaxi != null)
			{
				showSetCompanyDialog(app.state.getId_bill());
			}
			else
			{
				Toast.makeText( getApplicationContext(), "Dodaj artikle, računa še ni.", Toast.LENGTH_SHORT).show();
			}
			return true;

		case R.id.admin:
			// Without admin mode, with an admin code set and admin level 2 or more, access is refused here
			if (!app.isInAdminMode() && !app.getAdminCode().isEmpty() && app.getAdminLevel() >= 2)
			{
				Toast.makeText( getApplicationContext(), "Omogoči upravljalski dostop na prvi strani.", Toast.LENGTH_SHORT).show();
			}
			else
			{
				startActivity(new Intent(this, ActivityPOS2.class));
			}
			return true;
		case R.id.toggle_order_api_checking:
			// Start the service if it is not running, otherwise stop it
			Log.i("cebmobi", "BEFORE SERVICE");
			if (app.getAutomationSetup())
			{
  			    // A null intent means checking is off. Binding before starting lets
  			    // onServiceConnected set the callback and handler, and the extras pass the
  			    // automation URL and token to the service.
  			    if (proposalServiceIntent == null)
				{
			        Log.i("cebmobi", "STARTING INTENT");

	    			proposalServiceIntent = new Intent(this, CheckForProposalService.class);
	    			
	    			proposalServiceIntent.putExtra("automationOrderUrl", app.automationOrderUrl);
	    			proposalServiceIntent.putExtra("automationOrderTok", app.automationOrderTok);
	    			
	    			bindService(proposalServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

	    			startService(proposalServiceIntent);
	    			
	    			Toast.makeText( getApplicationContext(), "Preverjanje spletnih naročil vklopljeno.", Toast.LENGTH_LONG).show();
				}
				else
				{
			        Log.i("cebmobi", "STOPING INTENT");

			        // Stopping also clears the intent, so the next selection starts checking
			        // again.
			        stopService(proposalServiceIntent);
			        // A bound service runs on after stopService, so the binding is released too.
			        if (isBound) { unbindService(serviceConnection); isBound = false; }
			        proposalServiceIntent = null;
			        Toast.makeText( getApplicationContext(), "Preverjanje spletnih naročil ustavljeno!", Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText( getApplicationContext(), "Nastavite Avtomatizacijo na Nastavitve programa > Program.", Toast.LENGTH_LONG).show();
			}
			
			
			break;
		}

		return false;
	}

	// ========================================================================
	// SHOW DIALOGS and similar
	// ========================================================================

	/**
	 * Load a proposal from the external API, or show a hint if automation is not set up.
	 * Always returns true.
	 */
	private boolean maybeLoadProposalFromAPI() {
		// Both branches return true, so the menu treats the item as handled even when automation
		// is not set up.
		ApplicationMy app = (ApplicationMy) getApplication();
		if (app.getAutomationSetup()) {
			// The current activity is passed to the task as the ActivityWithAsyncTask it works
			// with.
			new TaskExternApiCall(app).execute_pullItemsToCurrBill((ActivityWithAsyncTask) pthis, app.automationOrderUrl, app.automationOrderTok);
			return true;
		} else {
			Toast.makeText(getApplicationContext(), "Nastavite Avtomatizacijo na Nastavitve programa > Program.", Toast.LENGTH_LONG).show();
			return true;
		}
	}

	// Set Templates Dialog Box - delegated to DialogHelper
	void showSetTemplatesDialog(long billId) {
		// Both dialogs get managerTaxi, which is null outside taxi mode.
		dialogHelper.showSetTemplatesDialog(billId, managerTaxi);
	}

	// Set Company Dialog Box - delegated to DialogHelper
	void showSetCompanyDialog(long billId) {
		// The picked company is written through setCompanyToBill for the bill id that the listener
		// receives.
		dialogHelper.showSetCompanyDialog(billId, managerTaxi, new DialogHelper.CompanySelectedListener() {
			@Override
			public void onCompanySelected(long billId, long companyId) {
				setCompanyToBill(billId, companyId);
			}
		});
	}

	// Sets the company of a bill
	public void setCompanyToBill(long id_bill, long id_firm)
	{
		// Each call opens its own DataSourceBill and closes it right after the single update.
		DataSourceBill dS = new DataSourceBill(pthis);
		dS.open();
		dS.setCompany(id_bill, id_firm);
		dS.close();
	}

	// Interface methods

	@Override
	public void afterAddItemAction() {
		// users lTags might change list in spinner if something was added 
		if (managerShop != null)
			managerShop.setupLTagSpinner((Spinner) findViewById(R.id.tagspinner));
		// The spinner and the cart list are refreshed only in single-screen mode; in tabbed and
		// taxi modes both managers are null here.
		if (managerCart != null)
			managerCart.addItemsOnList();
	}
	/**
	 * Runs the same two refreshes as afterAddItemAction.
	 */
	@Override
	public void afterAddBillAction() {
		// users lTags might change list in spinner if something was added ...
		if (managerShop != null)
			managerShop.setupLTagSpinner((Spinner) findViewById(R.id.tagspinner));
		if (managerCart != null)
			managerCart.addItemsOnList();
	}
	
	@Override
	public void afterTaskFinished(Command command, boolean success)
	{
        // The payment and taxi managers get the finished command and its success flag; both cart
        // variants reload, since either one may be the one shown.
        if (managerPayment != null)
            managerPayment.callAfterTaskFinished(command, success);

		if (managerCart != null) {
			managerCart.refreshList();
		}
		// Also refresh the Cart tab if it's running in the TabHost
		if (activityPOS1Cart != null && activityPOS1Cart.manager != null) {
			activityPOS1Cart.manager.refreshList();
		}

        if (managerTaxi != null)
            managerTaxi.callAfterTaskFinished(command, success);

		try {
			// A ClassCastException thrown while refreshing the notification is ignored, so the
			// rest of the task-finished handling is not interrupted.
			refreshUnfiscalizedNotification();
		}
		catch (ClassCastException e) {}
	}

    public void setRecordBillPItem(RecordBillP rBillP) {
        // Stored until the next activity result and saved in onSaveInstanceState in case the
        // activity is recreated in between.
        recordBillPItem = rBillP;
    }

    @Override
    public void refreshProposalWaitingNotification(int count) {
        // May be called from the service; all UI work is posted to the main thread
        uiHandler.post(() -> {
            TextView tv = (TextView) findViewById(R.id.tvProposalWaitingNotification);
            // Example: 0 or less hides the view, 1 and 2 use their own strings, and 5 uses the
            // plural string formatted with 5.
            if (count > 0) {
                tv.setVisibility(View.VISIBLE);
                String text;
                if (count == 1) {
                    text = getString(R.string.online_orders_waiting_1);
                } else if (count == 2) {
                    text = getString(R.string.online_orders_waiting_2);
                } else {
                    text = getString(R.string.online_orders_waiting_plural, count);
                }
                tv.setText(text);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ApplicationMy app = (ApplicationMy) getApplication();
                        // Clicking loads the waiting proposal and then calls this method with 0,
                        // which hides the notification.
                        maybeLoadProposalFromAPI();
                        refreshProposalWaitingNotification(0);
                    }
                });
            } else {
                tv.setVisibility(View.GONE);
            }
        });
    }
    
    // ========================================================================
    // BluetoothManager.BluetoothCallback implementation
    // ========================================================================

    @Override
    public void onBluetoothStateChanged(int state) {
        ApplicationMy app = (ApplicationMy) getApplication();
        // The status is stored on the application object so onResume can show it in the title;
        // here the title is redrawn with -1.
        app.setPrinterStatus(state);
        app.setAppTitle(ActivityPOS1.this, -1);

        // Update menu item
        if (mMenuItemConnect != null) {
            // State 3 switches the item to the close icon and the disconnect label; every other
            // state shows the search icon and the connect label.
            if (state == 3) { // connected
                mMenuItemConnect.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
                mMenuItemConnect.setTitle(R.string.disconnect);
            } else {
                mMenuItemConnect.setIcon(android.R.drawable.ic_menu_search);
                mMenuItemConnect.setTitle(R.string.connect);
            }
        }
    }

    @Override
    public void onDeviceConnected(String name) {
        // Keeps the name of the connected device and shows it in a short toast.
        mConnectedDeviceName = name;
        Toast.makeText(getApplicationContext(), "Povezan na " + name,
                Toast.LENGTH_SHORT).show();
    }

    public void onBluetoothDataReceived(byte[] data, int size) {
    }

    /**
     * Errors from the Bluetooth manager are shown as they are, as a short toast.
     */
    public void onBluetoothError(String error) {
        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onToastRequired(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void finishDialogNoBluetooth() {
        // Called from onCreate when the newly built manager reports Bluetooth unavailable; the
        // dialog comes from bluetoothHelper.
        bluetoothHelper.showNoBtDialog();
    }

    public int getConnectionState() {
    	// These two methods only pass the state query and the outgoing bytes on to
    	// bluetoothHelper.
    	return bluetoothHelper.getConnectionState();
    }

    public void send(byte[] out) {
        bluetoothHelper.sendData(out);
    }

	public void refreshOnNewBill() {}

    private long addNewTable(String name) {
        // Returns the new table's id, which processQRCodeOrder stores as the table (lTag) of the
        // current bill.
        return TableUtils.addNewTable(this, name, false);
    }

    // QR order format (ManagerPOS1Payment writes it): "order:<table>,<location>,<register>|name;price;quantity;tax;discount;id_item|..."
    private void processQRCodeOrder(String qrContent) {
        // Any exception, such as a non-numeric price, ends processing with an error toast; the
        // bill and table written before that point remain.
        try {
            // Ensure dataSourceB is initialized and open
            if (dataSourceB == null) {
                // In tabbed mode the data source is created and opened here the first time;
                // onDestroy closes it.
                dataSourceB = new DataSourceBillB(this);
            }
            if (!dataSourceB.isOpen()) {
                dataSourceB.open();
            }

            ApplicationMy app = (ApplicationMy) getApplication();
            // The hint is shown, but processing goes on and a new bill is still created.
            if (app.state.getId_bill() != 0)
            {
                Toast.makeText(this, "Klikni menu in Nov račun", Toast.LENGTH_LONG).show();
            }

			// Create new bill
		   DataSourceBill dSBill = new DataSourceBill(this);
		   dSBill.open();
		   
		   // Today's date as year-month-day text, used as the bill date.
		   String xdate = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
		   // The test and no-fiscal modes from app.state are stored as 1 or 0.
		   RecordBill bToAddX = new RecordBill(0, app.state.getId_firm(), app.state.getId_location(), 0, 
				   xdate, app.getLastSetup().get_id(), 0, 0, app.state.getId_lTag(), app.state.getId_operator(), (app.state.isTest_mode() ? 1 : 0), (app.state.isANYNofiscal_mode() ? 1 : 0), 0);
		   bToAddX = dSBill.addRecord(bToAddX);
		   
		   // The id comes from getLastInsertID rather than from the returned record, and is saved
		   // to app.state at once.
		   long id_bill = dSBill.getLastInsertID();
		   app.state.setId_bill(id_bill);
		   app.saveState();
			
		   dSBill.close();

            // Parse QR content
            String[] parts = qrContent.split("\\|");
            // Example: "order:T5,1,2" loses its six-character prefix to give "T5,1,2", and the
            // first comma field, "T5", becomes the table name; an empty first field adds no table.
            if (parts.length > 0 && parts[0].startsWith("order:")) {
                String tableName = parts[0].substring(6).split(",")[0];
                if (!tableName.isEmpty()) {
                    long lTagId = addNewTable(tableName);
                    app.state.setId_lTag(lTagId);
					app.saveState();
					// The bill source is opened again just for setLTag and closed right after.
					dSBill.open(); dSBill.setLTag(id_bill, lTagId); dSBill.close();
					if (managerShop != null)
					{
						managerShop.setupLTagSpinner((Spinner) findViewById(R.id.tagspinner));
					}
					else if (!tabbedActivityMode) // the Shop tab refreshes its table list when it resumes
					{
						Toast.makeText(this, "Napaka 5491", Toast.LENGTH_LONG).show();
					}
                }
            }
            List<RecordBillB> items = new ArrayList<>();
            // Index 0 is the header, so items start at 1; a segment with fewer than six fields is
            // skipped, and fields after the sixth are ignored.
            for (int i = 1; i < parts.length; i++) {
                String itemStr = parts[i];
				Log.i("CebelcaPOS", "QR order processing line: " + i);
                String[] fields = itemStr.split(";");
                if (fields.length >= 6) {
                    String name = fields[0];
                    double price = Double.parseDouble(fields[1]);
                    double quantity = Double.parseDouble(fields[2]);
                    double tax = Double.parseDouble(fields[3]);
                    double discount = Double.parseDouble(fields[4]);
					long id_item = Long.parseLong(fields[5]);
                    // Example: "Kava;1.5;2;22;0;17" gives price 1.5, quantity 2, tax 22, discount
                    // 0 and item 17; note the constructor takes quantity before price.
                    RecordBillB b = new RecordBillB(0, id_bill, id_item, name, quantity, price, tax, discount);
                    items.add(b);
                }
            }
            // Every item is parsed before any is written, so a bad number stops the order before
            // any line is added to the bill.
            for (RecordBillB b : items) {
                dataSourceB.addOrIncrementRecord(b, false);
            }
			if(managerCart != null)
        	{
	        	managerCart.refreshList();
	        }
			// In tabbed mode the cart tab's own manager is refreshed, since managerCart is null
			// there.
			if (activityPOS1Cart != null && activityPOS1Cart.manager != null)
            {
                activityPOS1Cart.manager.refreshList();
            }
            Toast.makeText(this, "Naročilo prejeto in dodano na račun", Toast.LENGTH_SHORT).show();
            Log.i("CebelcaPOS", "QR order processed successfully");
        } catch (Exception e) {
            Log.e("CebelcaPOS", "Error processing QR order: " + e.getMessage());
            Toast.makeText(this, "Napaka pri obdelavi naročila", Toast.LENGTH_SHORT).show();
        }
    }
}
