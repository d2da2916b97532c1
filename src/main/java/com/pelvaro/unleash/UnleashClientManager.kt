package com.pelvaro.unleash

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.pelvaro.util.CtxError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Process-wide singleton reached through instance; every call names the Unleash client by its
 * identifier.
 */
class UnleashClientManager
/**
 * Constructor of [UnleashClientManager].
 *
 * No one outside of this class may construct it using the `new` keyword.
 */
private constructor() {
    private var context: Context? = null

    internal val unleashJNIBridge = UnleashJNIBridge()

     /**
     * getFeatureFlagValue
     *
     * provides the value configured for an integer feature flag.
     *
     * @param featureName the feature flag name
     * @param clientIdentifier identifier of the Unleash client to query
     * @param defaultValue the value returned if no overriding value is found
     *
     * @return an Int feature flag value, or the default value if clientIdentifier is null or empty
     */
    fun getFeatureFlagValue(featureName: String, clientIdentifier: String?, defaultValue: Int): Int {
        // A null or empty identifier skips the bridge and returns the default.
        if (clientIdentifier == null || clientIdentifier.isEmpty())
            return defaultValue
        return unleashJNIBridge.getIntFeatureFlagValue(clientIdentifier, featureName, defaultValue)
    }

    /**
     * getFeatureFlagValue
     *
     * provides the value configured for a string feature flag.
     *
     * @param featureName the feature flag name
     * @param clientIdentifier identifier of the Unleash client to query
     * @param defaultValue the value returned if no overriding value is found
     *
     * @return a String feature flag value, or the default value if clientIdentifier is null or empty
     */
    fun getFeatureFlagValue(featureName: String, clientIdentifier: String?, defaultValue: String): String {
        if (clientIdentifier == null || clientIdentifier.isEmpty())
            return defaultValue
        return unleashJNIBridge.getStringFeatureFlagValue(clientIdentifier, featureName, defaultValue)
    }
/**
  *createUnleashClient
  *
  * Creates the Unleash client by invoking unleashJNIBridge.createUnleashClient.
  * The custom attributes are passed on as JSON.
  *
  * @param clientIdentifier String
  * @param edgeServerHostName String
  * @param edgeServerAuthToken String
  * @param customAttributes Map<String, String>
  * @param storagePath String
  * @param refreshInterval [Int]
  */
    fun createUnleashClient(
        clientIdentifier: String,
        edgeServerHostName: String,
        edgeServerAuthToken: String,
        customAttributes: Map<String, String>,
        storagePath: String,
        refreshInterval: Int) {
        // Custom attributes cross the bridge as one JSON object string, for example
        // {"region":"eu"}.
        unleashJNIBridge.createUnleashClient(clientIdentifier, edgeServerHostName, edgeServerAuthToken, Gson().toJson(customAttributes), storagePath, refreshInterval)
    }
    /**
     * Stores the context for this manager.
     *
     * @param context The Android Application or Activity context.
     */
    fun initialize(context: Context) {
        this.context = context
    }

    fun loadFeatureFlags(clientIdentifier: String) {
        // Runs on a global coroutine on the IO dispatcher so the synchronous fetch does not block
        // the caller; it is not tied to any lifecycle and cannot be cancelled from here.
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                Log.d(TAG, "loadFeatureFlags: for clientIdentifier: $clientIdentifier")
                unleashJNIBridge.getAllFeatureFlagsSync(clientIdentifier, false)
            }
        }
    }

    // Same rule as the other getters: with no identifier the default is returned.
    fun isFeatureEnabledByName(featureName: String, clientIdentifier: String?, defaultValue: Boolean): Boolean {
        if (clientIdentifier == null || clientIdentifier.isEmpty())
            return defaultValue
        return unleashJNIBridge.getBooleanFeatureFlagValue(clientIdentifier, featureName, defaultValue)
    }

    /**
     * Releases the client registered under this identifier.
     *
     * @param clientIdentifier    A unique identifier for this client.
     */
    fun releaseClient(clientIdentifier: String) {
        unleashJNIBridge.releaseClient(clientIdentifier)
    }

    /**
     * Registers an observer that is invoked when the given feature flag changes.
     *
     * @param featureName the feature flag name.
     * @param clientIdentifier A unique identifier for this client
     * @param featureFlagChangeObserver  the observer callback method to be invoked when the feature flag is changed.
     */
    fun registerUnleashFeatureFlagChangeObserver(featureName: String, clientIdentifier: String, featureFlagChangeObserver: FeatureFlagChangeObserver) {
        // Takes the feature name first but passes the identifier first to the bridge.
        unleashJNIBridge.registerFeatureFlagChangeObserver(clientIdentifier, featureName, featureFlagChangeObserver)
    }

    fun removeFeatureFlagChangeObserver(clientIdentifier: String, featureName: String, featureFlagChangeObserver: FeatureFlagChangeObserver) {
        // Unlike registration, this method takes the identifier before the feature name.
        unleashJNIBridge.removeFeatureFlagChangeObserver(clientIdentifier, featureName, observer = featureFlagChangeObserver)
    }

    fun registerFeatureFlagsDownloadSucceededObserver(clientIdentifier: String, unleashDownloadObserver: (String, Map<String, Any>) -> Unit) {
        // Removal needs the same function instance that was registered.
        unleashJNIBridge.registerFeatureFlagsDownloadSucceededObserver(clientIdentifier, unleashDownloadObserver)
    }

    fun removeFeatureFlagsDownloadSucceededObserver(clientIdentifier: String, unleashDownloadObserver: (String, Map<String, Any>) -> Unit) {
        unleashJNIBridge.removeFeatureFlagsDownloadSucceededObserver(clientIdentifier, unleashDownloadObserver)
    }

    fun registerFeatureFlagDownloadFailObserver(clientIdentifier: String, unleashDownloadFailedObserver: (String, CtxError) -> Unit){
        unleashJNIBridge.registerFeatureFlagDownloadFailedObserver(clientIdentifier, unleashDownloadFailedObserver)
    }

    fun removeFeatureFlagDownloadFailedObserver(clientIdentifier: String, unleashDownloadFailedObserver: (String, CtxError) -> Unit){
        unleashJNIBridge.removeFeatureFlagDownloadFailedObserver(clientIdentifier, unleashDownloadFailedObserver)
    }

    companion object {

        private const val TAG = "UnleashClientManager"
        /**
         * Created on first use, with synchronized initialisation so concurrent first calls get the
         * same object.
         */
        private val mInstance: UnleashClientManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { UnleashClientManager() }

        @JvmStatic
        val instance: UnleashClientManager
            get() = mInstance
    }
}
