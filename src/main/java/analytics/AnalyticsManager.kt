package analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.pelvaro.sdk.analytics.api.AnalyticsProvider
import com.pelvaro.sdk.analytics.service.GoogleAnalyticsClient

/**
 * The analytics SDK's events and user properties, sent to the provider chosen at setup: Firebase,
 * or Google Analytics through GoogleAnalyticsClient (which must have been created first). Every
 * event carries the common parameters and the client id set so far.
 */
object AnalyticsManager {
    private var provider: AnalyticsProvider? = null
    private var firebase: FirebaseAnalytics? = null
    private val commonParams = Bundle()
    private var clientId: String? = null

    @JvmStatic
    @Synchronized
    fun setInstance(context: Context, provider: AnalyticsProvider) {
        this.provider = provider
        firebase = if (provider == AnalyticsProvider.FIREBASE) FirebaseAnalytics.getInstance(context) else null
    }

    @JvmStatic
    @Synchronized
    fun logEvent(category: String, event: String, params: Bundle?) {
        val data = Bundle(commonParams)
        params?.let { data.putAll(it) }
        clientId?.let { data.putString("clientId", it) }
        when (provider) {
            AnalyticsProvider.FIREBASE -> firebase?.logEvent(event, data.apply { putString("category", category) })
            AnalyticsProvider.GOOGLE_ANALYTICS -> GoogleAnalyticsClient.getInstance().saveEventHitWithCustomDimension(
                category, event, 0, null, data.keySet().associateWith { data.get(it)?.toString() }, true)
            null -> {}
        }
    }

    @JvmStatic
    @Synchronized
    fun setClientId(clientId: String?) {
        this.clientId = clientId
    }

    @JvmStatic
    @Synchronized
    fun setCommonParams(params: Bundle?) {
        commonParams.clear()
        params?.let { commonParams.putAll(it) }
    }

    @JvmStatic
    @Synchronized
    fun setUserProperty(property: String, value: String?) {
        firebase?.setUserProperty(property, value)
    }
}
