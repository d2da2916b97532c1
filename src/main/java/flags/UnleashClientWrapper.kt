/*
 * Adapts the shared UnleashClientManager to the FeatureFlagClient interface by handing each call
 * to it. initManager must run first, because the lateinit field throws if it is read before it is
 * set. Listener methods wrap the untyped two-argument function in typed lambdas that are
 * registered per fqdn. startPolling creates a client with the given interval, and start loads its
 * flags.
 */
package flags

import android.content.Context
import com.pelvaro.ctxandroidsdk.CtxObfuscationHelper
import com.pelvaro.unleash.UnleashClientManager
import com.pelvaro.util.CtxError

class UnleashClientWrapper: FeatureFlagClient {

    companion object {
        const val DEFAULT_CAPACITY = 8
    }

    private lateinit var unleashClientManager : UnleashClientManager
    override fun initialize(context: Context) {
        unleashClientManager.initialize(context)
    }

    override fun setErrorListener(fqdn: String, unleashDownloadFailedObserver: Function2<*, *, *>) {
        // The unchecked cast only fails when invoked, with the store id and the error.
        unleashClientManager.registerFeatureFlagDownloadFailObserver(fqdn) { storeId: String, error: CtxError -> (unleashDownloadFailedObserver as (Any, Any) -> Any?)(storeId, error) }
    }

    override fun stop(clientIdentifier: String) {
        unleashClientManager.releaseClient(clientIdentifier)
    }

    override fun setSuccessListener(fqdn: String, unleashDownloadFailedObserver: Function2<*, *, *>) {
        // Invoked with the store id and the downloaded flag map.
        unleashClientManager.registerFeatureFlagsDownloadSucceededObserver(fqdn) { storeId: String, flags: Map<String, Any> -> (unleashDownloadFailedObserver as (Any, Any) -> Any?)(storeId, flags) }
    }


    override fun getStoreKey(authToken: String): String {
        return CtxObfuscationHelper.unobfuscate(authToken)
    }

    override fun isEnabled(featureName: String, clientIdentifier: String, defaultValue: Boolean): Boolean {
        return unleashClientManager.isFeatureEnabledByName(featureName, clientIdentifier, defaultValue)
    }

    fun initManager(){
        unleashClientManager =  UnleashClientManager.instance
    }


    override fun startPolling(fqdn: String, edgeServerHostName: String, unobfuscate: String, payloadMap: java.util.HashMap<*, *>, storagePath: String, interval: Int) {
        // Unchecked cast: the map's entries are not checked here, only when they are used as
        // strings.
        unleashClientManager.createUnleashClient(fqdn, edgeServerHostName, unobfuscate, payloadMap as Map<String, String>, storagePath, interval)
    }

    override fun start(fqdn: String) {
        unleashClientManager.loadFeatureFlags(fqdn)
    }


}
