/*
 * Internal string constants for the sso package: a provider authority, path names for auth-domain,
 * token and active store address calls, and key or column names for user ID, auth domain, service
 * URL and store URL.
 */
package com.pelvaro.authmanagerlite.sso

// SSO DB Constants for backwards compatibility
internal const val CWA_AUTHORITY = "com.pelvaro.client.Receiver.workspaceSSO.SSOLibDataProvider"
internal const val USER_ID = "userId"
/**
 * Same value as AUTH_DOMAIN, so both names refer to one key.
 */
internal const val OLD_AUTH_DOMAIN = "authDomain"
internal const val AUTH_DOMAIN = "authDomain"
internal const val PATH_GET_ATHENA_AUTH_DOMAIN = "getAthenaAuthDomain"
internal const val SERVICE_URL = "serviceUrl"
internal const val SSO_DATA_COLUMN_1 = "column1"
internal const val ATHENA_TOKEN_AUTH_DOMAIN_FROM_AML_PATH = "setSSOTokenFromAML"
internal const val AML_PRIMARY_TOKEN = "amlToken"
internal const val PATH_GET_ACTIVE_WORKSPACE_STORE_ADDRESS = "getActiveWorkspaceStoreAddress"
internal const val STORE_URL = "storeUrl"
