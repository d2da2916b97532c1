/*
 * Lists the login modes that getAuthenticationMode can choose from.
 */
package com.pelvaro.client.authmanager.storefront;

enum AuthenticationMode
{
	Auto,
	Explicit,
	AGSSO,
	AGBasic,
	Certificate,
	Unknown
}
