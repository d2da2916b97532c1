/*
 * States a certificate authentication can report, checked after each certificate login.
 */
package com.pelvaro.client.authmanager.storefront;

enum CertificateAuthState
{
	Unknown,
	TokenReceived
}
