/*
 * Tablet detail pane that hosts the profile create and edit form and passes the form handler's
 * callbacks on to the hosting activity. The host activity must implement
 * ProfileFragmentsCommunicationListener, because onAttach casts it to that type. onAttach stores
 * the activity before onCreate builds the CreateEditProfileHandler with it, and onCreateView
 * inflates the view that the populate and create methods hand to that handler. Those methods
 * therefore rely on the view having been created first.
 */
package com.pelvaro.client.profilemanager.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.profilemanager.CreateEditProfileHandler;
import com.pelvaro.client.profilemanager.ProfileListHandler;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ProfileDetailsFragment extends Fragment implements ProfileListHandler.ProfileListHandlerCallBackForTablet {

	/**
	 * Set in onAttach; onCreate passes it to the handler.
	 */
	private Activity m_activity;
	private View m_profileDetailsView;
	private CreateEditProfileHandler m_createEditProfileHandler;
	/**
	 * The same object as m_activity, cast to the listener type; every forwarding callback below
	 * goes through it.
	 */
	private ProfileFragmentsCommunicationListener m_profileFragmentsCommunicationListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_activity = activity;
		m_profileFragmentsCommunicationListener = (ProfileFragmentsCommunicationListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_createEditProfileHandler = new CreateEditProfileHandler(m_activity, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		m_profileDetailsView = inflater.inflate(R.layout.tablet_editprofile, container, false);
		return m_profileDetailsView;
	}

	public void populateProfileDetails(int profileId) {
		// Both flags are false and a real profile id is given; the two create methods below pass
		// true and -1 instead.
		m_createEditProfileHandler.handle(m_profileDetailsView, false, false, profileId);
	}

	public void createNewAccount() {
		m_createEditProfileHandler.handle(m_profileDetailsView, true, false, -1);
	}
	
	public void createManualAccount() {
		// Differs from createNewAccount only in the second flag, which is true here.
		m_createEditProfileHandler.handle(m_profileDetailsView, true, true, -1);
	}
	
	public void editProfileDetails(){
		m_createEditProfileHandler.editExistingAccount();
	}

	/**
	 * Left empty: in this layout, selection reaches the activity from ProfileListFragment's calls
	 * to onProfileSelected(int).
	 */
	@Override
	public void onProfileSelected(Intent profileActivityIntent) {
	}

	@Override
	public void onDeleteProfile(int rowId) {
		m_profileFragmentsCommunicationListener.onDeleteProfile(rowId);
	}

	@Override
	public void onAccountAddOrEditCompleted(int requestCode, int resultCode, Intent data, int rowId) {
		m_profileFragmentsCommunicationListener.onAccountAddOrEditCompleted(requestCode, resultCode, data, rowId);
	}

	@Override
	public void onCredentialsGathereringPromptCancelled() {
		// Nothing to do here
	}

	@Override
	public void onAccountAddOrEditCancelled() {
		m_profileFragmentsCommunicationListener.onAccountAddOrEditCancelled();
	}

	@Override
	public void onLogOn(int rowId) {
		m_profileFragmentsCommunicationListener.onLogOn(rowId);
	}
}
