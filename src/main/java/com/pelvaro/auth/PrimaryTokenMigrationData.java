package com.pelvaro.auth;

import java.io.Serializable;

/**
 * Primary tokens data
 */
public class PrimaryTokenMigrationData implements Serializable
{
	/**
	 * Changing this id makes previously serialized token data fail to deserialize.
	 */
	private static final long serialVersionUID = -776536448676551725L;
	
	/**
	 * Store identifier
	 */
	public String storeId;
	
	/**
	 * Protocol name that cached primary token could be used with
	 */
	public String protocolName;

	/**
	 * Cached primary token value
	 */
	public String primaryTokenValue;
	
	/**
	 * Primary token realm
	 */
	public String tokenServiceRealm;
	
	/**
	 * URL the token was generated for
	 */
	public AMUrl tokenServiceUrl;
	
	/**
	 * Gateway connected session that was used for SSO to generate the token 
	 */
	public AGSessionMigrationData agSessionUsedForSSOn;
}
