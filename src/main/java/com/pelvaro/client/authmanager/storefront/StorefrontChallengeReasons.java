/*
 * String constants naming the reasons a storefront token can be challenged, such as expired,
 * untrusted or bad password. The values are case-sensitive and mix lower and camel case, so
 * compare them exactly.
 */
package com.pelvaro.client.authmanager.storefront;

public class StorefrontChallengeReasons {
  public static final String TokenInvalidToken = "invalidtoken";
  public static final String TokenExpired = "expired";
  public static final String TokenNotTrusted = "nottrusted";
  public static final String TokenInvalidAudience = "invalidAudience";
  public static final String TokenPasswordClaimNotFound = "passwordClaimNotFound";
  public static final String TokenDecryptFailed = "decryptfailed";
  public static final String TokenBadAccount = "badaccount";
  public static final String TokenBadPassword = "badpassword";
  public static final String TokenNoToken = "notoken";
  public static final String TokenGatewayClaimInconsistent = "gatewayclaimsinconsistent";
}
