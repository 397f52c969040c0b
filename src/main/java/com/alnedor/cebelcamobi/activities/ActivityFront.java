/*
 * Runs the start screen: it shows and changes the business location and operator kept in the
 * shared application state, decides whether the sales screens can be entered, reports the age of
 * the newest backup, and offers backup, cloud linking and FURS connection tests through dialogs
 * and the options menu. onCreate wires the buttons, starts the clock call and, when enabled, the
 * bill sync service. onResume rebuilds labels, the POS button and admin-dependent UI, while
 * onPause closes the tag data source that onResume and onActivityResult open. Selections are
 * written into myApp.state and persisted with saveState before the label and POS-button refresh
 * methods run. Cloud steps report back through the afterDropboxFinished, afterGoogleDriveFinished
 * and afterKoofrFinished callbacks, which refresh the backup status line on success.
 */
package com.alnedor.cebelcamobi.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dropbox.core.android.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;
import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.BuildConfig;
import com.alnedor.cebelcamobi.ClockerToServer;
import com.alnedor.cebelcamobi.DataExporter;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.datasources.DataSourceLocation;
import com.alnedor.cebelcamobi.datasources.DataSourceOperator;
import com.alnedor.cebelcamobi.datasources.DataSourceTag;
import com.alnedor.cebelcamobi.helpers.Android16Insets;
import com.alnedor.cebelcamobi.records.RecordLocation;
import com.alnedor.cebelcamobi.records.RecordOperator;
import com.alnedor.cebelcamobi.services.SyncBillsService;
import com.alnedor.cebelcamobi.utils.CertTools;
import com.alnedor.cebelcamobi.utils.ClientCertInfo;
import com.alnedor.cebelcamobi.utils.Command;
import com.alnedor.cebelcamobi.utils.CommandTaskFursCall;
import com.alnedor.cebelcamobi.utils.DbxRequestConfigFactory;
import com.alnedor.cebelcamobi.utils.GoogleDriveClientFactory;
import com.alnedor.cebelcamobi.utils.GooglePlayServicesHelper;
import com.alnedor.cebelcamobi.utils.HelpDialog;
import com.alnedor.cebelcamobi.utils.MyDropboxClient;
import com.alnedor.cebelcamobi.utils.MyGoogleDriveClient;
import com.alnedor.cebelcamobi.utils.MyKoofrClient;
import com.alnedor.cebelcamobi.utils.MyUtils;
import com.alnedor.cebelcamobi.utils.TaskFursCall;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The implemented interfaces are the callback contracts through which asynchronous FURS tasks and
 * the Dropbox, Google Drive and Koofr clients report back to this screen; each after...Finished
 * method gets a failed flag and picks a retry or a status refresh from it.
 */
