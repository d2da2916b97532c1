package flags

import android.content.Context
import com.pelvaro.ctxandroidsdk.CtxObfuscationHelper
import com.pelvaro.unleash.UnleashClientManager

class UnleashClientWrapper: FeatureFlagsClient {

    companion object {
        /**
         * Not referenced inside this class.
         */
        const val DEFAULT_CAPACITY = 8
    }

    /**
     * Every method except initManager uses this field; calling them before initManager throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var unleashClientManager : UnleashClientManager
    override fun initialize(context: Context) {
        unleashClientManager.initialize(context)
    }

    override fun registerDownloadFailObserver(fqdn: String, unleashDownloadFailedObserver: (Int, String) -> Unit) {
        unleashClientManager.registerFeatureFlagDownloadFailObserver(fqdn, unleashDownloadFailedObserver)
    }

    override fun releaseClient(clientIdentifier: String) {
        unleashClientManager.releaseClient(clientIdentifier)
    }

    /**
     * The observer parameter name says failed, but it is registered for successful downloads.
     */
    override fun registerDownloadSucceededObserver(fqdn: String, unleashDownloadFailedObserver: (Int, String) -> Unit) {
        unleashClientManager.registerFeatureFlagsDownloadSucceededObserver(fqdn, unleashDownloadFailedObserver)
    }


    override fun obfuscate(authToken: String): String {
        return CtxObfuscationHelper.unobfuscate(authToken)
    }

    override fun isFeatureEnabled(featureName: String, clientIdentifier: String, defaultValue: Boolean): Boolean {
        return unleashClientManager.isFeatureEnabledByName(featureName, clientIdentifier, defaultValue)
    }

    fun initManager(){
        // Uses the shared manager instance, so clients created here are visible to other users of
        // that instance.
        unleashClientManager =  UnleashClientManager.getInstance()
    }


    override fun createClient(fqdn: String, edgeServerHostName: String, unobfuscate: String, payloadMap: HashMap<String, String>, storagePath: String, interval: Int) {
        unleashClientManager.createUnleashClient(fqdn, edgeServerHostName, unobfuscate, payloadMap, storagePath, interval)
    }

    override fun loadFeatureFlags(fqdn: String) {
        unleashClientManager.loadFeatureFlags(fqdn)
    }


}
