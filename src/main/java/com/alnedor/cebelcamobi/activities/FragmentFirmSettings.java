/*
 * Each setup button opens a dialog that saves through an ApplicationMy setter, and each remove
 * button clears the value with null. After either one, setLayoutStates reads ApplicationMy again
 * and switches each pair of "set up" and "is set up" layouts. mainView is kept because
 * setLayoutStates and the static ActivityFirmSettings handlers all work on it. Activity results
 * and finished tasks are passed on to ActivityFirmSettings together with this view.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.SumUpConnector;
import com.alnedor.cebelcamobi.helpers.LocaleHelper;
import com.alnedor.cebelcamobi.utils.Command;

import java.util.function.Consumer;

/**
 * The Program tab of ActivityFirm. It shows the layout of ActivityFirmSettings, whose static
 * methods bind and refresh the parts the two share and handle the results. Set up here: the
 * automation URLs, the OTP and NLB Smart POS PINs, SumUp Tap to Pay, the language and the import
 * of a certificate file from the phone.
 */
public class FragmentFirmSettings extends Fragment implements ActivityWithAsyncTask {

	private ApplicationMy myApp;
	View mainView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myApp = (ApplicationMy) getActivity().getApplication();
		mainView = inflater.inflate(R.layout.activity_firm_settings, container, false);
		// This fragment is passed as the ActivityWithAsyncTask, so tasks started from the shared
		// views report back to afterTaskFinished here.
		ActivityFirmSettings.bindViews(getActivity(), mainView, this);

		mainView.findViewById(R.id.buttonSetupAutomation).setOnClickListener(v -> showAutomationDialog());
		mainView.findViewById(R.id.buttonRemoveAutomation).setOnClickListener(v -> {
			// With all eight values null, getAutomationSetup reports no automation and the setup
			// layout shows again.
			myApp.setAutomationSetup(null, null, null, null, null, null, null, null);
			setLayoutStates();
		});
		// The method reference stores the PIN; showPinDialog calls it only with a non-empty entry.
		mainView.findViewById(R.id.buttonSetupOTPSPOS).setOnClickListener(v -> showPinDialog("Vnesi PIN za OTP Smart POS", myApp::setOtpSPOSPin));
		mainView.findViewById(R.id.buttonRemoveOTPSPOS).setOnClickListener(v -> {
			myApp.setOtpSPOSPin(null);
			setLayoutStates();
		});
		mainView.findViewById(R.id.buttonSetupNlbSPOS).setOnClickListener(v -> showPinDialog("Vnesi PIN za NLB Smart POS", myApp::setNlbSPOSPin));
		mainView.findViewById(R.id.buttonRemoveNlbSPOS).setOnClickListener(v -> {
			myApp.setNlbSPOSPin(null);
			setLayoutStates();
		});

		CheckBox tapToPay = mainView.findViewById(R.id.checkBoxSumupTapToPay);
		tapToPay.setChecked(myApp.getSumupUseTapToPay());
		// The choice is saved on every click, with no confirmation step.
		tapToPay.setOnClickListener(v -> myApp.setSumupUseTapToPay(tapToPay.isChecked()));
		// Only the hint text changes; the checkbox stays usable without NFC.
		if (!SumUpConnector.hasNFC(myApp)) {
			((TextView) mainView.findViewById(R.id.tvSumupTapToPayHint)).setText("Telefon nima NFC, zato Tap to Pay ni mogoč.");
		}

		mainView.findViewById(R.id.buttonLanguageSelect).setOnClickListener(v -> new AlertDialog.Builder(getActivity())
				.setTitle("Jezik / Language")
				.setSingleChoiceItems(LocaleHelper.getAvailableLanguageNames(getActivity()), LocaleHelper.getCurrentLanguageIndex(getActivity()), (dialog, which) -> {
					dialog.dismiss();
					// The locale is saved before recreate, so the rebuilt activity and this tab
					// come up in the chosen language.
					LocaleHelper.setLocaleAndSave(getActivity(), LocaleHelper.getAvailableLanguages()[which]);
					getActivity().recreate();
				})
				.show());

