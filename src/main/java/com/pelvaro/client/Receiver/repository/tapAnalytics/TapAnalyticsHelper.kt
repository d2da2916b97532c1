package com.pelvaro.client.Receiver.repository.tapAnalytics

import app.analytics.EventHubData
import app.analytics.TapAnalyticalConfiguration
import com.pelvaro.client.Receiver.repository.android.ApplicationContextHolder
import com.pelvaro.client.Receiver.repository.stores.documents.CasTicketDocument
import com.pelvaro.client.Receiver.util.AndroidUtil
import com.pelvaro.client.Receiver.util.DeviceInfo

/** The app's one TAP tracker; the id registered for the product is not in the tree. */
private const val TAP_TRACKER_ID = 1

/**
 * The TAP analytics settings of this app. The tracker's authorisation uses the event hub
 * endpoint and token of the store's CAS ticket, null while none has been fetched.
 */
fun getHelper(): TapAnalyticalConfiguration = TapAnalyticalConfiguration(
    { _ -> eventHubData() },
    TAP_TRACKER_ID,
    "XA.Receiver.Android",
    AndroidUtil.getAppVersionName(),
    ApplicationContextHolder.getAppContext().packageName,
    DeviceInfo.getDeviceId()
)

private fun eventHubData(): EventHubData? {
    val url = CasTicketDocument.getInstance().eventHubURL
    val token = CasTicketDocument.getInstance().eventHubToken
    return if (url.isNullOrEmpty() || token.isNullOrEmpty()) null else EventHubData(url, token)
}
