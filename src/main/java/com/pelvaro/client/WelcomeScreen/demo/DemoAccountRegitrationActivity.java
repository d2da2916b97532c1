/*
 * A form screen that reads a first name, last name and email address plus a terms checkbox. It
 * checks them in order and passes them to RegisterForNewDemoAccountAsyncTask, which reports back
 * through onSuccess, onError or onCancel. Whether the device is a tablet chooses both the layout
 * and how the screen exits. Tablets return a result to the caller, carrying the new row id on
 * success. Phones make the new profile the default and open ProfileListActivity, or go back to
 * WelcomeScreen on cancel. The ProfileDatabase opened during setup is shared with the task and
 * closed in onDestroy.
 */
package com.pelvaro.client.WelcomeScreen.demo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.WelcomeScreen.WelcomeScreen;
import com.pelvaro.client.pnagent.PNAgentUtil;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.ProfileListActivity;

import java.util.regex.Pattern;

public class DemoAccountRegitrationActivity extends Activity implements RegisterForNewDemoAccountAsyncTaskCallbacks {

	// ***************************
	// Constants
	// ***************************
	public static final String PROFILE_ROWID_KEY = "profileRowIdKey";
	/**
	 * One or more ASCII letters or digits only. Matching runs on the raw field text, so "Anne
	 * Marie", or a name with spaces around it, is rejected even though the emptiness check trims.
	 */
	private static final String ALPHA_NUMERIC_REGEX = "^[a-zA-Z0-9]+$";
	private static final String VALID_EMAIL_REGEX = "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+.[a-zA-Z]{2,4}$";

	// ***************************
	// Variables
	// ***************************
	private EditText m_firstName;
	private EditText m_lastName;
	private EditText m_emailAddress;
	private CheckBox m_termsOfUseCb;
	private Toast m_toast;
	private ProfileDatabase m_db;
	/**
	 * Set once in onCreate; later it selects the result-versus-new-activity path in the cancel and
	 * success handlers.
	 */
	private boolean m_bIstabletDevice;
	private Pattern m_alphaNumericPattern;
	private Pattern m_emailPattern;

	// ***************************
	// Lifecycle
	// ***************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_bIstabletDevice = PNAgentUtil.isTabletDevice(this);

		if (m_bIstabletDevice) {
			setContentView(R.layout.registerdemoaccform_tablet);
		} else {
			setContentView(R.layout.registerdemoaccform);
		}

