/*
 * Groups the profile database, endpoint parser, authentication info, profile data and activity
 * that a web UI launch uses, so they travel as one argument.
 */
package com.pelvaro.client.pnagent;

import android.app.Activity;

import com.pelvaro.client.deliveryservices.endpointservice.EndpointParser;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;

public class WebUILaunchParams {
	/**
	 * Holds the data of an activity instance that a web UI launch needs.
	 */
	public WebUILaunchParams(final ProfileDatabase m_db,
			final EndpointParser ep,
			final AGAuthenticationInfo m_agInfo,
			final ProfileData m_profileData,
			final Activity m_activity){
		this.db = m_db;
		this.endpointParser = ep;
		this.agInfo = m_agInfo;
		this.profileData = m_profileData;
		this.m_activity = m_activity;
	}
	
	/**
	 * Fields are public and final, so callers read them directly; each is assigned once in the
	 * constructor and refers to the caller's object, not a copy.
	 */
	public final ProfileDatabase db;
	public final EndpointParser endpointParser;
	public final AGAuthenticationInfo agInfo;
	public final ProfileData profileData;
	
	public final Activity m_activity;
}
