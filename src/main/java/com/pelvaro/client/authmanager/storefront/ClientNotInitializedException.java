/*
 * Checked exception thrown by both authenticators when Authenticate runs before a successful
 * Initialise.
 */
package com.pelvaro.client.authmanager.storefront;

class ClientNotInitializedException extends Exception {
    private static final long serialVersionUID = 1L;
}
