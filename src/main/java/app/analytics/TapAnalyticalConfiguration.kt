package app.analytics

import kotlin.jvm.functions.Function1 as Consumer2
data class TapAnalyticalConfiguration(
    val getAuthDataCallBack: Consumer2,
    val trackerId: Int,
    val productName: String,
    val productVersion: String,
    val applicationId: String,
    val instanceId: String
)
