package com.pelvaro.client.authmanager.storefront;

/**
 * The state of a LoginRet after a call to Authenticate.
 */
enum ExplicitState
{
UnInitialised,  // Placeholder
TokenReceived,  // Token state
FormReceived    // Form to submit state
}
