package com.pelvaro.client.authmanager.accessgateway.authentication;

/**
 * Source of the credential part of a logon POST body, selected by gateway type.
 */
public abstract class AgAuthnData
{
	//methods subclasses must implement
	public abstract char[] getHttpLoginString(int agType);			// returns http login string
	
	//attributes
	protected static final int InitialStringBuilderCapacity = 256;
	/**
	 * Shared by successive calls, so implementations must reset it first and are not safe to use
	 * from several threads at once.
	 */
	protected StringBuilder m_loginStringBuilder = new StringBuilder(InitialStringBuilderCapacity);//reusable string builder where the http login string will be build
}
