/*
 * Runs the firm settings screen: the app version, account linking, the fiscal certificate
 * (download, password check, forget), the inventory document name, the SumUp merchant ID and a set
 * of mode checkboxes. The static methods take the hosting Activity and root view so a fragment can
 * reuse them. bindViews wires the listeners, and each change to saved setup ends in
 * setLayoutStates, which reads the current values from ApplicationMy and swaps the matching "set
 * up" and "not set up" panels. A certificate download reports back through afterTaskFinished,
 * which opens the password dialog. File choosers return through handleActivityResult: request code
 * 1 imports a certificate and 9843 imports a database file.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.ClockerToServer;
import com.alnedor.cebelcamobi.DataExporter;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.TaskApiCall;
import com.alnedor.cebelcamobi.datasources.DataSourcePaymentMethod;
import com.alnedor.cebelcamobi.generators.FixedFileImporter;
import com.alnedor.cebelcamobi.records.RecordPaymentMethod;
import com.alnedor.cebelcamobi.utils.CertTools;
import com.alnedor.cebelcamobi.utils.Command;
import com.alnedor.cebelcamobi.utils.HelpDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements ActivityWithAsyncTask so that a TaskApiCall started here can report back through
 * afterTaskFinished.
 */
public class ActivityFirmSettings extends TwoThemeActivity implements ActivityWithAsyncTask {

