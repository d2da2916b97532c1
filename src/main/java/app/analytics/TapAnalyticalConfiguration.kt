package app.analytics

import callback.Consumer2

data class TapAnalyticalConfiguration(
    val getAuthDataCallBack: Consumer2,
    val trackerId: Int,
    val productName: String,
    val productVersion: String,
    val applicationId: String,
    val instanceId: String
)
