/*
 * Maps EventHubData to AuthorizationParams, passing null for both trailing arguments.
 */
package app.analytics

import com.pelvaro.cas.AuthorizationParams

fun EventHubData.toCasConfig(): AuthorizationParams =
    AuthorizationParams(endpoint, token, null, null)
