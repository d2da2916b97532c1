/*
 * Holds an app's entitlement, subscription status, install flags, installed store profile id and
 * package GUID in public fields with matching getters; the defaults are false, empty strings and
 * -1.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

public class MAMAppState {

	public boolean	     m_bentitled				= false;
	/**
	 * new String() gives an empty, non-null string, so the getter returns null only if a caller
	 * assigns null to the public field.
	 */
	public String	     m_subscriptionstatus		= new String();
	public boolean	     m_isappinstalledReceiver	= false;
	public boolean	     m_isappinstalledDevice		= false;
	/**
	 * -1 means no installed store profile, the same value MAMAuthInfo treats as an invalid profile
	 * id.
	 */
	public int	         m_installedstoreprofileid	= -1;
	public String       m_installedPkgGUID		    = new String();

	public boolean	getentitlement()                                { return m_bentitled;}
	public String	getsubscriptionStatus()                         { return m_subscriptionstatus;}
	public boolean	getAppInstalledReceiver()                       { return m_isappinstalledReceiver;}
	public boolean	getAppInstalledDevice()                         { return m_isappinstalledDevice;}
	public int	    getInstalledStoreProfileId()                    { return m_installedstoreprofileid;}
	public String 	getInstalledStorePkgGUID()                      { return m_installedPkgGUID;}
	
	
	

}