		initialise();
	}

	private void initialise() {
		m_alphaNumericPattern = Pattern.compile(ALPHA_NUMERIC_REGEX);
		m_emailPattern = Pattern.compile(VALID_EMAIL_REGEX);

		// The same instance is handed to each registration task, and onDestroy closes it.
		m_db = ProfileDatabase.openProfileDatabase(this);

		m_firstName = (EditText) findViewById(R.id.demoAccFirstName);
		m_lastName = (EditText) findViewById(R.id.demoAccLastName);
		m_emailAddress = (EditText) findViewById(R.id.demoAccEmailAddress);
		m_termsOfUseCb = (CheckBox) findViewById(R.id.demoAccRegTermsOfUseCheckbox);

		// Prefills the email field with the first device account name, or null when no account
		// exists.
		m_emailAddress.setText(getEmailFromConfiguredAccount());

		TextView termsOfUseText = (TextView) findViewById(R.id.demoaccreg_termsofusetext);
		termsOfUseText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayTermsOfUseDialog();
			}
		});

		Button registerButton = (Button) findViewById(R.id.demoAccRegBtn);
		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleRegisterBtnClick();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.demoAccRegCancelBtn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelDemoAccRegistration();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (m_db != null) {
			m_db.close();
		}

		super.onDestroy();
	}

	// ***************************
	// Overrides
	// ***************************
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through the same cancel path as the Cancel button. Other keys return
		// false without calling super.
		boolean bHandled = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			cancelDemoAccRegistration();
			bHandled = true;
		}

		return bHandled;
	}

	// ***************************
	// private Functions
	// ***************************
	private void handleRegisterBtnClick() {
		String firstName = null;
		String lastName = null;
		String emailAddress = null;

		// Each field is checked only after the previous one passes, so the first failure alone is
		// reported. For example, an empty first name shows demoAccFirstNameError, focuses that
		// field and never checks the last name or email.
		if (m_firstName.getText() != null
				&& !"".equals(m_firstName.getText().toString().trim())
				&& m_alphaNumericPattern.matcher(m_firstName.getText())
						.matches()) {
			firstName = m_firstName.getText().toString().trim();

			if (m_lastName.getText() != null
					&& !"".equals(m_lastName.getText().toString().trim())
					&& m_alphaNumericPattern.matcher(m_lastName.getText())
							.matches()) {
				lastName = m_lastName.getText().toString().trim();

				if (m_emailAddress.getText() != null
						&& !"".equals(m_emailAddress.getText().toString()
								.trim())
						&& m_emailPattern.matcher(m_emailAddress.getText())
								.matches()) {
					emailAddress = m_emailAddress.getText().toString().trim();

					if (m_termsOfUseCb.isChecked()) {
						// This activity is both the context and the callback; the task receives
						// the trimmed values.
						new RegisterForNewDemoAccountAsyncTask(this, m_db, this).execute(
								firstName, lastName, emailAddress);

					} else {
						displayToastMessage(R.string.demoAccCheckBoxNotTickedError);
					}
				} else {
					displayToastMessage(R.string.demoAccEmailError);
					m_emailAddress.requestFocus();
				}
			} else {
				displayToastMessage(R.string.demoAccLastNameError);
				m_lastName.requestFocus();
			}
		} else {
			displayToastMessage(R.string.demoAccFirstNameError);

			m_firstName.requestFocus();
		}

	}

	private void makeProfileDefault(long id) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
				.edit();
		// The long row id is cast to int, so ids above Integer.MAX_VALUE would wrap.
		editor.putInt("DefaultProfileKey", (int) id);
		editor.commit();
	}

	private void startProfileListActivity() {
		Intent profileManagerIntent = new Intent(this, ProfileListActivity.class);
		startActivity(profileManagerIntent);

		// Finishing removes this form from the back stack, so Back from the profile list does not
		// return to it.
		finish();
	}

	private String getEmailFromConfiguredAccount() {
		String email = null;
		AccountManager am = AccountManager.get(this);
		// Every account type is listed; only the first one's name is used.
		Account[] accounts = am.getAccounts();

		Account emailAccount = null;
		if (accounts.length > 0) {
			emailAccount = accounts[0];
		}

		email = (emailAccount == null ? null : emailAccount.name);
		return email;
	}

	private void displayErrorDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder.create();
		alert.setTitle(R.string.demoAccRegistrationErrorTitle);
		alert.setMessage(getString(R.string.demoAccRegistrationError));
		alert.setIcon(android.R.drawable.ic_dialog_alert);

		alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.strOk),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both OK and dismissing the dialog leave the form through the cancel
						// path, so a failed registration closes this screen.
						cancelDemoAccRegistration();
					}
				});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelDemoAccRegistration();
			}
		});
		alert.show();
	}

	private void displayTermsOfUseDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder.create();
		alert.setTitle(R.string.demoAccTermsOfUseDlgTitle);
		alert.setMessage(getString(R.string.demoAccTermsOfUseDlg));
		alert.setIcon(android.R.drawable.ic_dialog_alert);

		alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.strOk),
				new DialogInterface.OnClickListener() {
					// Empty handlers: the terms dialog only dismisses itself.
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		alert.show();
	}

	private void displayToastMessage(int msgId) {
		// Cancelling the previous toast lets a new error replace it instead of queueing behind it.
		if (m_toast != null) {
			m_toast.cancel();
		}

		m_toast = Toast.makeText(this, msgId, Toast.LENGTH_LONG);
		m_toast.show();
	}

	private void cancelDemoAccRegistration() {
		// Tablets hand RESULT_CANCELED back to the caller, while phones start WelcomeScreen; both
		// then finish.
		if (m_bIstabletDevice) {
			Intent rslt = new Intent();
			setResult(RESULT_CANCELED, rslt);

		} else {
			Intent signupIntent = new Intent(DemoAccountRegitrationActivity.this, WelcomeScreen.class);
			startActivity(signupIntent);
		}

		finish();
	}

	// ***************************
	// RegisterForNewDemoAccountAsyncTaskCallbacks Implementation
	// ***************************
	@Override
	public void onSuccess(long rowId) {
		if (m_bIstabletDevice) {
			Intent rslt = new Intent();
			// The caller reads the new profile's row id as a long extra under PROFILE_ROWID_KEY.
			rslt.putExtra(PROFILE_ROWID_KEY, rowId);
			setResult(RESULT_OK, rslt);

			finish();

		} else {
			// Phones store the new profile as the default before opening the list, so the list
			// sees the new default.
			makeProfileDefault(rowId);
			startProfileListActivity();
		}
	}

	@Override
	public void onError() {
		displayErrorDialog();
	}

	@Override
	public void onCancel() {
		cancelDemoAccRegistration();
	}
}
