package com.pelvaro.client.profilemanager.fragments;

import android.content.Intent;

/*
 * This is a common interface which is used to communicate between the profile
 * fragments present in the multi pane profile layout
 */
public interface ProfileFragmentsCommunicationListener {
	/**
	 * Implemented by the activity hosting both profile panes; each fragment casts its activity to
	 * this in onAttach.
	 */
	public void onProfileSelected(int profileId);

	public void onDeleteProfile(int rowId);

	public void onAccountAddOrEditCompleted(int requestCode, int resultCode, Intent data, int rowId);

	public void onAccountAddOrEditCancelled();

	public void onLogOn(int profileId);
}
