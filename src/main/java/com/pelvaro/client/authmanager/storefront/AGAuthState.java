/*
 * Names the three protocol states an AG authentication attempt can end in.
 */
package com.pelvaro.client.authmanager.storefront;

enum AGAuthState
{
	Unknown, TokenReceived, ChallengeReceived
}
