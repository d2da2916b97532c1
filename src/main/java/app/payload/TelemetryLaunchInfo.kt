/*
 * Holds one launch's label, transaction id and app name, plus an optional launch type and error
 * code.
 */
package app.payload

data class TelemetryLaunchInfo(
    val launchLabel: String,
    val transactionId: String,
    val appName: String,
    val launchType: String?,
    val errorCode: String?
)