	/**
	 * Set in onCreate; authenticateToInvfox uses it to save the received token.
	 */
	private ApplicationMy myApp;
	Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (ApplicationMy) getApplication();
		setContentView(R.layout.activity_firm_settings);
		// Passes this activity as both the activity and the async host, so the certificate task
		// reports back to afterTaskFinished here.
		bindViews(this, getWindow().getDecorView(), this);
	}

	/**
	 * Binds the views of the activity_firm_settings layout under root, for this activity and for
	 * FragmentFirmSettings. host gets the result of the certificate download and starts the
	 * database chooser.
	 */
	static void bindViews(final Activity activity, final View root, final ActivityWithAsyncTask host) {
		final ApplicationMy myApp = (ApplicationMy) activity.getApplication();
		Button button;
		
		// print the app version and build number
		PackageManager manager = activity.getPackageManager();
		PackageInfo info = null;
		// If the package lookup fails, the stack trace is printed and the version label keeps its
		// layout text.
		try {
			info = manager.getPackageInfo(
				activity.getPackageName(),
				0);
			String version = info.versionName;
			int versionCode = info.versionCode;
			TextView tvVersion = (TextView) root.findViewById(R.id.tvVersion);
			tvVersion.setText("Verzija: " + version + " (" + versionCode + ")");
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		
		
		TextView accountRegistration = (TextView) root.findViewById(R.id.textViewRegisterApp);
		accountRegistration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, ActivityAccount.class));
			}
		});
		
		
		
		button = (Button) root.findViewById(R.id.buttonLoadCertInvoiceFox);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The task is given host, which is called back when the download ends; here that
				// leads to the password dialog on success.
				new TaskApiCall(myApp).execute_retrieveFiscalCert(host);
			}
		});
		
		button = (Button) root.findViewById(R.id.buttonSetupInvtDoc);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showInvtDocDialog(activity, root);
			}
		});
		

		button = (Button) root.findViewById(R.id.buttonRemoveInvtDoc);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A null name is what setLayoutStates reads as "not set up", so the refresh that
				// follows brings the setup panel back.
				myApp.setInvtDocName(null);
				setLayoutStates(root, false);
			}
		});
		
		button = (Button) root.findViewById(R.id.buttonSetupSumUp);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSumupMIDDialog(activity, root);
			}
		});

		button = (Button) root.findViewById(R.id.buttonRemoveSumUp);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clears the merchant ID and also drops the "SumUp" payment method that
				// showSumupMIDDialog added, before the panels are refreshed.
				myApp.setSumupMerchantId(null);
				removeSumupPaymentMethod(activity);
				setLayoutStates(root, false);
			}
		});
		

		TextView tvVersion = (TextView) root.findViewById(R.id.tvVersion);
		// Returning false leaves the long press unconsumed, so the click listener set below on
		// this same view can also run when the finger lifts.
		tvVersion.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				retrieveDatabaseFromSDCardStart(activity, host);
				return false;
			}
		});

		CheckBox testModeCheckBox = (CheckBox) root.findViewById(R.id.checkBoxTestMode);
		
		// Checkboxes are only ever switched on here; a false flag leaves the checkbox in its
		// layout default.
		if (myApp.state.isTest_mode()) {
			testModeCheckBox.setChecked(true);
		}
		
		// Same view as tvVersion above: a short tap passes -1 to
		// ClockerToServer.saveNextRequestDate.
		TextView clockTV = (TextView) root.findViewById(R.id.tvVersion);
		clockTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClockerToServer.saveNextRequestDate(myApp, -1);
				Log.i("CebelcaPOS", "Saved for next CLOCK call!");
			}
		});

		if (myApp.state.isNofiscal_mode()) {
			((CheckBox) root.findViewById(R.id.checkBoxNoFiscalMode)).setChecked(true);
		}
		
		if (myApp.state.isNofiscal_mode_hrfarm()) {
			((CheckBox) root.findViewById(R.id.checkBoxNoFiscalModeHRFarm)).setChecked(true);
		}
		
		if (myApp.state.isQr_orders()) {
			((CheckBox) root.findViewById(R.id.checkBoxQROrders)).setChecked(true);
		}
		
		// Mode 0 is Context.MODE_PRIVATE; onCheckboxClicked writes these same "AppPref" keys.
		SharedPreferences settingsShared = (SharedPreferences) activity.getSharedPreferences("AppPref", 0);
		if (settingsShared.getBoolean("use_light_theme", false)) {
			((CheckBox) root.findViewById(R.id.checkBoxThemeLight)).setChecked(true);
		}
		
		if (settingsShared.getBoolean("use_pos1_single_screen", false)) {
			((CheckBox) root.findViewById(R.id.checkBoxPOS1SingleScreen)).setChecked(true);
		}

		// Listeners set in code, because the layout's onClick attribute reaches only an Activity.
		for (int id : new int[] {R.id.checkBoxTestMode, R.id.checkBoxNoFiscalMode, R.id.checkBoxNoFiscalModeHRFarm,
				R.id.checkBoxQROrders, R.id.checkBoxThemeLight, R.id.checkBoxPOS1SingleScreen}) {
			root.findViewById(id).setOnClickListener(v -> onCheckboxClicked(activity, v));
		}

		// start er up!
		setLayoutStates(root, false);


		button = (Button) root.findViewById(R.id.buttonForgetCert);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    		builder.setMessage("Ali res želite odstraniti namensko digitalno potrdilo?")
		    		.setIcon(android.R.drawable.ic_dialog_info)
		    		.setTitle(R.string.app_name)
		    		.setCancelable(true)
		    		.setPositiveButton(R.string.alert_dialog_yes,
		    				new DialogInterface.OnClickListener() {
		    					public void onClick(DialogInterface dialog,
		    					int id) {
		    						// Clears the stored password; the refresh that follows picks
		    						// the certificate panel from getRealCertPassword.
		    						myApp.saveCertPassword(null);
		    						setLayoutStates(root, false);
		    					} })
		    		.setNegativeButton(R.string.alert_dialog_no, null);
		    	AlertDialog alert = builder.create();
		    	alert.show();
			}
		});

		button = (Button) root.findViewById(R.id.buttonLoadCertHelp);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<HelpDialog.HelpSection> hl = new ArrayList<HelpDialog.HelpSection>();
				hl.add(
					new HelpDialog.HelpSection(
						"Uvoz iz Čebelca BIZ",
						"",
						"<p>Na računalniku se prijavite na svoj dostop na <b>www.invoice-app.example</b>. Če ga še nimate, si ga ustvarite. V <b>modulu Mobi</b> v moder okvirček prenesete namensko digitalno potrdilo. Modul mobi si aktivirate na strani <b>naročnina</b>.</p>"
						+ "<p>Če še niste, na prvi strani mobilnega programa kliknete menujsko tipko (3 pike zgoraj desno) in <b>Poveži dostop</b>. To morate storiti le enkrat.</p>"
						+ "<p>Potem tu kliknete <b>Uvozi iz Čebelca BIZ</b> ter vnesite geslo (za prevzem in namestitev), ki ste ga prejeli poleg referenčne številke iz e-davkov.</p>"
						+ "Celoten prikaz postopka najdete na navodilih na naši spletni strani.", ""
					)
				);
				HelpDialog.showMenu(activity, hl);
			}
		});
	}


	/**
	 * Instance shorthand for the WebView callback in authenticateToInvfox, which has no root view
	 * of its own.
	 */
	private void setLayoutStates() {
		setLayoutStates(getWindow().getDecorView(), false);
	}
	
	/**
	 * Each pair of panels is toggled so that one shows and the other hides, chosen by whether the
	 * stored value is null. The server-link panel shows only while areWeLinkedToServer is false.
	 * With debugLayouts true, both SumUp panels and both inventory panels are hidden and the
	 * certificate panels are left as they are.
	 */
	static void setLayoutStates(View root, boolean debugLayouts) {
		ApplicationMy myApp = (ApplicationMy) root.getContext().getApplicationContext();
		LinearLayout linkToServer = (LinearLayout) root.findViewById(R.id.layoutLinkToInvoiceFox);
		if (ApplicationMy.areWeLinkedToServer(myApp)) {
			linkToServer.setVisibility(View.GONE);
		} else {
			linkToServer.setVisibility(View.VISIBLE);
		}
		
		if (debugLayouts) {
			LinearLayout layoutSumupSetup = (LinearLayout) root.findViewById(R.id.layoutSumupSetup);
			LinearLayout layoutSumUpIsSetup = (LinearLayout) root.findViewById(R.id.layoutSumUpIsSetup);
			layoutSumupSetup.setVisibility(View.GONE);
			layoutSumUpIsSetup.setVisibility(View.GONE);
			
			LinearLayout layoutInvtDocSetup = (LinearLayout) root.findViewById(R.id.layoutInvtDocSetup);
			LinearLayout layoutInvtDocIsSetup = (LinearLayout) root.findViewById(R.id.layoutInvtDocIsSetup);
			layoutInvtDocSetup.setVisibility(View.GONE);
			layoutInvtDocIsSetup.setVisibility(View.GONE);
			
		} else {

			LinearLayout layoutLoadCert = (LinearLayout) root.findViewById(R.id.layoutLoadCert);
			LinearLayout layoutLoadedCert = (LinearLayout) root.findViewById(R.id.layoutLoadedCert);
			if (myApp.getRealCertPassword() != null) {
				layoutLoadCert.setVisibility(View.GONE);
				layoutLoadedCert.setVisibility(View.VISIBLE);
			} else {
				layoutLoadCert.setVisibility(View.VISIBLE);
				layoutLoadedCert.setVisibility(View.GONE);
			}

			LinearLayout layoutSumupSetup = (LinearLayout) root.findViewById(R.id.layoutSumupSetup);
			LinearLayout layoutSumUpIsSetup = (LinearLayout) root.findViewById(R.id.layoutSumUpIsSetup);
			if (myApp.getSumupMerchantId() != null) {
				layoutSumupSetup.setVisibility(View.GONE);
				layoutSumUpIsSetup.setVisibility(View.VISIBLE);
			} else {
				layoutSumupSetup.setVisibility(View.VISIBLE);
				layoutSumUpIsSetup.setVisibility(View.GONE);
			}
			
			LinearLayout layoutInvtDocSetup = (LinearLayout) root.findViewById(R.id.layoutInvtDocSetup);
			LinearLayout layoutInvtDocIsSetup = (LinearLayout) root.findViewById(R.id.layoutInvtDocIsSetup);
			if (myApp.getInvtDocName() != null) {
				layoutInvtDocSetup.setVisibility(View.GONE);
				layoutInvtDocIsSetup.setVisibility(View.VISIBLE);
			} else {
				layoutInvtDocSetup.setVisibility(View.VISIBLE);
				layoutInvtDocIsSetup.setVisibility(View.GONE);
			}

		}
	}
	

	/**
	 * The case is chosen by the clicked view's id. Theme and single-screen flags go to the
	 * "AppPref" preferences that bindViews reads back, and the rest go to myApp.state and are saved
	 * at once.
	 */
	public void onCheckboxClicked(View view) {
		onCheckboxClicked(this, view);
	}

	/**
	 * The checked state is read in onClick, after the CheckBox has already toggled itself, so it
	 * is the new value. A view id not listed in the switch does nothing.
	 */
	static void onCheckboxClicked(Activity activity, View view) {
		ApplicationMy myApp = (ApplicationMy) activity.getApplication();
		boolean checked = ((CheckBox) view).isChecked();
		switch(view.getId()) {
			case R.id.checkBoxNoFiscalMode:
				myApp.state.setNofiscal_mode(checked);
				myApp.saveState();
				break;
			case R.id.checkBoxThemeLight:
				// commit writes synchronously, so the next bindViews sees the new value at once.
				SharedPreferences.Editor settingsSharedEditor = activity.getSharedPreferences("AppPref", 0).edit();
				settingsSharedEditor.putBoolean("use_light_theme", checked);
				settingsSharedEditor.commit();
				break;
			case R.id.checkBoxPOS1SingleScreen:
				SharedPreferences.Editor settingsShared = activity.getSharedPreferences("AppPref", 0).edit();
				settingsShared.putBoolean("use_pos1_single_screen", checked);
				settingsShared.commit();
				break;
			case R.id.checkBoxQROrders:
				myApp.state.setQr_orders(checked);
				myApp.saveState();
				break;
			case R.id.checkBoxTestMode:
				myApp.state.setTest_mode(checked);
				// Test mode also retitles the activity, so the title is updated before the state
				// is saved.
				myApp.setAppTitle(activity, -1);
				myApp.saveState();
				break;
			case R.id.checkBoxNoFiscalModeHRFarm:
				myApp.state.setNofiscal_mode_hrfarm(checked);
				myApp.saveState();
				break;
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		handleActivityResult(this, getWindow().getDecorView(), requestCode, resultCode, data);
	}

	/**
	 * Shared by this activity and a hosting fragment. setLayoutStates runs at the end for every
	 * request code and result, including a cancelled chooser.
	 */
	static void handleActivityResult(Activity activity, View root, int requestCode, int resultCode, Intent data) {

		if (requestCode == 1) {

			if (resultCode == RESULT_OK) {

				// The RESULT_OK branch for request code 1 reads data without a null check. It
				// imports the chosen file and then asks for its password.
				String result = data.getStringExtra("result");
				FixedFileImporter.importFiscalCert(activity.getApplication(), result);
				showPasswordDialog(activity, root);
			}
		
		} else if (requestCode == 9843) {
			
			// call back from import database
			if (data != null) {
				// Database import needs non-null data, a "result" extra and a non-empty path;
				// otherwise nothing is imported.
				if (data.hasExtra("result")) {
					String result = data.getStringExtra("result");
					if ((result != null) && (!result.isEmpty())) {
						retrieveDatabaseFromSDCard(activity, result);
					}
				}
			}
		}
		
		setLayoutStates(root, false);

	}

	/**
	 * Opens a dialog with a WebView sign-in page and watches each finished page URL. A "?token="
	 * parameter links the app; "error=access_denied" or "error=wrong_pwd" closes the dialog
	 * without saving anything.
	 */
	public void authenticateToInvfox() {

		// Webview auth
		final Dialog auth_dialog;
		auth_dialog = new Dialog(this);
		auth_dialog.setContentView(R.layout.view_oauth2);
		WebView web = (WebView) auth_dialog.findViewById(R.id.webv);
		web.getSettings().setJavaScriptEnabled(true);
		String url = "https://www.invoice-app.example/manage/sign-in.html"
				+ "?redirect_uri=" + "http://localhost"
				+ "&response_type=code&client_id="
				+ "YOUR_CLIENT_ID"
				+ "&scope=" + "transfer:write,item:read,part:read";
		web.loadUrl(url);
		web.setWebViewClient(new WebViewClient() {
			// Set once a result is handled, so a later page load carrying the same token is not
			// processed twice.
			boolean authComplete = false;
			Intent resultIntent = new Intent();

			String authCode;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (url.contains("?token=") && authComplete != true) {
					Uri uri = Uri.parse(url);
					authCode = uri.getQueryParameter("token");
					Log.i("", "TOKEN received");
					// A token of 10 or fewer characters counts as a server failure. For example,
					// "abc" closes the dialog with an error toast and nothing is saved.
					if (authCode.length() > 10) {
						authComplete = true;
						resultIntent.putExtra("token", authCode);
						setResult(Activity.RESULT_CANCELED, resultIntent);
						// Stores the token; setLayoutStates below then re-reads the link state and
						// can hide the link panel.
						myApp.saveInvfoxToken(authCode);
						auth_dialog.dismiss();
						Toast.makeText(getApplicationContext(), "Program je bil povezan s Čebelca BIZ dostopom.", Toast.LENGTH_LONG).show();
						setLayoutStates();
					}
					else {
						auth_dialog.dismiss();
						Toast.makeText(getApplicationContext(), "Povezovanje ni uspelo! Težava na strani strežnika.", Toast.LENGTH_LONG).show();
					}

				} else if (url.contains("error=access_denied")) {
					Log.i("", "ACCESS_DENIED_HERE");
					resultIntent.putExtra("code", authCode);
					authComplete = true;
					setResult(Activity.RESULT_CANCELED, resultIntent);
					Toast.makeText(getApplicationContext(), "Error Occured",
							Toast.LENGTH_SHORT).show();

					auth_dialog.dismiss();
				} else if (url.contains("error=wrong_pwd")) {
					Log.i("", "WRONG PASSWORD");
					
					authComplete = true;
					setResult(Activity.RESULT_CANCELED, resultIntent);
					Toast.makeText(getApplicationContext(), "Napačen email ali geslo",
							Toast.LENGTH_LONG).show();

					auth_dialog.dismiss();
				}

			}
		});

		auth_dialog.show();
		auth_dialog.setTitle("Prijava v Čebelca BIZ");
		auth_dialog.setCancelable(true);

	}


	/**
	 * The OK listener is attached after show(), because the dialog's buttons exist only once it is
	 * shown. Replacing the button's own listener stops the automatic dismiss, so a wrong password
	 * keeps the dialog open for another try.
	 */
	static void showPasswordDialog(final Activity activity, final View root) {
		final ApplicationMy myApp = (ApplicationMy) activity.getApplication();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Vnesi geslo dig. potrdila");
		LayoutInflater inflater = activity.getLayoutInflater();
		final View dialogLayout = inflater.inflate(
				R.layout.dialog_input_password, null);
		builder.setView(dialogLayout);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, null);

		final AlertDialog dialog = builder.create();
		dialog.show();

		final Context activityContext = activity;

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						EditText et_phone = (EditText) dialog
								.findViewById(R.id.editTextInput);
						String password = et_phone.getText().toString();

						// Checks the typed password against cert.p12. OK saves the password and
						// closes the dialog, WRONG_FORMAT closes it without saving, and any other
						// result leaves it open.
						CertTools.result resultTest = CertTools.checkCertPassword(activityContext, "cert.p12", password);
						if (resultTest == CertTools.result.OK) {
							Toast.makeText(
									activityContext,
									"Geslo je pravilno. Potrdilo je bilo uspešno uvoženo.",
									Toast.LENGTH_LONG).show();
							myApp.saveCertPassword(password);
							dialog.dismiss();
							setLayoutStates(root, false);
						}
						else if (resultTest == CertTools.result.WRONG_FORMAT)
						{
							Toast.makeText(
									activityContext,
									"Napačne vrste datoteka.",
									Toast.LENGTH_LONG).show();
							dialog.dismiss();
						}
						else {
							Toast.makeText(
									activityContext,
									"Napačno vnešeno geslo. Popravite vnos in poskusite znova.",
									Toast.LENGTH_LONG).show();
						}
					}
				});

	}
	/**
	 * Same show-then-attach pattern as showPasswordDialog, so a too-short name keeps the dialog
	 * open.
	 */
	static void showInvtDocDialog(final Activity activity, final View root) {
		final ApplicationMy myApp = (ApplicationMy) activity.getApplication();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Vnesi naziv skladišča");
		LayoutInflater inflater = activity.getLayoutInflater();
		final View dialogLayout = inflater.inflate(R.layout.dialog_input, null);
		builder.setView(dialogLayout);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, null);

		final AlertDialog dialog = builder.create();
		dialog.show();

		final Context activityContext = activity;

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText et_input = (EditText) dialog.findViewById(R.id.editText1);
					String input = et_input.getText().toString();
					// Names of three or fewer characters are rejected. For example, "ab1" only
					// shows the hint toast, while "Main" is saved.
					if (input.length() > 3) {
						myApp.setInvtDocName(input);
						dialog.dismiss();
						setLayoutStates(root, false);
					} else {
						Toast.makeText(
								activityContext,
								"Naziv najdete na spletni Čebelca BIZ > Skladišče > Skladišča",
								Toast.LENGTH_LONG
							).show();
					}
				}
			}
		);

	}

	/**
	 * Same show-then-attach pattern and the same length rule as showInvtDocDialog, plus creation
	 * of the SumUp payment method on success.
	 */
	static void showSumupMIDDialog(final Activity activity, final View root) {
		final ApplicationMy myApp = (ApplicationMy) activity.getApplication();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Vnesi svoj SumUp Merchant ID");
		LayoutInflater inflater = activity.getLayoutInflater();
		final View dialogLayout = inflater.inflate(R.layout.dialog_input, null);
		builder.setView(dialogLayout);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, null);

		final AlertDialog dialog = builder.create();
		dialog.show();

		final Context activityContext = activity;

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText et_phone = (EditText) dialog.findViewById(R.id.editText1);
					String sumupMID = et_phone.getText().toString();
					if (sumupMID.length() > 3) {
						myApp.setSumupMerchantId(sumupMID);
						addSumupPaymentMethod(activity);
						dialog.dismiss();
						setLayoutStates(root, false);
					} else {
						Toast.makeText(
								activityContext,
								"Sumup Merchat ID najdete po prijavi v svoj dostop na spletni strani Sumup.",
								Toast.LENGTH_LONG
							).show();
					}
				}
			}
		);

	}

	/**
	 * Adds a "SumUp" payment method only when none with that name exists, so setting the ID again
	 * adds no duplicate. The data source is opened before use and closed after.
	 */
	private static void addSumupPaymentMethod(Context context) {
		DataSourcePaymentMethod paymentMethodDataSource = new DataSourcePaymentMethod(context);
		paymentMethodDataSource.open();

		RecordPaymentMethod pm = paymentMethodDataSource.getRecordByName("SumUp");
		if (pm == null) {
			paymentMethodDataSource.addRecord(
				new RecordPaymentMethod(0L, "SumUp")
			);
		}
		paymentMethodDataSource.close();
	}

	/**
	 * Deletes only the single record that getRecordByName returns. Nothing happens when no "SumUp"
	 * record exists.
	 */
	private static void removeSumupPaymentMethod(Context context) {
		DataSourcePaymentMethod paymentMethodDataSource = new DataSourcePaymentMethod(context);
		paymentMethodDataSource.open();
		RecordPaymentMethod pm = paymentMethodDataSource.getRecordByName("SumUp");
		if (pm != null) {
			paymentMethodDataSource.deleteRecordById(pm.get_id());
		}
		paymentMethodDataSource.close();
	}

	
	/**
	 * Called by the certificate download task. On success the password dialog opens for the
	 * imported file; a failure does nothing here.
	 */
	@Override
	public void afterTaskFinished(Command mCommand, boolean success) {
		if (success) {
			showPasswordDialog(this, getWindow().getDecorView());
		}
		
	}
	
	/**
	 * Asks the chooser for ".mkv" files. When host is a Fragment, the request starts from it, so
	 * the 9843 result reaches the fragment's own onActivityResult.
	 */
	public static void retrieveDatabaseFromSDCardStart(Activity activity, ActivityWithAsyncTask host) {

		Intent intent = new Intent(activity, ActivityChooserCert.class);
		intent.putExtra("extension", ".mkv");
		if (host instanceof Fragment) ((Fragment) host).startActivityForResult(intent, 9843);
		else activity.startActivityForResult(intent, 9843);
		
	}

	/**
	 * Checks that external storage is readable and that the file exists, then asks for
	 * confirmation with a text field. The import runs only when Yes is pressed and the typed text
	 * matches the fixed code.
	 */
	public static void retrieveDatabaseFromSDCard(final Activity activity, String fileName) {
		final File file = new File(fileName);
		
		if ( ! FixedFileImporter.isExternalStorageReadable() ) {
			Toast.makeText(activity, "SD kartice se ne da brati", Toast.LENGTH_LONG).show();
		}
		else {
 
			if (file.exists()) {
 
 
				final DataExporter exporter = new DataExporter();

				// Created before the listener so the listener can read what was typed once the
				// dialog closes.
				final EditText input = new EditText(activity);
 
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								//Yes button clicked
								try {
									// Any other text, including an empty field, only shows the
									// "wrong code" toast. An IOException from the import shows a
									// generic error toast instead.
									if (input.getText().toString().equals("135246")) {
										exporter.importDatabase(
												file.getAbsolutePath(),
												activity, 
												(ApplicationMy) activity.getApplicationContext()
											);
										Toast
											.makeText(activity.getApplicationContext(), "Podatkovna baza uvožena.", Toast.LENGTH_LONG)
											.show();
									} else {
										Toast
											.makeText(activity.getApplicationContext(), "Nepravilna koda, kontaktirajte podporo.", Toast.LENGTH_LONG)
											.show();
									}
								} catch (IOException e) {
									Toast
										.makeText(activity.getApplicationContext(), "Prišlo je do napake.", Toast.LENGTH_LONG)
										.show();
									e.printStackTrace();
								}
								break;
 
							case DialogInterface.BUTTON_NEGATIVE:
								//No button clicked
								break;
						}
					}
				};
 
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				input.setInputType(InputType.TYPE_CLASS_TEXT);
				builder.setMessage("Ste prepričani? s tem boste prepisali svojo trenutno zbirko podatkov.")
					.setView(input)
					.setPositiveButton("Da", dialogClickListener)
					.setNegativeButton("Ne", dialogClickListener)
					.show();
 
			} else {
				Toast.makeText(
						activity.getApplicationContext(),
						"Ni datoteke " + file.toString(),
						Toast.LENGTH_LONG
					).show();
			}
		}
	}

}
