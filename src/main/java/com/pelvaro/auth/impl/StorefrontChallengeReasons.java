package com.pelvaro.auth.impl;

/**
 * Constants for Challenge reasons specific to Storefront Authentication
 **/
public class StorefrontChallengeReasons {
	/**
	 * No token was presented
	 */
	public static final String TokenNoToken = "notoken";
	/**
	 * The supplied token was meant for another realm
	 */
	public static final String TokenNotForThisService = "notforthisservice";
	/**
	 * The token was presented but it was invalid in some way
	 */
	public static final String TokenInvalidToken = "invalidtoken";
	/**
	 * Note that this value and the signature-not-verified value are camel case, unlike most
	 * others; comparisons with equals are case sensitive.
	 */
	public static final String TokenInvalidAudience = "invalidAudience";
	/**
	 * The claims on the token were not what was expected
	 */
	public static final String TokenWrongClaims = "wrongclaims";
	/**
	 * Claimed username on token doesn't match what Gateway has
	 */
	public static final String TokenGatewayClaimInconsistent = "gatewayclaimsinconsistent";
	/**
	 * Token was valid format but not signed by a trustworthy authority
	 */
	public static final String TokenNotTrusted = "nottrusted";
	/**
	 * Token has expired
	 */
	public static final String TokenExpired = "expired";
	/**
	 * The token is in a valid format, but its signature is invalid
	 */
	public static final String TokenSignatureInvalid = "signatureinvalid";
	public static final String TokenSignatureNotVerified = "tokenSignatureNotVerified";
	/**
	 * The decryption of the token failed
	 */
	public static final String TokenDecryptFailed = "decryptfailed";
	/**
	 * The password supplied in the token was invalid
	 */
	public static final String TokenBadPassword = "badpassword";
	/**
	 * The username supplied in the token was invalid
	 */
	public static final String TokenBadAccount = "badaccount";
	/**
	 * The password is missing or not found in the token claims
	 */
	public static final String TokenPasswordClaimNotFound = "passwordClaimNotFound";
}