public class ActivityFront extends TwoThemeActivity implements
		ActivityWithAsyncTask,
		ActivityWithDropboxClient,
		ActivityWithGoogleDriveClient,
		ActivityWithKoofrClient {
	/**
	 * Shared application object, assigned in onCreate before any other use; it carries the state
	 * (firm, location, operator, modes) and the admin settings, and TaxiButtonClickListener reads
	 * it directly through package access.
	 */
	ApplicationMy myApp;
    
    /**
     * Request codes matched in onActivityResult; a result arriving under any other code, such as
     * ACTIVITY_RESULT_DATE from the administration screen, only reopens the data source there.
     */
    static final int REQUEST_LINK_TO_DBX = 12848;  // Request code for Dropbox linking
    static final int REQUEST_GOOGLE_SIGN_IN = 1000;  // Request code for Google Drive

	@Override
	public void afterDropboxFinished(boolean failed) {
        // On failure the stored credential is dropped before the PKCE sign-in is started again,
        // and the backup itself is not repeated here; the toast tells the user to sign in and then
        // start the backup again by hand.
        if (failed) {
            MyDropboxClient.forgetCredential(this);
            Auth.startOAuth2PKCE(this, getString(R.string.DBX_APP_KEY), DbxRequestConfigFactory.getRequestConfig());
            Toast.makeText(this, "Dropbox povezava je potekla. Prijavite se ponovno in poskusite še enkrat.", Toast.LENGTH_LONG).show();
        } else {
            // Success records the Dropbox backup time first, so that setBackupStatus, which takes
            // the newest of the three services' times, can show it on the status line.
            MyDropboxClient.saveLastBackupDateTime(myApp);
            setBackupStatus();
        }
	}

	/**
	 * Constructed in onCreate, opened in onResume and onActivityResult and closed in onPause.
	 */
	private DataSourceTag dataSource;
    /**
     * Request code for the administration screen opened in showAdministration; onActivityResult
     * has no branch for it.
     */
    private final static int ACTIVITY_RESULT_DATE = 3;
	/**
	 * Item ids passed to menu.add in onPrepareOptionsMenu and matched in onOptionsItemSelected;
	 * they only have to differ from one another, since every item is added with group 0 and order
	 * 0.
	 */
	private final static int MENU_INSTRUCTIONS = 5;
	private final static int MENU_SETTINGS = 4;
	private final static int MENU_LINK_SERVER = 3;
	private final static int MENU_ADMIN_MODE_ON = 1;
	private final static int MENU_ADMIN_MODE_OFF = 2;
	private final static int MENU_TEST_CONNECTION = 6;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Only on SDK level 35 exactly is the window told to fit content inside the system bars;
        // the call comes before super.onCreate and setContentView so the flag is already set when
        // the layout is attached.
        boolean runOnApi35 = Build.VERSION.SDK_INT == 35;
        if (runOnApi35) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        }
		super.onCreate(savedInstanceState);
		myApp = (ApplicationMy) this.getApplication();
		
		// Initialize Firebase only if Google Play Services is available
		if (GooglePlayServicesHelper.isGooglePlayServicesAvailable(this)) {
			// The Firebase token is only fetched and logged; any exception is caught and logged as
			// a warning, so startup continues without Firebase.
			try {
				String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
				Log.d("TAG", "Refreshed token: " + token);
			} catch (Exception e) {
				Log.w("TAG", "Firebase not available: " + e.getMessage());
			}
		} else {
			Log.w("TAG", "Google Play Services not available - Firebase disabled");
		}
		
		setContentView(R.layout.activity_front);

        View rootLayout = findViewById(R.id.LinearLayout2);
        // When Android16Insets does not take over, the root layout is padded by the system bar
        // insets, e.g. a 24 px status bar and 48 px navigation bar give 24 px top and 48 px bottom
        // padding; returning CONSUMED keeps child views from applying the same insets again.
        if (!Android16Insets.isRequired()) {
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }

		dataSource = new DataSourceTag(this);
        new BuildConfig();
        final Activity activity = this;

		findViewById(R.id.buttonEnterPOS).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // checkIfAllReadyForPOS alone decides whether the sales screen opens; when it
                // returns false this listener starts nothing.
                if (myApp.checkIfAllReadyForPOS()) { // if all ok
                    Intent posIntent = new Intent(activity, ActivityPOS1.class);
                    startActivity(posIntent);
                }

			}
		});

        // The taxi and turbo entries start hidden; updatePOSButtonForCurrentLocation only touches
        // visible buttons, so these two keep their state until something makes them visible.
        findViewById(R.id.buttonEnterPOSTaxi).setVisibility(View.GONE);

        findViewById(R.id.btAdministration).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAdministration();
            }
        });

        findViewById(R.id.buttonEnterPOSTurbo).setVisibility(View.GONE);
        // The listener is attached although the button is GONE; it opens the bill templates screen
        // behind the same readiness check as the main entry.
        findViewById(R.id.buttonEnterPOSTurbo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (myApp.checkIfAllReadyForPOS()) { // if all ok
                    Intent posIntent = new Intent(activity, ActivityDoBillTemplates.class);
                    startActivity(posIntent);
                }
            }
        });

		// The Administration button is set here and again on each resume; the backup line is set
		// here and afterwards refreshed by the link and backup callbacks.
		updateUIForAdminMode();

		setBackupStatus();

        ClockerToServer.clockToServer(myApp, this, false);
        // The bill sync service is started only when the backoffice flag equals exactly 1; any
        // other value leaves it unstarted.
        if (myApp.getBackofficeActive() == 1) startService(new Intent(this, SyncBillsService.class));

        // The reminder appears on every onCreate while test mode is on.
        if (myApp.state.isTest_mode()) {
            Toast.makeText(this,"Testni način lahko izklopite na 'Nastavitve programa > Program'.", Toast.LENGTH_LONG).show();
        }

	}

    public boolean isLinkedToDropbox() {
        return MyDropboxClient.isCredentialSaved(this);
    }

    public boolean isConnectedToGoogleDrive() {
        return MyGoogleDriveClient.isConnected(this);
    }

    /**
     * The PKCE sign-in starts only when no credential is stored, otherwise the user just gets a
     * toast; control comes back through onResume, which calls assureAndStoreCredential each time.
     */
    public void linkToDropbox() {
        if (!MyDropboxClient.isCredentialSaved(this)) {
            Auth.startOAuth2PKCE(this, getString(R.string.DBX_APP_KEY), DbxRequestConfigFactory.getRequestConfig());
        }
        else {
            Toast.makeText(this, "Dropbox je že povezan.", Toast.LENGTH_LONG).show();
        }
    }

	public void storeDropboxAccessToken() {
        MyDropboxClient.tryToStoreAccessToken(this);
	}
	
    public void unlinkFromDropbox() {
    	MyDropboxClient.forgetCredential(this);
        Toast.makeText(this, "Povezava z Dropbox razklenjena.", Toast.LENGTH_LONG).show();
        setBackupStatus();
    }

    /**
     * The login dialog is shown only when no Koofr credential is saved; otherwise a toast says it
     * is already linked.
     */
    public void connectToKoofr() {
        if (!isConnectedToKoofr()) {
            showKoofrLoginDialog();
        } else {
            Toast.makeText(this, "Koofr je že povezan.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The status line is refreshed right after the credential is dropped so the screen follows the
     * new link state.
     */
    public void disconnectFromKoofr() {
        MyKoofrClient.forgetCredential(this);
        Toast.makeText(this, "Povezava s Koofr razklenjena.", Toast.LENGTH_LONG).show();
        setBackupStatus();
    }

    public boolean isConnectedToKoofr() {
        return MyKoofrClient.isCredentialSaved(this);
    }

    /**
     * Koofr backup goes through the local-storage export, the same path as MAKE_BACKUP_LOCAL and
     * the Google Drive backup.
     */
    public void backupDatabaseToKoofr() {
        // For Koofr, we'll use the local storage backup method
        backupDatabaseToLocalStorage();
    }

    /**
     * The dialog is built in code rather than from a layout: two input fields stacked vertically,
     * email first and the app password below it with a password input type.
     */
    private void showKoofrLoginDialog() {
        final Activity activity = this;
        
        // Create and show dialog for Koofr login
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Poveži s Koofr");
        
        // Create layout for dialog
        final EditText emailInput = new EditText(this);
        emailInput.setHint("Email");
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        
        final EditText passwordInput = new EditText(this);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setHint("Aplikacijsko geslo");
        
        // Create a layout to hold our input fields
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(emailInput);
        layout.addView(passwordInput);
        
        // Add some padding
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        // The padding of 16 dp is converted to pixels by the screen density, e.g. density 2.0
        // gives 32 px on every side.
        layout.setPadding(padding, padding, padding, padding);
        
        builder.setView(layout);
        
        // Set buttons
        builder.setPositiveButton("Poveži", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String email = emailInput.getText().toString();
                String password = passwordInput.getText().toString();
                
                // Credentials are saved only when both fields are non-empty. In either case the
                // dialog closes, since AlertDialog buttons dismiss it after their click, so an
                // empty entry only shows the toast and the dialog has to be opened again.
                if (!email.isEmpty() && !password.isEmpty()) {
                    MyKoofrClient.saveCredentials(activity, email, password);
                    Toast.makeText(activity, "Koofr povezan.", Toast.LENGTH_LONG).show();
                    setBackupStatus();
                } else {
                    Toast.makeText(activity, "Prosimo, vnesite email in aplikacijsko geslo.", Toast.LENGTH_LONG).show();
                }
            }
        });
        
        builder.setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        
        // The help button also closes the login dialog before the help text appears, so the login
        // has to be started again afterwards.
        builder.setNeutralButton("Kaj je aplikacijsko geslo?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HelpDialog.show(
                    activity,
                    "Aplikacijsko geslo Koofr",
                    "Za povezavo s Koofr potrebujete aplikacijsko geslo, ki ga ustvarite v nastavitvah vašega Koofr računa:\n\n" +
                    "1. Prijavite se v svoj Koofr račun na https://app.koofr.net\n" +
                    "2. Kliknite na svoje ime v zgornjem desnem kotu in izberite 'Nastavitve'\n" +
                    "3. Izberite zavihek 'Gesla'\n" +
                    "4. Kliknite 'Ustvari novo geslo'\n" +
                    "5. Vnesite ime za geslo (npr. 'CebelcaMOBI') in kliknite 'Ustvari'\n" +
                    "6. Kopirajte ustvarjeno geslo in ga uporabite za povezavo v aplikaciji\n\n" +
                    "Opomba: To geslo je namenjeno samo za uporabo v aplikacijah in ni enako vašemu glavnemu geslu za Koofr."
                );
            }
        });
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void connectToGoogleDrive() {
        // Sign-in starts only when isConnected reports false; an existing connection only gets a
        // toast.
        if (!MyGoogleDriveClient.isConnected(this)) {
            MyGoogleDriveClient.signIn(this);
        } else {
            Toast.makeText(this, "Google Drive je že povezan.", Toast.LENGTH_LONG).show();
        }
    }

    public void disconnectFromGoogleDrive() {
        // The toast and the status refresh run only in the success callback, so if sign-out does
        // not succeed the screen stays as it was.
        MyGoogleDriveClient.signOut(this, new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Toast.makeText(ActivityFront.this, "Povezava z Google Drive razklenjena.", Toast.LENGTH_LONG).show();
                setBackupStatus();
            }
        });
    }

    public void backupDatabaseToGoogleDrive() {
        // Use the existing local storage backup method
        backupDatabaseToLocalStorage();
    }

	@Override
	public void afterGoogleDriveFinished(boolean failed) {
        // A failed Drive step starts sign-in again and asks the user to retry; success saves the
        // Drive backup time before the status line is rebuilt.
        if (failed) {
            MyGoogleDriveClient.signIn(this);
            Toast.makeText(this, "Povezal Google Drive, poskusi še enkrat.", Toast.LENGTH_LONG).show();
        } else {
            MyGoogleDriveClient.saveLastBackupDateTime(myApp);
            setBackupStatus();
        }
	}

	@Override
	public void afterKoofrFinished(boolean failed) {
        // A failed Koofr step reopens the login dialog; success only refreshes the status line,
        // because no Koofr backup time is saved here.
        if (failed) {
            showKoofrLoginDialog();
            Toast.makeText(this, "Povezal Koofr, poskusi še enkrat.", Toast.LENGTH_LONG).show();
        } else {
            setBackupStatus();
        }
	}

	/**
	 * Shows the newest backup time of Dropbox, Google Drive and Koofr, colored by age, and rebinds
	 * the status area click to a dialog of backup actions built from the current link and admin
	 * state.
	 */
	private void setBackupStatus() {
		final TextView tvStatusMsg = (TextView) findViewById(R.id.tvStatusMsg);
		final Activity activity = this;

		Date lastBackupDateTimeDropbox = MyDropboxClient.getLastBackupDateTime(myApp);
		Date lastBackupDateTimeGoogleDrive = MyGoogleDriveClient.getLastBackupDateTime(myApp);
		Date lastBackupDateTimeKoofr = MyKoofrClient.getLastBackupDateTime(myApp);

		// Find the most recent backup
		Date lastBackupDateTime = null;
		// Picks the newest of the three dates: each non-null date replaces the current pick only
		// when the pick is null or the date is later. E.g. Dropbox 5 days ago, Drive null and
		// Koofr 2 days ago yields Koofr; all three null leave null and the no-backup text.
		if (lastBackupDateTimeDropbox != null) {
			lastBackupDateTime = lastBackupDateTimeDropbox;
		}
		if (lastBackupDateTimeGoogleDrive != null) {
			if (lastBackupDateTime == null || lastBackupDateTimeGoogleDrive.after(lastBackupDateTime)) {
				lastBackupDateTime = lastBackupDateTimeGoogleDrive;
			}
		}
		if (lastBackupDateTimeKoofr != null) {
			if (lastBackupDateTime == null || lastBackupDateTimeKoofr.after(lastBackupDateTime)) {
				lastBackupDateTime = lastBackupDateTimeKoofr;
			}
		}

		if (lastBackupDateTime != null) {
	        // is it more than 1 week ago?
	        Calendar calendar = Calendar.getInstance();
	        // The cutoff is one week before now: a newest backup 8 days old is before it and gets
	        // the exclamation color, one 6 days old gets the standard color, and one exactly at
	        // the cutoff instant is not before it and stays standard.
	        calendar.add(Calendar.WEEK_OF_YEAR, -1); // one week ago
	        if (lastBackupDateTime.before(calendar.getTime())) {
                tvStatusMsg.setTextColor(MyUtils.getColorFromAttribute(this, R.attr.fontColorExclamation));
            }
            else {
                tvStatusMsg.setTextColor(MyUtils.getColorFromAttribute(this, R.attr.fontColorStandard));
            }
			// The date uses the device's short date format, and the text passes through
			// Html.fromHtml so markup in the string resources is rendered.
			java.text.DateFormat df = DateFormat.getDateFormat(this);
			tvStatusMsg.setText(
				Html.fromHtml(
					getString(R.string.last_backup_) 
					+ " " + df.format(lastBackupDateTime)
				)
			);
		}
		else {
			tvStatusMsg.setText(
				Html.fromHtml(
					getString(R.string.no_backup_was_yet_made)
				)
			);
            tvStatusMsg.setTextColor(MyUtils.getColorFromAttribute(this, R.attr.fontColorExclamation));
		}
		
		LinearLayout lytStatusArea = (LinearLayout) findViewById(R.id.status_area);
		// setOnClickListener replaces the previous handler, so after repeated refreshes the area
		// has just one, and that handler rebuilds the option list on every click.
		lytStatusArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFront.this);

				// opts holds the row labels and options the action at the same index; the list
				// click looks up options by the clicked row index, so the two lists must always
				// grow together. E.g. Dropbox linked, admin code set and admin mode off gives four
				// rows: Dropbox backup, local backup, why-backup help and Dropbox help.
				ArrayList<String>opts = new ArrayList<String>();
				final ArrayList<StatusClickAction>options = new ArrayList<StatusClickAction>();

				if (MyDropboxClient.isCredentialSaved(myApp)) {
					builder.setTitle("Varnostno kopiranje");
					opts.add("Ustvari varnostno kopijo na Dropbox");
					options.add(StatusClickAction.MAKE_BACKUP);
					// Linking and unlinking Dropbox are offered only in admin mode or when no
					// admin code is set, while the Dropbox backup row appears whenever a
					// credential is saved.
					if (myApp.isInAdminMode() || myApp.getAdminCode().isEmpty()) {
						opts.add("Razkleni Dropbox");
						options.add(StatusClickAction.DISCONNECT_DROPBOX);
					}
				}
				else {
					builder.setTitle("Storitev za varnostno kopiranje še ni povezana");
					if (myApp.isInAdminMode() || myApp.getAdminCode().isEmpty()) {
						opts.add("Poveži z Dropbox dostopom");
						options.add(StatusClickAction.CONNECT_DROPBOX);
					}
				}

				opts.add("Varnostna kopija na pomnilnik");
				options.add(StatusClickAction.MAKE_BACKUP_LOCAL);

				opts.add("Zakaj varnostno kopiranje?");
				options.add(StatusClickAction.INFO_WHY_BACKUP);

				opts.add("Kaj in čemu Dropbox?");
				options.add(StatusClickAction.INFO_DROPBOX);

				String[] optsA = new String[opts.size()];
				optsA = opts.toArray(optsA);
				builder.setAdapter(new ArrayAdapter<String>(activity, R.layout.dialog_list_item, optsA), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The clicked row index selects the action, and the switch sends it to its
						// method or help text.
						switch (options.get(which)) {
							case DISCONNECT_DROPBOX:
								unlinkFromDropbox();
								break;
							case CONNECT_DROPBOX:
								linkToDropbox();
								break;
							case DISCONNECT_GOOGLE_DRIVE:
								disconnectFromGoogleDrive();
								break;
							case CONNECT_GOOGLE_DRIVE:
								connectToGoogleDrive();
								break;
							case MAKE_BACKUP:
								backupDatabaseToDropbox();
								break;
							case MAKE_BACKUP_GOOGLE_DRIVE:
								backupDatabaseToGoogleDrive();
								break;
							case DISCONNECT_KOOFR:
								disconnectFromKoofr();
								break;
							case CONNECT_KOOFR:
								connectToKoofr();
								break;
							case MAKE_BACKUP_KOOFR:
								backupDatabaseToKoofr();
								break;
							case MAKE_BACKUP_LOCAL:
								backupDatabaseToLocalStorage();
								break;
							case INFO_DROPBOX:
								HelpDialog.show(
									activity,
									"Navodila o Dropbox-u",
									"Dropbox je orodje, ki vam zelo poenostavi prenašanje datotek iz in na napravo. "
									+ "Do 2GB je brezplačno in registrirate se lahko v nekaj minutah. To storite na "
									+ "njihovi spletni strani www.dropbox.com . Pri tem si določite email in geslo za "
									+ "dropbox. Potem kliknete Poveži Dropbox in vnesete isti email in geslo ter "
									+ "kliknete ALLOW (Dovoli). Da lažje pridete do brezplačne registracije v Google "
									+ "vpišite Dropbox Basic."
								);
								break;
							case INFO_GOOGLE_DRIVE:
								HelpDialog.show(
									activity,
									"Navodila o Google Drive",
									"Google Drive je storitev za shranjevanje datotek v oblaku, ki jo ponuja Google. "
									+ "Če imate Google račun (npr. Gmail), imate že dostop do Google Drive. "
									+ "Vsak uporabnik dobi 15 GB brezplačnega prostora, ki si ga deli med Gmail, "
									+ "Google Drive in Google Photos. Za povezavo kliknite na 'Poveži z Google Drive dostopom' "
									+ "in izberite svoj Google račun."
								);
								break;
							case INFO_WHY_BACKUP:
								HelpDialog.show(
									activity,
									"Zakaj varnostno kopiranje",
									"Vsi podatki aplikacije so shranjeni le na vaši Android napravi. Če napravo "
									+ "izgubite, se pokvari ali izbrišete aplikacijo bodo podatki (nastavitve, artikli, "
									+ "računi, ...) izgubljeni. Zato je dobro vsaj 1x na teden narediti varnostno kopijo.\n\n"
									+ "Na podlagi varnostne kopije se da podatke povrniti in delo lahko nadaljujete "
									+ "npr. na novi napravi."
								);
								break;
							case INFO_KOOFR:
								HelpDialog.show(
									activity,
									"Navodila o Koofr",
									"Koofr je slovenska storitev za shranjevanje datotek v oblaku. "
									+ "Ponuja 10 GB brezplačnega prostora za shranjevanje datotek. "
									+ "Za uporabo potrebujete Koofr račun, ki ga lahko ustvarite na njihovi spletni strani www.koofr.net. "
									+ "Za povezavo s Čebelca MOBI potrebujete aplikacijsko geslo, ki ga ustvarite v nastavitvah vašega Koofr računa."
								);
								break;
						}
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Shows location-register when the location id is positive, e.g. location P1 and register B2
	 * give P1-B2; an id of 0 or less shows the prompt. The view is returned so
	 * setupLocationSelector can attach its listeners to it.
	 */
	TextView updateTextLocation() {
		TextView buttonLocation = (TextView) findViewById(R.id.buttonLocation);
		String text = (myApp.state.getId_location()>0 ?
				myApp.state.getLocation() +"-"+ myApp.state.getRegister() :
				"Izberi prostor");
		buttonLocation.setText(text);
		return buttonLocation;
	}

	/**
	 * Shows the stored operator name when the operator id is positive and the prompt otherwise;
	 * the view is returned for setupOperatorSelector.
	 */
	TextView updateTextOperator() {
		TextView buttonOperator = (TextView) findViewById(R.id.buttonOperator);
		String text = (myApp.state.getId_operator()>0 ?
				myApp.state.getOperator_name() :
				"Izberi prodajalca");
		buttonOperator.setText(text);
		return buttonOperator;
	}

    /**
     * The administration screen is started for a result under ACTIVITY_RESULT_DATE; when it
     * returns, onActivityResult only reopens the data source.
     */
    private void showAdministration() {
        Intent intent = new Intent(this, ActivityPOS2.class);
        startActivityForResult(intent, ACTIVITY_RESULT_DATE);
    }

	void setupTextLabels() {
		// Runs on every resume so the labels follow state changed on other screens. The entry
		// label checks nofiscal mode first, then the HR farm mode, then falls back to the fiscal
		// register text, so with both flags on the point_of_sales string wins.
		Button buttonEnterPOS = (Button) findViewById(R.id.buttonEnterPOS);
		// if nofiscal mode, then we have point of sale, else 'davčna blagajna'
		buttonEnterPOS.setText(myApp.state.isNofiscal_mode() ?
				getString(R.string.point_of_sales) :
                (myApp.state.isNofiscal_mode_hrfarm() ? "Blagajna HR" : "Davčna blagajna"));

		TextView textFirm = (TextView) findViewById(R.id.textFirm);
		textFirm.setText(MyUtils.toSingleLine(myApp.state.getFirm()));
        // The export uses the current date string, location id and test flag; returning false
        // leaves the long press unconsumed.
        textFirm.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Export grad-compatible fixed width TXT file for one day
                new DataExporter().exportBillsToGradFixedWidth(getApplication(), "grad_dnevno.txt", myApp.getCurrentDateString(), myApp.state.getId_location(), myApp.state.isTest_mode());
                return false;
            }
        });

		// The POS button is recomputed last so it matches the location just shown in the label.
		setupLocationSelector();
		setupOperatorSelector();
		updatePOSButtonForCurrentLocation(); // Enable/disable POS button based on location status
	}

	/**
	 * Both listeners open the same picker with a different mode; the long press returns true,
	 * which consumes it so no short click follows.
	 */
	void setupLocationSelector() {
		TextView buttonLocation = updateTextLocation();
		final Activity activity = this;
		buttonLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLocationPickerDialog(activity, false); // regular select: only active
			}
		});
		// long press shows registered spaces and closed
		buttonLocation.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showLocationPickerDialog(activity, true); // view all mode
				return true;
			}
		});
	}

	/**
	 * Lists the firm's spaces in a dialog and, on a pick, stores the space's id, name and register
	 * in state and saves it; viewAll also lists closed and unconfirmed spaces and tags them.
	 */
	private void showLocationPickerDialog(final android.content.Context context, final boolean viewAll) {
		DataSourceLocation dataSource = new DataSourceLocation(context) {
			@Override
			public ArrayList<RecordLocation> withOpenDbArrayListRecord() {
				// The anonymous subclass picks the filter, always scoped to the current firm:
				// view-all lists every space, nofiscal modes leave out only spaces closed on FURS,
				// and fiscal mode also requires the registered column, or registered_test in test
				// mode.
				if (viewAll) {
					// show all spaces in this location
					return this.getAllRecordsBy2("id_firm = ?", new String[] {""+ myApp.state.getId_firm()});
				} else if (myApp.state.isANYNofiscal_mode()) {
					// nofiscal modes never hide any spaces
					return this.getAllRecordsBy2("not closed_on_furs and id_firm = ? ", new String[] {""+ myApp.state.getId_firm()});
				}
				else {
					// Nofiscal mode is already ruled out in this branch, so the inner test always
					// adds the registered clause; in test mode the condition reads not
					// closed_on_furs and id_firm = ? and registered_test.
					return this.getAllRecordsBy2("not closed_on_furs and id_firm = ? "
							+ (
						myApp.state.isANYNofiscal_mode() ? "" : "and registered"
								+ (myApp.state.isTest_mode() ? "_test" : "")
					)
							, new String[] {""+ myApp.state.getId_firm()});
				}
			}
		};
		ArrayList<RecordLocation> records = dataSource.goGetArrayListRecord();
		ArrayList<String> options = new ArrayList<String>();
		final ArrayList<Long> ids = new ArrayList<Long>();

		for (RecordLocation rec: records) {
			String display = rec.getName()+"-"+rec.getReg_name();
			// Tags appear only in view-all mode. A closed space gets [zaprto]; in fiscal mode an
			// open space not registered for the current test or real setting gets [ni potrjeno].
			// Closed is checked first, so a closed and unregistered space shows only [zaprto].
			if (viewAll) {
				if (rec.isClosed_on_furs()) {
					display = display + " [zaprto]";
				} else if (!myApp.state.isANYNofiscal_mode()) {
					boolean registered = myApp.state.isTest_mode() ? rec.isRegistered_test() : rec.isRegistered();
					if (!registered) {
						display = display + " [ni potrjeno]";
					}
				}
			}
			options.add(display);
			// ids grows in step with options so the clicked row index finds the record id.
			ids.add(rec.get_id());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.dialog_list_item, options);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(viewAll ? "Izberi prostor (vsi)" : "Izberi poslovni prostor");
		if (options.size() > 0) {
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The index is checked against ids before use. The record is read again by the
					// stored id to copy its name and register into state; if it no longer exists
					// the new id is still saved while the old names stay. State is saved before
					// the label and POS button are refreshed.
					if (ids.size() > which) {
						Long id = ids.get(which);
						myApp.state.setId_location(id);
						final RecordLocation rec = new DataSourceLocation(context) {
							@Override
							public RecordLocation withOpenDbRecord() {
								return this.getRecord(myApp.state.getId_location());
							}
						}.goGetRecord();
						if (rec != null) {
							myApp.state.setLocation(rec.getName());
							myApp.state.setRegister(rec.getReg_name());
						}
						myApp.saveState();
						updateTextLocation();
						updatePOSButtonForCurrentLocation(); // Enable/disable POS button based on location status
					}
				}
			});
		} else {
			// With no matching spaces the dialog shows a message and no list, so no selection can
			// be made.
			builder.setMessage(R.string.no_location_configured);
		}
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * POS entry is enabled only when a location id is set, its record exists, it is not closed on
	 * FURS and it counts as registered; nofiscal modes treat every open space as registered, and
	 * test mode reads registered_test. E.g. fiscal test mode with a space registered only for real
	 * leaves the entry disabled.
	 */
	void updatePOSButtonForCurrentLocation() {
		// Check if POS should be enabled based on current location
		boolean posEnabled = false;
		if (myApp.state.getId_location() > 0) {
			final RecordLocation rec = new DataSourceLocation(this) {
				@Override
				public RecordLocation withOpenDbRecord() {
					return this.getRecord(myApp.state.getId_location());
				}
			}.goGetRecord();
			if (rec != null) {
				boolean closed = rec.isClosed_on_furs();
				boolean registered = myApp.state.isANYNofiscal_mode() ? true : (myApp.state.isTest_mode() ? rec.isRegistered_test() : rec.isRegistered());
				posEnabled = !closed && registered;
			}
		}
		
		// Update all POS buttons based on location status
		View buttonEnterPOS = findViewById(R.id.buttonEnterPOS);
		View buttonEnterPOSTaxi = findViewById(R.id.buttonEnterPOSTaxi);
		View buttonEnterPOSTurbo = findViewById(R.id.buttonEnterPOSTurbo);
		
		// Only visible buttons are changed, and disabled ones drop to 40% opacity; since onCreate
		// hides the taxi and turbo entries, normally only the main entry changes here.
		if (buttonEnterPOS != null && buttonEnterPOS.getVisibility() == View.VISIBLE) {
			buttonEnterPOS.setEnabled(posEnabled);
			buttonEnterPOS.setAlpha(posEnabled ? 1.0f : 0.4f);
		}
		
		if (buttonEnterPOSTaxi != null && buttonEnterPOSTaxi.getVisibility() == View.VISIBLE) {
			buttonEnterPOSTaxi.setEnabled(posEnabled);
			buttonEnterPOSTaxi.setAlpha(posEnabled ? 1.0f : 0.4f);
		}
		
		if (buttonEnterPOSTurbo != null && buttonEnterPOSTurbo.getVisibility() == View.VISIBLE) {
			buttonEnterPOSTurbo.setEnabled(posEnabled);
			buttonEnterPOSTurbo.setAlpha(posEnabled ? 1.0f : 0.4f);
		}
	}

	/**
	 * The operator list is read from the database on every click, so operators added elsewhere
	 * appear without a restart.
	 */
	void setupOperatorSelector() {
		TextView buttonOperator = updateTextOperator();
		final Activity activity = this;

		buttonOperator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataSourceOperator dataSource = new DataSourceOperator(activity) {
					@Override
					public ArrayList<RecordOperator> withOpenDbArrayListRecord() {
						return this.getAllRecordsBy("id_firm = ?", ""+myApp.state.getId_firm());
					}
				};
				ArrayList<RecordOperator> records = dataSource.goGetArrayListRecord();
				ArrayList<String> options = new ArrayList<String>();
				final ArrayList<Long> ids = new ArrayList<Long>();

				for (RecordOperator rec: records) {
					options.add(rec.getName());
					ids.add(rec.get_id());
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.dialog_list_item, options);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Izberi prodajalca (sebe)");
				if (options.size() > 0) {
					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The index is checked against ids first. A positive id loads the
							// operator to copy its tax id and name into state; a zero or negative
							// id clears both to empty strings. Either way state is saved before
							// the label refresh.
							if (ids.size() > which) {
								ApplicationMy myApp = (ApplicationMy) getApplication();
								Long id = ids.get(which);
								if (id > 0) { // not free choice
									myApp.state.setId_operator(id);
									final Long newId = id;
									RecordOperator rec = new DataSourceOperator(activity) {
										@Override
										public RecordOperator withOpenDbRecord() {
											return this.getRecord(newId);
										}
									}.goGetRecord();
									myApp.state.setOperator_tax_id(rec.getTax_id());
									myApp.state.setOperator_name(rec.getName());
									myApp.saveState();
								}
								else {
									myApp.state.setId_operator(id);
									myApp.state.setOperator_tax_id("");
									myApp.state.setOperator_name("");
									myApp.saveState();
								}
								updateTextOperator();
							}
						}
					});
				} else {
					builder.setMessage(R.string.no_location_configured);
				}
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Fills a spinner with the firm's operators and preselects the one in state; index 0 is a
	 * no-choice row with id 0, so operators start at index 1. E.g. operators with ids 7 and 9 and
	 * current id 9 give rows none, 7, 9 and selection index 2; a current id matching no row
	 * selects index 0.
	 */
	void setupOperatorSpinner(Spinner spinner) {
		DataSourceOperator dataSource = new DataSourceOperator(this) {
			@Override
			public ArrayList<RecordOperator> withOpenDbArrayListRecord() {
				return this.getAllRecordsBy("id_firm = ?", ""+myApp.state.getId_firm());
			}
		};
		ArrayList<RecordOperator> records = dataSource.goGetArrayListRecord();
		ArrayList<String> items = new ArrayList<String>();
		final ArrayList<Long> ids = new ArrayList<Long>();
		final Long selected_id = myApp.state.getId_operator();

		items.add("[Brez izbire]");
		ids.add(0L);
		int selected_ix = 0;
		int ix = 1;
		for (RecordOperator rec: records) {
			items.add(rec.getName());
			ids.add(rec.get_id());
			if (rec.get_id() == selected_id) {
				selected_ix = ix;
			}
			ix++;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
		spinner.setAdapter(adapter);
		spinner.setSelection(selected_ix);
		final Activity activity = this;
		// A selected row is written to state at once: a positive id copies the operator's tax id
		// and name, and the no-choice row with id 0 clears them; both paths call saveState.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				ApplicationMy myApp = (ApplicationMy) getApplication();
				Long id_operator = ids.get(position);
				if (id_operator > 0) { // not free choice
					myApp.state.setId_operator(id_operator);
					final Long newId = id_operator;
					RecordOperator rec = new DataSourceOperator(activity) {
						@Override
						public RecordOperator withOpenDbRecord() {
							return this.getRecord(newId);
						}
					}.goGetRecord();
					myApp.state.setOperator_tax_id(rec.getTax_id());
					myApp.state.setOperator_name(rec.getName());
					myApp.saveState();
				}
				else {
					myApp.state.setId_operator(id_operator);
					myApp.state.setOperator_tax_id("");
					myApp.state.setOperator_name("");
					myApp.saveState();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

    /**
     * Backup database to Dropbox
     */
	public void backupDatabaseToDropbox() { // starts upload
        // The database is first copied to a temporary file, and that copy is what gets uploaded
        // under the name varnostna_kopija_ plus the current date string plus .mkv.
        Toast.makeText(this, "Pripravljam varnostno kopijo...", Toast.LENGTH_SHORT).show();

        if (MyDropboxClient.isCredentialSaved(this)) {
            try {
                // Get current database path
                ApplicationMy app = (ApplicationMy) getApplication();
                String currentDateString = app.getCurrentDateString();
                String currentDB = getApplicationContext().getDatabasePath(app.getDatabaseName()).getPath();
                File dbFile = new File(currentDB);
                
                // A missing database file ends the backup with a toast, before any copy or upload.
                if (!dbFile.exists()) {
                    Toast.makeText(this, "Datoteka baze podatkov ne obstaja", Toast.LENGTH_LONG).show();
                    return;
                }
                
                // Create backup filename
                String fileName = "varnostna_kopija_" + currentDateString + ".mkv";
                
                // Copy database to temporary file
                File tempFile = File.createTempFile("cebelca_db_backup", ".mkv");
                // try-with-resources closes both channels; transferFrom copies from position 0 for
                // the source's full size.
                try (java.nio.channels.FileChannel src = new java.io.FileInputStream(dbFile).getChannel();
                     java.nio.channels.FileChannel dest = new java.io.FileOutputStream(tempFile).getChannel()) {
                    dest.transferFrom(src, 0, src.size());
                }
                
                // Upload to Dropbox
                Toast.makeText(this, "Nalagam na Dropbox...", Toast.LENGTH_SHORT).show();
                MyDropboxClient dbxClient = new MyDropboxClient(this);
                // upload2 receives this activity and the temporary copy; any exception from the
                // copy or the upload setup reaches the catch below, which logs it and shows its
                // message.
                dbxClient.upload2(this, fileName, tempFile);
                
            } catch (Exception e) {
                android.util.Log.e("ActivityFront", "Backup failed", e);
                Toast.makeText(this, "Napaka pri varnostnem kopiranju: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, "Dropbox ni povezan. Najprej povežite Dropbox.", Toast.LENGTH_LONG).show();
        }
	}

	 /**
     * Export database to local storage instead of Dropbox
     */
    public void backupDatabaseToLocalStorage() {
        DataExporter.exportDatabaseToLocalStorage(this);
    }

    /**
     * Update UI elements based on admin mode status
     */
    protected void updateUIForAdminMode() {
        // The Administration button shows when admin mode is on, when no admin code is set, or
        // when the admin level is below 2. E.g. code set, admin mode off and level 2 hides it,
        // while level 1 shows it even without admin mode.
        if (myApp.isInAdminMode() || myApp.getAdminCode().isEmpty() || myApp.getAdminLevel() < 2 ) {
            findViewById(R.id.btAdministration).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btAdministration).setVisibility(View.GONE);
        }

    }

	
	@Override
	protected void onResume() {
		// Reopens the tag source closed in onPause and rebuilds labels, the POS button and the
		// admin button from state that other screens may have changed; assureAndStoreCredential
		// runs on every resume, which is where control returns after the Dropbox sign-in begun
		// with startOAuth2PKCE.
		super.onResume();
		dataSource.open();
		myApp.setAppTitle(this, -1);
		setupTextLabels();
		updateUIForAdminMode();
        MyDropboxClient.assureAndStoreCredential(this);
	}
	
	@Override
	protected void onPause() {
		// Closed before super.onPause, matching the open in onResume.
		dataSource.close();
		super.onPause();
	}

	/**
	 * FURS echo calls from the connection test end here, and so does the clock call, whose admin
	 * code and level the Administration button then follows. The result is only logged, with no
	 * message to the user.
	 */
	@Override
	public void afterTaskFinished(Command cmd, boolean failed) {
		String logmsg = "data sent: " + failed;
		Log.i("CebelcaPOS", logmsg);
		updateUIForAdminMode();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Reopened here too, because an activity result is delivered before onResume runs.
			dataSource.open();
				    
	        switch (requestCode) {
	            // The Dropbox branch only reports success or failure with a toast and does not
	            // refresh the backup status line.
	            case REQUEST_LINK_TO_DBX:
	                if (resultCode == Activity.RESULT_OK) {
	
	                    Log.e("JM", "DROPBOX OK");
	                    Toast toast = Toast.makeText(getApplicationContext(),
	                            "Povezovanje uspelo!", Toast.LENGTH_SHORT);
	                    toast.show();
			       
	                } else {
	                	Log.e("JM", "DROPBOX FAIL");
	                    Toast toast = Toast.makeText(getApplicationContext(),
	                            "Povezovanje ni uspelo.", Toast.LENGTH_SHORT);
	                     toast.show();
	                }
	                break;
	            // A signed-in account found by getLastSignedInAccount takes priority over
	            // resultCode: its email is stored and the Drive client factory gets a credential
	            // limited to the Drive file scope for that account.
	            case REQUEST_GOOGLE_SIGN_IN:
	                Log.d("ActivityFront", "Google Sign-In result received: resultCode=" + resultCode);
	                // Check if user is already signed in
	                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
	                if (account != null) {
	                    Log.d("ActivityFront", "Found valid Google account: " + account.getEmail());
	                    // User is already signed in, just update the account reference
	                    MyGoogleDriveClient.storeAccount(this, account.getEmail());
	                    
	                    // Initialize Drive client with the existing account
	                    com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential = 
	                        com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(
	                            this, java.util.Collections.singleton("https://www.googleapis.com/auth/drive.file"));
	                    credential.setSelectedAccount(account.getAccount());
	                    
	                    // Initialize the Drive client factory
	                    GoogleDriveClientFactory.init(credential);
	                    
	                    Toast toast = Toast.makeText(getApplicationContext(),
	                            "Povezovanje z Google Drive uspelo!", Toast.LENGTH_SHORT);
	                    toast.show();
	                    setBackupStatus();
	                } else if (resultCode == Activity.RESULT_OK && data != null) {
	                    Log.d("ActivityFront", "Google Sign-In result OK, processing...");
	                    if (MyGoogleDriveClient.handleSignInResult(this, data)) {
	                        Log.d("ActivityFront", "Google Drive connection successful");
	                        Toast toast = Toast.makeText(getApplicationContext(),
	                                "Povezovanje z Google Drive uspelo!", Toast.LENGTH_SHORT);
	                        toast.show();
	                        setBackupStatus();
	                    } else {
	                        Log.e("ActivityFront", "Google Drive connection failed in handleSignInResult");
	                        Toast toast = Toast.makeText(getApplicationContext(),
	                                "Povezovanje z Google Drive ni uspelo. Poskusite ponovno.", Toast.LENGTH_LONG);
	                        toast.show();
	                    }
	                } else {
	                    // Without an account, an OK result with data is passed to
	                    // handleSignInResult; any other result becomes a message. Cancel and codes
	                    // 10 and 12 have their own texts, and any other code is appended, e.g.
	                    // code 7 gives a message ending in (koda: 7).
	                    String errorMessage = "Povezovanje z Google Drive ni uspelo";
	                    if (resultCode == Activity.RESULT_CANCELED) {
	                        errorMessage = "Povezovanje z Google Drive preklicano.";
	                    } else if (resultCode == 10) {
	                        errorMessage = "Prijava v Google Drive ni uspela. Poskusite ponovno.";
	                    } else if (resultCode == 12) {
	                        errorMessage = "Napaka v omrežni povezavi. Preverite internetno povezavo.";
	                    } else {
	                        errorMessage += " (koda: " + resultCode + ").";
	                    }
	                    Log.e("ActivityFront", errorMessage + " ResultCode: " + resultCode);
	                    Toast toast = Toast.makeText(getApplicationContext(),
	                            errorMessage, Toast.LENGTH_SHORT);
	                    toast.show();
	                }
	                break;
	        }
	}
	
	/**
	 * The typed text must equal the stored admin code exactly; a match turns admin mode on and
	 * updates the Administration button. Both buttons close the dialog, so a wrong entry only
	 * shows the toast and the dialog must be opened again from the menu.
	 */
	public void ShowAdminPasswordDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final Activity activity = this;
		final ApplicationMy myApp = (ApplicationMy) this.getApplication();
		alert.setTitle("Vnesi upravljalsko geslo");

		View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_password , null);
		final EditText input = (EditText) v.findViewById(R.id.input);
		alert.setView(v);
		alert.setPositiveButton("Omogoči", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				if (myApp.getAdminCode().equals(value)) {
					myApp.setInAdminMode(true);
					Toast.makeText(activity, "Upravljanje omogočeno", Toast.LENGTH_LONG).show();
					dialog.dismiss();
					updateUIForAdminMode();
				} else {
					Toast.makeText(activity, "Napačno geslo", Toast.LENGTH_LONG).show();
				}
			}
		});

		alert.setNegativeButton("Prekliči",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = alert.create();
		dialog.show();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated items are discarded by onPrepareOptionsMenu, which clears and rebuilds the
		// menu every time it is shown.
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.option_menu_front, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt on each showing so items follow the current admin state. With an admin code set,
        // exactly one of the enable or disable admin items appears; account link and settings
        // appear only in admin mode or without a code; instructions and the FURS test always
        // appear. E.g. code set and admin mode off give enable, instructions and FURS test.
        menu.clear();
        
        // Check admin code first to determine enabled admin mode
        if (!myApp.getAdminCode().isEmpty()) {
	        if (myApp.isInAdminMode()) {
	        	menu.add(0, MENU_ADMIN_MODE_OFF, 0, "Izklopi upravljanje");
	        }
	        else {
	            menu.add(0, MENU_ADMIN_MODE_ON, 0, "Omogoči upravljanje");
	        }
        }
        
        // Show Server link and Settings if no admin code is set or in admin mode
        if (myApp.isInAdminMode() || myApp.getAdminCode().isEmpty()) {
        		menu.add(0, MENU_LINK_SERVER, 0, "Poveži dostop");
                menu.add(0, MENU_SETTINGS, 0, "Nastavitve programa");
        }

        menu.add(0, MENU_INSTRUCTIONS, 0, "Navodila za uporabo");

        // Connection test - always available
        menu.add(0, MENU_TEST_CONNECTION, 0, "Preizkus povezave s FURS");

        return super.onPrepareOptionsMenu(menu);
    }
	
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        Intent intent;
	        
	        final ApplicationMy myApp = (ApplicationMy) this.getApplication();
	        
	        switch (item.getItemId()) {
	        
	        case MENU_ADMIN_MODE_ON:
	        	ShowAdminPasswordDialog();
	        	break;
	        
	        case MENU_ADMIN_MODE_OFF:
	        	// Leaving admin mode needs no password; the menu follows on its next preparation,
	        	// and the Administration button is updated at once.
	        	myApp.setInAdminMode(false);
	        	updateUIForAdminMode(); // Update UI when exiting admin mode
	        	break;
	        

	        case MENU_LINK_SERVER:
                intent = new Intent(this, ActivityAccount.class);
                startActivity(intent);
                break;
	        
	        case MENU_SETTINGS:
                intent = new Intent(this, ActivityFirm.class);
	        	startActivity(intent);
	        	break;

            case MENU_INSTRUCTIONS:
            	
                // Each section carries an HTML body that HelpDialog.showMenu presents from a menu
                // of their titles.
                ArrayList<HelpDialog.HelpSection> sections = new ArrayList<>();
                
                sections.add(new HelpDialog.HelpSection(
                    "Vnos podatkov o podjetju",
                    "",
                    "<p>Kliknete ⋮ (zgoraj desno) ter <b>Nastavitve programa</b> na prvi strani in vnesete podatke o podjetju na zavihku <b>PODJETJE</b>.</p>"
                    + "<p>Pozorni bodite na to ali ste zavezanci za DDV ali ne. IBAN številke (TRR) vam ni potrebno vnesti.</p>"
                    + "<p>Na dnu obrazca pritisnete <b>Shrani</b>",
                    ""
                ));

                sections.add(new HelpDialog.HelpSection(
                    "Vnos poslovnega prostora",
                    "",
                    "<p>Kliknete ⋮ (zgoraj desno) ter <b>Nastavitve programa</b> ter obiščete zavihek <b>PROSTORI</b>. Testni prostor izbrišete z dolgim pritiskom nanj. Kliknete <b>Nov vnos</b> in vnesete podatke svojega prostora.</p>"
                    + "<p>Če delate na terenu, izberite vrsto prostora <b>C - elektronska naprava</b>, če na stalni lokaciji <b>B</b>, če pa v vozilu pa <b>A</b>.</p>"
                    + "<p><b>Interno oznako</b> prostora in blagajne določite sami, naj vsebuje le nekaj znakov (črk/številk). Oznaka naj ne vsebuje šumnikov in pomišljajev.</p>"
                    + "<p>Ko prostor dodate na desni kliknete <b>Pošlji na FURS</b>. V testnem načinu prostor potrdite na testni FURS, zato ga morate ko izklopite testni način potrditi še na pravega.</p>",
                    ""
                ));

                sections.add(new HelpDialog.HelpSection(
                    "Namensko digitalno potrdilo",
                    "",
                    "Kliknete ⋮ (zgoraj desno) ter <b>Nastavitve programa</b> na prvi strani ter obiščete zavihek <b>NASTAVITVE</b>. "
                    + "Če še niste kliknete <b>Poveži s Čebelca Strežnikom</b> ter se prijavite v vaš spletni dostop na <b>www.cebelca.biz</b>. Če dostopa še nimate, si ga ustvarite na naši spletni strani."
                    + "</p><p>Na računalniku z miško prenesete namensko digitalno potrdilo v moder okvirček na spletni strani za Čebelca MOBI."
                    + "</p><p>V tem programu pa potem na zavihku <b>Nastavitve</b> pritisnete tipko <b>Uvozi iz Čebelca BIZ</b>."
                    + " Program vas vpraša za geslo digitalnega potrdila. To je <b>geslo za prevzem in namestitev</b>, ki ste ga dobili poleg referenčne številke.</p>",
                    ""                    
                ));

                sections.add(new HelpDialog.HelpSection(
                    "Vnos prodajalcev",
                    "",
                    "Kliknete ⋮ (zgoraj desno) ter <b>Nastavitve programa</b> na prvi strani. Na zavihku <b>PRODAJALCI</b> z dolgim pritiskom na vzorčnega prodajalca tega izbrišete. "
                    + "Potem kliknete <b>Nov vnos</b> in vnesete pravega."
                    + "</p><p>Osebna davčna številka mora biti res davčna številka specifične osebe, ki prodaja - ne podjetja. "
                    + "Prodajalcev lahko vnesete več in vsak izbere sebe pred vstopom v <b>davčno blagajno</b>.</p>",
                    ""                    
                ));
                
                sections.add(new HelpDialog.HelpSection(
                    "Artikli, načini plačila",
                    "",
                    "Na prvi strani kliknete <b>Upravljanje</b> in obiščete zavihek <b>ARTIKLI</b>. Tam z dolgim pritiskom izbrišete vzorčne artikle in potem preko tipke <b>Nov vnos</b> dodate svoje artikle oziroma storitve."
                    + "</p><p>Ne aktivirajte tipke <b>Skriti artikel</b>, ker v tem primeru artikla ne bo prikazalo na seznamu ob prodaji"
                    + "</p><p>Načine plačila ter stranke vnesete na enak način.</p>",
                    ""
                ));                
                
                sections.add(new HelpDialog.HelpSection(
                    "Seznanitev s tiskalnikom",
                    "",
                    "Vklopite tiskalnik ter v <b>Davčna blagajna</b> kliknete menujsko tipko (...) ter izberete <b>Poveži tiskalnik</b>."
                    + "</p><p>Če tiskalnika še ni na seznamu seznanjenih bluetooth naprav, kliknete <b>Išči tiskalnike</b>. "
                    + "Pri seznanitvi je potrebno vnesti geslo. Dobite ga na navodilih tiskalnika. Običajno je 1111 ali 1234. Seznanitev se opravi le enkrat."
                    + "</p><p>Ko je tiskalnik seznanjen, po pritisku <b>poveži tiskalnik</b> le kliknete nanj na seznamu."
                    + "</p><p>Pri <b>Upravljanju</b> si na zavihku <b>Možnosti</b> natavite vaš tip tiskalnika. Poleg izbirnega polja imate tipko <b>Preizkusi</b> s katero preizkusite ali trenutna izbira natisne šumnike in QR kodo. Pritisnite <b>Shrani</b> na dnu.</p>"                    
                    ,""
                ));

                sections.add(new HelpDialog.HelpSection(
                    "Varnostno kopiranje",
                    "",
                    "Na prvi strani spodaj vam piše kdaj je bila narejena zadnja varnostna kopija. Varnostna kopija vsebuje vse podatke programa razen namenskega digitalnega potrdila. Če se vam Android naprava pokvari ali je odtujena, lahko preko varnostne kopije vzpostavite celotno stanjena novi napravi - z vsemi nastavitvami, artikli in računi, ter nadaljujete z delom."
                    + " Kliknite na napis na dnu ekrana, da boste dostopali domožnih funkcij glede varnostne kopije. Tam najdete tudi nadaljna navodila."
                ,""));


                HelpDialog.showMenu(this, sections);
                break;

            case MENU_TEST_CONNECTION:
                showPingFURSServerDialog(myApp, this);
                break;
	        }
	        // Returns false for every item, including the ones handled above.
	        return false;
	    }

    /**
     * Actions of the connection-test dialog, in the order their rows are added.
     */
    private enum TestConnectionAction {
        PING_TEST_FURS,
        PING_REAL_FURS,
        CHECK_CERT
    }

    /**
     * Labels and actions are appended in pairs so the clicked row index selects the matching
     * action.
     */
    private void showPingFURSServerDialog(ApplicationMy myApp, ActivityFront activityFront) {

        final Activity activity = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        ArrayList<String> opts = new ArrayList<String>();
        final ArrayList<TestConnectionAction> options = new ArrayList<TestConnectionAction>();

        builder.setTitle("Preizkusi povezavo ...");
        opts.add("na testni FURS strežnik");
        options.add(TestConnectionAction.PING_TEST_FURS);

        opts.add("na pravi FURS strežnik");
        options.add(TestConnectionAction.PING_REAL_FURS);

        opts.add("preveri digitalno potrdilo");
        options.add(TestConnectionAction.CHECK_CERT);


        String[] optsA = new String[opts.size()];
        optsA = opts.toArray(optsA);
        ListAdapter adapter =
                new ArrayAdapter<String>(this, R.layout.dialog_list_item, optsA);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (options.get(which)) {
                    case PING_TEST_FURS:

                        // The two echo calls differ only in the third TaskFursCall argument: true
                        // for the row labelled test server, false for the real one.
                        new TaskFursCall(myApp, true, true).execute_command(new CommandTaskFursCall(CommandTaskFursCall.action.ECHO), (ActivityWithAsyncTask) activity);
                        break;

                    case PING_REAL_FURS:

                        new TaskFursCall(myApp, true, false).execute_command(new CommandTaskFursCall(CommandTaskFursCall.action.ECHO), (ActivityWithAsyncTask) activity);
                        break;

                    case CHECK_CERT:

                        ClientCertInfo clientCertInfo = CertTools.getClientCertInfo(myApp);
                        // A non-empty errorStr means failure: an ERR; prefix is cut off, e.g.
                        // ERR;abc becomes abc, the known missing-certificate question is replaced
                        // by a hint to import the certificate, and any other text follows a
                        // generic prefix. Without an error the expiry date is shown as dd.MM.yyyy,
                        // or an empty-date notice when notAfter is null.
                        if (!clientCertInfo.errorStr.isEmpty()) {
                            String errStr = clientCertInfo.errorStr;
                            if (errStr.startsWith("ERR;")) {
                                errStr = errStr.substring(4);
                            }
                            String msg;
                            if (errStr.equals("Ali ste uvozili namensko digitalno potrdilo?")) {
                                msg = "Namensko digitalno potrdilo ni naloženo. Uvozite ga v nastavitvah programa pod Digitalno potrdilo in nato poskusite znova.";
                            } else {
                                msg = "Digitalnega potrdila ni bilo mogoče preveriti: " + errStr;
                            }
                            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                        } else {
                            if (clientCertInfo.notAfter != null) {
                                String dateStr = new SimpleDateFormat("dd.MM.yyyy").format(clientCertInfo.notAfter);
                                Toast.makeText(activity, "Potrdilo poteče: " + dateStr, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(activity, "Datum poteka je prazen.", Toast.LENGTH_LONG).show();
                            }

                        }
                        break;

                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }
    /**
     * Actions of the backup status dialog; setBackupStatus appends rows with their actions and
     * dispatches a click by row index.
     */
    private enum StatusClickAction {
        INFO_DROPBOX, CONNECT_DROPBOX, DISCONNECT_DROPBOX, MAKE_BACKUP, INFO_WHY_BACKUP,
        INFO_GOOGLE_DRIVE, CONNECT_GOOGLE_DRIVE, DISCONNECT_GOOGLE_DRIVE, MAKE_BACKUP_GOOGLE_DRIVE,
        INFO_KOOFR, CONNECT_KOOFR, DISCONNECT_KOOFR, MAKE_BACKUP_KOOFR,
        MAKE_BACKUP_LOCAL
    }
}
