/*
 * Shows the point-of-sale cart in a list driven by ManagerPOS1Cart, which follows this activity's
 * create, resume and pause calls. A hardware Enter key in the barcode field is dispatched by its
 * prefix. "customer:" creates an order tag once per state, "reward:" asks an external service to
 * add a reward to the current bill, and anything else is looked up as an item barcode and added to
 * the bill. A QR scan is started from the parent activity when one exists. afterAddItemAction
 * refreshes the cart list after items are added.
 */
package com.alnedor.cebelcamobi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.ManagerPOS1Cart;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.TaskExternApiCall;
import com.alnedor.cebelcamobi.datasources.DataSourceBillB;
import com.alnedor.cebelcamobi.datasources.DataSourceItem;
import com.alnedor.cebelcamobi.datasources.DataSourceTag;
import com.alnedor.cebelcamobi.records.RecordItem;
import com.alnedor.cebelcamobi.records.RecordTag;

public class ActivityPOS1Cart extends TwoThemeActivity
implements ActivityWAfterAddAction {

    boolean adapterSet = false;
    ApplicationMy myApp = null;
    public ManagerPOS1Cart manager = null;

    /**
     * Set only when this activity is embedded in an ActivityPOS1; reward lookups need it.
     */
    private ActivityPOS1 parentActivity; // Za dostop do nadrejene aktivnosti

    private DataSourceBillB dataSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (ApplicationMy)getApplication();
        if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_pos1_cart);

        setupBarcodeInput();
        setupQRScanButton();

        manager = new ManagerPOS1Cart(this, (ListView) findViewById(R.id.list1), true);
        manager.callOnCreate();

        // getParent is non-null only for an embedded activity, so standalone use leaves
        // parentActivity null.
        if (getParent() instanceof ActivityPOS1) {
            parentActivity = (ActivityPOS1) getParent();
        }
    }

    private void setupQRScanButton() {
        Button btnScanQR = (Button) findViewById(R.id.btnScanQR);
        btnScanQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pass result to the parent activity
                Intent intent = new Intent(ActivityPOS1Cart.this, QRScannerActivity.class);
                // When embedded, the scan is started from the parent so that the parent's
                // onActivityResult receives it; request code 0 is used either way.
                if (getParent() != null) {
                    getParent().startActivityForResult(intent, 0);
                } else {
                    startActivityForResult(intent, 0);
                }
            }
        });
    }

	@Override
	public void onBackPressed() {
	      super.onBackPressed();
       	  finish();
	}

    void setupBarcodeInput() {
        final EditText etBarcode = (EditText) findViewById(R.id.etBarcode);
        etBarcode.setText("");

        final ActivityPOS1Cart self = this;

        etBarcode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    final String barcodeStr = etBarcode.getText().toString();
                    final ActivityWAfterAddAction activity = (ActivityWAfterAddAction) self;

                    // A "customer:" or "reward:" prefix is removed and the rest treated as a code;
                    // these branches clear the field but return false, so the key is not
                    // consumed.
                    if (barcodeStr.startsWith("customer:")) {
                        // Handle customer barcode
                        final String customerCode = barcodeStr.replace("customer:", "");

                        // An id_lTag of 0 means no order tag exists yet, so a second customer code
                        // shows error 421 instead of creating another tag.
                        if (myApp.state.getId_lTag() == 0) {
                            // Create order tag using DataSourceTag
                            DataSourceTag tagDS = new DataSourceTag(myApp) {
                                @Override
                                public long withOpenDbLong() {
                                    // Create customer tag with definition id 11
                                    RecordTag customerTag = new RecordTag(0, "CUST:" + customerCode, 11, 0, "", customerCode);
                                    // The tag stores "CUST:" plus the code, definition id 11, and
                                    // the raw code in its last field.
                                    addRecord(customerTag);
                                    return getLastInsertID();
                                }
                            };

                            long closeTagId = tagDS.goGetLong();
                            Log.i("cebmobi SPECKASE", closeTagId + "");
                            // The new tag's insert id becomes the current order tag.
                            myApp.state.setId_lTag(closeTagId);
                        } else {
                            Toast.makeText(getApplicationContext(), "Order tag je že ustvarjen. Error 421",
                                    Toast.LENGTH_LONG).show();
                        }
                        etBarcode.setText("");
                        return false;
                    } else if (barcodeStr.startsWith("reward:")) {
                        // Handle reward barcode
                        final String rewardCode = barcodeStr.replace("reward:", "");
                        // The reward code is sent as the voucher; the return value is not used
                        // here.
                        loadRewardProposalFromAPI(rewardCode);
                        etBarcode.setText("");
                        return false;
                    } else {
                        // Regular item scanning logic
                        int priceStrPos = 7;
                        int priceStrPosHalf = 9;
                        int priceStrPosEnd = 12;

                        String barcodeStrPrice = "#nonexistentitem123--change this";
                        String priceStr = "0.0";

                        // A 13-character code is split into a 7-character item code and a
                        // quantity. For example, "2000123001250" gives code "2000123" and "00" +
                        // "." + "125" = 0.125. For other lengths, the fixed placeholder is the
                        // code and the quantity text stays "0.0".
                        if (barcodeStr.length() == 13) {
                            barcodeStrPrice = barcodeStr.substring(0, priceStrPos);
                            priceStr = barcodeStr.substring(priceStrPos, priceStrPosHalf) + "." + barcodeStr.substring(priceStrPosHalf, priceStrPosEnd);
                        }
                        final String codeStr = barcodeStrPrice;

                        // Retrieve the item that matches the barcode
                        double quantity = 1.0;
                        RecordItem item = new DataSourceItem(self) {
                            @Override
                            public RecordItem withOpenDbRecord() {
                                // This first lookup uses the 7-character prefix together with the
                                // barcode_qty condition.
                                return getFirstRecordBy("barcode = ? and barcode_qty", codeStr);
                            }
                        }.goGetRecord();

                        if (item != null) {
                            // Only a prefix match takes the quantity from the code.
                            // Double.parseDouble accepts the digit form, e.g. "00.125".
                            quantity = Double.parseDouble(priceStr);
                        } else {
                            // Otherwise the whole field text is looked up as an ordinary barcode
                            // and the quantity stays 1.0.
                            item = new DataSourceItem(self) {
                                @Override
                                public RecordItem withOpenDbRecord() {
                                    return getFirstRecordBy("barcode = ?", etBarcode.getText().toString());
                                }
                            }.goGetRecord();
                        }

                        if (item != null) {
                            // Add item to the bill
                            myApp.addItemToBillB2(item, quantity, 0.0,
                                    null, "", false, activity, false, false);
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    "Artikel s to črtno kodo ne obstaja.", Toast.LENGTH_LONG).show();
                        }
                    }

                    etBarcode.setText("");
                    // Consuming Enter here stops the key from reaching other handlers.
                    return true; // Prevent further processing
                }
                return false; // Allow other processing
            }
        });
    }

    private boolean loadRewardProposalFromAPI(String voucherCode) {
        ApplicationMy myApp = (ApplicationMy) getApplication();
        // Rewards require the automation setup, with its reward URL and token, and a parent
        // ActivityPOS1 that receives the pulled reward.
        if (myApp.getAutomationSetup()) {
            if (parentActivity != null) {
                TaskExternApiCall callapi = new TaskExternApiCall(myApp);
                callapi.execute_pullRewardToCurrBill(
                        parentActivity,
                        myApp.automationRewardUrl, myApp.automationRewardTok,
                        voucherCode
                );
                return true;
            } else {
                Toast.makeText(getApplicationContext(),
                        "Napaka: Nadrejene aktivnosti ni mogoče najti.",
                        Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            Toast.makeText(getApplicationContext(),
                    "Nastavite Avtomatizacijo na Nastavitve programa > Program.",
                    Toast.LENGTH_LONG).show();
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        manager.callOnResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        manager.callOnPause();
    }

    /**
     * Toggles the visibility of the barcode input field.
     */
    public void toggleBarcodeLayout() {
        LinearLayout barcodeLayout = (LinearLayout) findViewById(R.id.llBarcode);

        if (barcodeLayout.getVisibility() == View.VISIBLE) {
            // Hide the layout
            barcodeLayout.setVisibility(View.GONE);
        } else {
            // Show the layout
            barcodeLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void afterAddItemAction() {
        // Rebuilds the cart rows so the newly added item appears.
        manager.addItemsOnList();
    }

    @Override
    public void afterAddBillAction() {

    }

}