		// The chosen file comes back under request 1, which ActivityFirmSettings imports as cert.p12.
		mainView.findViewById(R.id.buttonLoadCertLocal).setOnClickListener(v ->
				startActivityForResult(new Intent(getActivity(), ActivityChooserCert.class), 1));

		setLayoutStates();
		return mainView;
	}

	/**
	 * Shows the "set up" or the "is set up" layout of each part of this tab.
	 */
	private void setLayoutStates() {
		// A false result shows the setup layout and hides the "is set up" one; the PIN checks
		// below work the same way on null.
		boolean automation = myApp.getAutomationSetup();
		mainView.findViewById(R.id.layoutAutomationSetup).setVisibility(automation ? View.GONE : View.VISIBLE);
		mainView.findViewById(R.id.layoutAutomationIsSetup).setVisibility(automation ? View.VISIBLE : View.GONE);
		boolean otp = myApp.getOtpsposPin() != null;
		mainView.findViewById(R.id.layoutOtpSPOSSetup).setVisibility(otp ? View.GONE : View.VISIBLE);
		mainView.findViewById(R.id.layoutOtpSPOSIsSetup).setVisibility(otp ? View.VISIBLE : View.GONE);
		boolean nlb = myApp.getNlbsposPin() != null;
		mainView.findViewById(R.id.layoutNlbSPOSSetup).setVisibility(nlb ? View.GONE : View.VISIBLE);
		mainView.findViewById(R.id.layoutNlbSPOSIsSetup).setVisibility(nlb ? View.VISIBLE : View.GONE);
	}

	/**
	 * Empty fields are stored as null, so automation counts as set up only when an order, bill
	 * post or reward URL is given.
	 */
	private void showAutomationDialog() {
		final View layout = getLayoutInflater().inflate(R.layout.dialog_automation_setup, null);
		myApp.getAutomationSetup();
		// ids and values are parallel arrays in the order of setAutomationSetup's eight
		// parameters; for example, index 4 is the bill post URL and index 5 its token.
		final int[] ids = {R.id.editTextOderUrl, R.id.editTextOderToken, R.id.editTextInvtCheckUrl, R.id.editTextInvtCheckToken,
				R.id.editTextBillPostUrl, R.id.editTextBillPostToken, R.id.editTextRewardUrl, R.id.editTextRewardToken};
		final String[] values = {myApp.automationOrderUrl, myApp.automationOrderTok, myApp.automationInvtCheckUrl, myApp.automationInvtCheckTok,
				myApp.automationBillPostUrl, myApp.automationBillPostTok, myApp.automationRewardUrl, myApp.automationRewardTok};
		for (int i = 0; i < ids.length; i++) ((EditText) layout.findViewById(ids[i])).setText(values[i]);

		new AlertDialog.Builder(getActivity())
				.setTitle("Avtomatizacija")
				.setView(layout)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					for (int i = 0; i < ids.length; i++) {
						String text = ((EditText) layout.findViewById(ids[i])).getText().toString().trim();
						// values is reused to collect the entries; blank or whitespace-only text
						// becomes null, which setAutomationSetup treats as unset.
						values[i] = text.isEmpty() ? null : text;
					}
					myApp.setAutomationSetup(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7]);
					setLayoutStates();
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void showPinDialog(String title, Consumer<String> savePin) {
		final View layout = getLayoutInflater().inflate(R.layout.dialog_input, null);
		final EditText input = layout.findViewById(R.id.editText1);
		// The PIN is typed on a number pad and shown masked.
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					// An empty entry leaves the stored PIN unchanged; Cancel never calls savePin.
					if (input.length() > 0) savePin.accept(input.getText().toString());
					// The layouts are refreshed even when nothing was saved.
					setLayoutStates();
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every request code, including the certificate chooser's 1, is handled by
		// ActivityFirmSettings against this fragment's view.
		ActivityFirmSettings.handleActivityResult(getActivity(), mainView, requestCode, resultCode, data);
	}

	/**
	 * The certificate download has ended; on success the password is asked for.
	 */
	@Override
	public void afterTaskFinished(Command command, boolean success) {
		// On failure nothing is shown, and the tab stays as it was.
		if (success) ActivityFirmSettings.showPasswordDialog(getActivity(), mainView);
	}
}
