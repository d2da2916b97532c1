/*
 * Callback contract through which a tablet profile list reports cancelled prompts, log-on and
 * delete requests by list position, profile selection, and add/edit results.
 */
package com.pelvaro.client.profilemanager;

import android.content.Intent;

public interface ProfileListHandlerCallBackForTablet {
	public void onAccountAddOrEditCancelled();
	public void onCredentialsGathereringPromptCancelled();
	public void onLogOn(int position);
	public void onProfileSelected(Intent intent);
	public void onDeleteProfile(int position);
	public void onAccountAddOrEditCompleted(int resultCode, int type, Intent data, int position);
}
