/*
 * Bundles one download's transaction id, launch result, resource name and payload type.
 */
package app.payload

data class ICADownloadInfo(
    val transactionId: String,
    val launchResultInfo: LaunchResultInfo,
    val resourceName: String,
    val payloadType: String
)
