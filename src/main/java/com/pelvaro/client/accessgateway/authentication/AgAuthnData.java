package com.pelvaro.client.accessgateway.authentication;

/**
 * AgAuthnData:
 * Super class used to carry client authentication data
 * Subclasses implement specific edition Http POST Login authentication Strings.
 */
public abstract class AgAuthnData {
    
	/**
	 * Form the HTTP POST field data Login string
	 * @param agType integer representation of Access Gateway Type
	 * @return char[]; char array containing HTTP POST string to send to AG
	 */
	public abstract char[] getHttpLoginString(int agType);
}
