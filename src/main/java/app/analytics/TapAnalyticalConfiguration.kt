/*
 * Settings passed to TAPEventHandler: product and instance identity, plus a callback that maps an
 * Int to auth data.
 */
package app.analytics

data class TapAnalyticalConfiguration(
    val authDataCallback: (Int) -> Any?,
    val trackerId: Int,
    val productName: String,
    val productVersion: String,
    val applicationId: String,
    val instanceId: String
)
