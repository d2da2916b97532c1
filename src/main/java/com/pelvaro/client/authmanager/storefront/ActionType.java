package com.pelvaro.client.authmanager.storefront;

/**
 * Enum for Authentication actions
 */
enum ActionType
{
    /**
     * Actions a user can take in an authentication exchange.
     */
    Login,
    LoginAttempt,
    Cancel,
    ChangePassword,
    ChangePasswordConfirm
}
