/*
 * Carries a password, profile database and smart-card flag to a task as one object.
 */
package com.pelvaro.client.pnagent.asynctasks.parameters;

import com.pelvaro.client.profilemanager.ProfileDatabase;

/**
 * Parameters of the DownloadAndParseApplistTask task.
 */
public class DownloadAndParseApplistParams {

	public char[] password; 
	public ProfileDatabase db;
	public boolean bUsingSmartCardAuth;

	
	/**
	 * The password array is stored by reference, not copied.
	 */
	public DownloadAndParseApplistParams(char[] password, ProfileDatabase db, boolean bUsingSmartCardAuth) {
		this.password = password;
		this.db = db;
		this.bUsingSmartCardAuth = bUsingSmartCardAuth;
	}
 
}
