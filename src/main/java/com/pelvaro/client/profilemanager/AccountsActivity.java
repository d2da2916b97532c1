package com.pelvaro.client.profilemanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.pnagent.PNAgentTablet;
import com.pelvaro.client.profilemanager.fragments.ProfileDetailsFragment;
import com.pelvaro.client.profilemanager.fragments.ProfileFragmentsCommunicationListener;
import com.pelvaro.client.profilemanager.fragments.ProfileListFragment;

/**
 * Tablet accounts screen: the account list on the left, the selected account's details (or a new
 * account's form) on the right. Extras: "DatabaseRowIdKey" the account to show,
 * "createNewAccountActivity" open the form for a new account, "editExistingAccount" open the
 * shown account's form for editing.
 */
public class AccountsActivity extends Activity implements ProfileFragmentsCommunicationListener
{
	private ProfileListFragment m_profileListFragment;
	private ProfileDetailsFragment m_profileDetailsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tablet_accounts);
		m_profileListFragment = (ProfileListFragment) getFragmentManager().findFragmentById(R.id.profileListFragment);
		m_profileDetailsFragment = (ProfileDetailsFragment) getFragmentManager().findFragmentById(R.id.profileDetailsFragment);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (getIntent().getBooleanExtra("createNewAccountActivity", false))
		{
			m_profileListFragment.unselectAll();
			m_profileDetailsFragment.createNewAccount();
		}
		else if (getIntent().getBooleanExtra("editExistingAccount", false))
		{
			m_profileDetailsFragment.editProfileDetails();
		}
	}

	/**
	 * The account to select first: the one the intent names, else the last one logged on to.
	 */
	public int getLastLoggedInProfileId()
	{
		int defaultProfileId = PreferenceManager.getDefaultSharedPreferences(this).getInt("DefaultProfileKey", -1);
		return getIntent().getIntExtra("DatabaseRowIdKey", defaultProfileId);
	}

	@Override
	public void onProfileSelected(int profileId)
	{
		m_profileDetailsFragment.populateProfileDetails(profileId);
	}

	@Override
	public void onDeleteProfile(int rowId)
	{
		m_profileListFragment.deleteProfile(rowId);
	}

	@Override
	public void onAccountAddOrEditCompleted(int requestCode, int resultCode, Intent data, int rowId)
	{
		m_profileListFragment.onAccountAddOrEditCompleted(rowId);
	}

	@Override
	public void onAccountAddOrEditCancelled()
	{
		m_profileListFragment.onAccountAddOrEditCancelled();
	}

	@Override
	public void onLogOn(int profileId)
	{
		Intent intent = new Intent(this, PNAgentTablet.class);
		intent.putExtra("DatabaseRowIdKey", profileId);
		startActivity(intent);
		finish();
	}
}
