/*
 * Shows every stored profile in a single-choice list and keeps the activity told which profile is
 * selected. onActivityCreated opens the profile database, lets the activity manage a cursor over
 * all profiles, and checks the row of the last logged-in profile. Clicks and selectPosition both
 * report the row id through ProfileFragmentsCommunicationListener, which the host must implement;
 * the host must also be an AccountsActivity. After a delete or an add or edit, the cursor is
 * requeried and one row is checked again. onDestroy closes the cursor and releases the database.
 */
package com.pelvaro.client.profilemanager.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Receiver.ui.activities.WelcomeActivity;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.profilemanager.AccountsActivity;
import com.pelvaro.client.profilemanager.ProfileAdapter;
import com.pelvaro.client.profilemanager.ProfileDatabase;

/** 
 * This fragment contains the profile listview
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ProfileListFragment extends ListFragment {

	private SharedPreferences m_prefs;
	private ProfileDatabase m_db;
	private Cursor m_profileCursor;
	private ProfileAdapter m_profilesAdapter;
	private Activity m_activity;
	private ProfileFragmentsCommunicationListener m_profileFragmentsCommunicationListener;
	/**
	 * A list position, not a row id. It starts at 0 and changes on a click or after an add or
	 * edit, so that onAccountAddOrEditCancelled can check the same row again.
	 */
	private int m_currentSeletedProfile = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_activity = activity;
		m_profileFragmentsCommunicationListener = (ProfileFragmentsCommunicationListener) activity;
		m_prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		m_db = ProfileDatabase.obtainProfileDatabase(m_activity);
		m_profileCursor = m_db.getAllProfileEntries();
		// Hands the cursor's lifecycle to the activity; onDestroy also closes it.
		m_activity.startManagingCursor(m_profileCursor);
		int targetProfileId = ((AccountsActivity) m_activity).getLastLoggedInProfileId();
		m_profilesAdapter = new ProfileAdapter(m_activity, m_activity, targetProfileId, m_profileCursor);
		setListAdapter(m_profilesAdapter);
		ListView lv = getListView();
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setCacheColorHint(Color.TRANSPARENT);
		int targetPosition = m_db.getProfilePositionById(targetProfileId);
		// This also sends the initial selection to the activity, so the detail pane is filled as
		// soon as the list appears.
		selectPosition(targetPosition);
	}

	@Override
	public void onDestroy() {
		if (m_profileCursor != null)
			m_profileCursor.close();
		ProfileDatabase.releaseProfileDatabase(m_db);
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		m_currentSeletedProfile = position;
		// The id is the row id the adapter gives for the clicked row, cast to int; ListView checks
		// the row itself because of CHOICE_MODE_SINGLE.
		m_profileFragmentsCommunicationListener.onProfileSelected((int) id);
	}

	public void deleteProfile(int rowId) {
		// When removal fails, only the error dialog is shown; the cursor, the selection and the
		// default profile stay unchanged.
		if (m_db.removeProfile(m_activity, rowId)) {
			if (m_prefs.getInt("DefaultProfileKey", -1) == rowId) //if the default is deleted, clear it
				setNoSuccessfulLastLogin();
			// The requery must come before the count check so the count no longer includes the
			// deleted row.
			m_profileCursor.requery();

			if (m_profileCursor.getCount() == 0) {
				/*
				 * No accounts left, so ask the user to add a new account
				 */
				startTabletSignupActivity();
			} else {
				/*
				 * Update and select the first item in list
				 */
				m_profilesAdapter.notifyDataSetChanged();
				selectPosition(0);
			}
		} else {
			ReceiverAlertHandler.showDialogWithOkButtonAndAlertIcon(m_activity, R.string.profileNotDeletedErrorTitle, R.string.profileNotDeletedErrorMessage);
		}
	}

	public void onAccountAddOrEditCompleted(int rowId) {
		m_profileCursor.requery();
		m_profilesAdapter.notifyDataSetChanged();
		// Linear search for the row id. For example, if rowId 7 sits at position 2, position 2 is
		// remembered. If no row matches, the previous position is kept and checked again.
		for (int i = 0; i < m_profilesAdapter.getCount(); i++) {
			if (m_profilesAdapter.getItemId(i) == rowId) {
				m_currentSeletedProfile = i;
				break;
			}
		}
		selectPosition(m_currentSeletedProfile);
	}

	public void onAccountAddOrEditCancelled() {
		selectPosition(m_currentSeletedProfile);
	}

	/**
	 * Checks the row, scrolls it into view, and reports its row id. The position must be valid for
	 * the adapter.
	 */
	public void selectPosition(int position) {
		ListView lv = getListView();
		lv.setItemChecked(position, true);
		lv.setSelection(position);
		m_profileFragmentsCommunicationListener.onProfileSelected((int) m_profilesAdapter.getItemId(position));
	}

	/**
	 * Unchecks only the remembered position and does not notify the activity.
	 */
	public void unselectAll() {
		ListView lv = getListView();
		lv.setItemChecked(m_currentSeletedProfile, false);
	}

	//user deleted current default profile, so reverting back to no default
	private void setNoSuccessfulLastLogin()
	{
		SharedPreferences.Editor e = m_prefs.edit();
		e.putInt("DefaultProfileKey", -1);
		e.commit();
	}

	private void startTabletSignupActivity()
	{
		Intent tabletSignupActivityIntent = new Intent(m_activity, WelcomeActivity.class);
		// CLEAR_TASK only takes effect together with NEW_TASK. It empties the task, so
		// WelcomeActivity becomes its root, and finish() then closes this activity as well.
		tabletSignupActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(tabletSignupActivityIntent);
		m_activity.finish();
	}
}
