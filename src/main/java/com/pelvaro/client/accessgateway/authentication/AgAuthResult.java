package com.pelvaro.client.accessgateway.authentication;

import com.pelvaro.client.httputilities.CookieKeyValuePair;

/**
 * AgAuthResult:
 * Super class to represent Authentication Results/Data.
 */
public abstract class AgAuthResult {

    /**
     * Various Async completion results of Authentication Tasks.
     */
    public enum AgAuthTaskResult{ 
    	/** Task completed successfully
    	 */
    	StatusSuccess, 
    	/** The Access Gateway url is invalid or malformed.
    	 */
    	StatusInvalidAddress, 
    	/** Authentication with Access Gateway failed
    	 */
    	StatusAuthenticationFailed, 
    	/** A general SSL error occurred
    	 */
    	StatusSSLError, 
    	/** General IO error occurred
    	 */
    	StatusIoException, 
		/** General Http Protocol error occurred
		 */
		StatusProtocolException, 
		/** End Point Analysis is enabled on the Access Gateway
		 */
		StatusEpaEnabled, 
		/** The configXmlPath of the Secure Gateway server could not be determined from response to HTTP:Get
		 */
		StatusConfigXmlPathNotDetermined,
		/** User Cancelled authentication during background login
		 */
		StatusUserCancelled,
		/** Unexpected response from Access Gateway
		 */
		StatusUnexpectedResponse, 
		/** Pre-authentication is enabled
		 */
		StatusPreAuthEnabled, 
	    /** Rsa Data Requested 
	     */
		StatusNewPinRequired, 
	    /** Rsa Data Requested 
	     */
		StatusNextTokencodeRequired, 
		 
    }

    /**
     * Null until setTaskResult is called. Nothing here gives it a default.
     */
    protected AgAuthTaskResult m_taskResult;
	protected String m_configXmlPath;
	
	public void setTaskResult(AgAuthTaskResult taskResult) {
		m_taskResult = taskResult;
	}

	public AgAuthTaskResult getTaskResult()
	{
		return m_taskResult;
	}
	
	/**
	 * Cleanup any cookies created in background login
	 */
	public abstract void clearCookies();
	

	/**
	 * Acquire cookies for current authentication level (public facing)
	 * @return List of Key Value cookies
	 */
	public abstract CookieKeyValuePair[] getCookies();
	
	
	/**
	 * Stored as given, so null overwrites any earlier path. The subclass cookie setters instead
	 * ignore null.
	 */
	public void setConfigXmlPath(String configXmlPath)
	{
		m_configXmlPath = configXmlPath;
	}
	
	/**
	 * Get the configXmlPath as parsed from Location URL in Gateway's Response to HTTP GET
	 * @return configXmlPath
	 */
	public String getConfigXmlPath()
	{
		// Null until setConfigXmlPath has been called.
		return m_configXmlPath;
	}
	
}
