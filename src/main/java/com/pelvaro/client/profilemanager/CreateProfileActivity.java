/*
 * Hosts the account form on phones and hands the whole lifecycle to a CreateEditProfileHandler.
 * That handler picks the form from the intent extras and takes over back presses and the options
 * menu.
 */
package com.pelvaro.client.profilemanager;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.deliveryservices.utilities.StoreInformation;

/**
 * Phone host of the add/edit account form: started by ProfileListHandler with the row id to edit
 * ("profileRowIdKey") or, for a new account, an auto-detected store ("StoreInformationBundle").
 * The handler sets the result and finishes the activity.
 */
public class CreateProfileActivity extends Activity
{
	private CreateEditProfileHandler m_createEditProfileHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tablet_editprofile);
		// The form's views are found under the activity's content root, which is handed to the
		// handler.
		View editAccountView = findViewById(android.R.id.content);

		m_createEditProfileHandler = new CreateEditProfileHandler(this, false);
		// The value -1 means no row id was passed, which selects the new-account form below.
		int profileRowId = getIntent().getIntExtra("profileRowIdKey", -1);
		StoreInformation storeInformation = (StoreInformation) getIntent().getSerializableExtra("StoreInformationBundle");
		// An auto-detected store takes precedence. Any row id passed alongside it is ignored.
		if (storeInformation != null)
		{
			m_createEditProfileHandler.showAutoDetectedStoreFrontAddAccount(editAccountView, true, -1, storeInformation);
		}
		else
		{
			// The second argument is true exactly when no row id was given, so a new account is
			// created.
			m_createEditProfileHandler.handle(editAccountView, profileRowId == -1, false, profileRowId);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Lets the handler release what it holds once the activity is gone.
		m_createEditProfileHandler.destroy();
	}

	@Override
	public void onBackPressed()
	{
		// super is not called, so the activity finishes only if the handler's cancel path finishes
		// it.
		m_createEditProfileHandler.handleCancel();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return m_createEditProfileHandler.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return m_createEditProfileHandler.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Falls back to the default handling only when the handler did not consume the item.
		return m_createEditProfileHandler.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
}
