package com.pelvaro.unleash

import android.util.Log
import com.pelvaro.util.CtxError
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock

/**
 * Bridge class for handling JNI interactions between Kotlin and the native Unleash client.
 * Provides methods to create a client, fetch feature flags, and manage callbacks.
 */
class UnleashJNIBridge {

    companion object {
        // Tag for logging
        const val UNLEASH_JNI_BRIDGE_TAG = "UnleashJNIBridge"

        /**
         * The library loads when the companion object is first initialised; the native methods on
         * JniBridge resolve against it, so it must be loaded before they are called.
         */
        init {
            // Load the native library
            System.loadLibrary("unleash")
        }
    }

    /**
     * Native methods for interacting with the native Unleash client.
     * The actual implementations are native and exposed via JNI.
     */
    object JniBridge {
        /**
         * Creates a new native Unleash client.
         * @param clientIdentifier Unique identifier for the client.
         * @param edgeServerHostName Hostname of the Edge server.
         * @param edgeServerAuthToken Authentication token for Edge.
         * @param customAttributes Custom attributes for the client.
         * @param storagePath File system path for caching data.
         */
        external fun createUnleashClient(
            clientIdentifier: String,
            edgeServerHostName: String,
            edgeServerAuthToken: String,
            customAttributes: String,
            storagePath: String,
            refreshInterval: Int
        )

        /**
         * Fetches a boolean feature flag value.
         * @param clientIdentifier Client ID.
         * @param featureName Name of the feature flag.
         * @param defaultValue Default value if the flag is not found.
         * @return The feature flag value.
         */
        external fun getBooleanFeatureFlagValue(
            clientIdentifier: String,
            featureName: String,
            defaultValue: Boolean
        ): Boolean

        /**
         * Fetches a string feature flag value.
         * @param clientIdentifier Client ID.
         * @param featureName Name of the feature flag.
         * @param defaultValue Default value if the flag is not found.
         * @return The feature flag value.
         */
        external fun getStringFeatureFlagValue(
            clientIdentifier: String,
            featureName: String,
            defaultValue: String
        ): String

        /**
         * Fetches an integer feature flag value.
         * @param clientIdentifier Client ID.
         * @param featureName Name of the feature flag.
         * @param defaultValue Default value if the flag is not found.
         * @return The feature flag value.
         */
        external fun getIntFeatureFlagValue(
            clientIdentifier: String,
            featureName: String,
            defaultValue: Int
        ): Int

        /**
         * Fetches all feature flags synchronously.
         * @param clientIdentifier Client ID.
         * @return A map of feature flag names and their values.
         */
        external fun getAllFeatureFlagsSync(clientIdentifier: String, fromCache: Boolean): Map<String, Any>

        /**
         * Releases the native resources for a client.
         * @param clientIdentifier Client ID to release.
         */
        external fun releaseNativeClient(clientIdentifier: String)

        /**
         * Callback for feature flag value changes (called from native code).
         * @param clientIdentifier Client ID.
         * @param featureName Name of the feature flag.
         * @param newValue New value of the feature flag.
         */
        fun onFeatureFlagChanged(clientIdentifier: String, featureName: String, newValue: Any) {
            // This callback comes from native code, possibly on a thread other than the caller's,
            // so observers run on that thread.
            Logger.info("Feature flag changed for $clientIdentifier: $featureName = $newValue")

            // Handle type-specific logic
            when (newValue) {
                is Boolean -> Logger.info("Feature flag $featureName is a boolean with value $newValue")
                is String -> Logger.info("Feature flag $featureName is a string with value $newValue")
                is Int -> Logger.info("Feature flag $featureName is an integer with value $newValue")
                else -> Logger.error("Feature flag $featureName has an unsupported type: ${newValue::class}")
            }
            // Observers are notified with the same value whatever branch ran above, including
            // unsupported types, which are only logged as errors.
            ObserverManager.notifyFeatureFlagChanged(clientIdentifier, featureName, newValue)
        }


        /**
         * Callback for successful feature flag downloads (called from native code).
         * @param clientIdentifier Client ID.
         * @param flags Downloaded feature flags.
         */
        fun onFeatureFlagsDownloaded(clientIdentifier: String, flags: Map<String, Any>) {
            // Only the count of flags is logged, not their values.
            Logger.info("Feature flags downloaded for $clientIdentifier: ${flags.size} flags")
            ObserverManager.notifyFeatureFlagsDownloaded(clientIdentifier, flags)

        }

        /**
         * Callback for feature flag download failures (called from native code).
         * @param clientIdentifier Client ID.
         * @param jsonError The error serialized as JSON.
         */
        fun onFeatureFlagsDownloadFailedWithError(clientIdentifier: String, jsonError: String) {
            // A payload that fails to parse is logged in raw form and no failure observer is
            // called, so observers only ever receive a parsed CtxError.
            val error = ErrorParser.parse(jsonError)
            if (error != null) {
                Logger.info("Feature flag download failed for $clientIdentifier with error: ${error.description}")
                ObserverManager.notifyFeatureFlagDownloadFailed(clientIdentifier, error)
            } else {
                Logger.error("Feature flag download failed for $clientIdentifier with raw error: $jsonError")
            }
        }

    }

    /**
     * Creates a new Unleash client.
     * Calls into native code to set up the client.
     */
    fun createUnleashClient(
        clientIdentifier: String,
        edgeServerHostName: String,
        edgeServerAuthToken: String,
        customAttributes: String,
        storagePath: String,
        refreshInterval: Int
    ) {
        // The refresh interval is handed to native code unchanged; no range check is made here.
        JniBridge.createUnleashClient(
            clientIdentifier,
            edgeServerHostName,
            edgeServerAuthToken,
            customAttributes,
            storagePath,
            refreshInterval
        )
    }

    /**
     * Fetches a boolean feature flag value from the Unleash client.
     */
    fun getBooleanFeatureFlagValue(
        clientIdentifier: String,
        featureName: String,
        defaultValue: Boolean
    ): Boolean {
        // The default value is passed through to native code, which decides when it is returned.
        return JniBridge.getBooleanFeatureFlagValue(
            clientIdentifier,
            featureName,
            defaultValue
        )
    }

    /**
     * Fetches a string feature flag value from the Unleash client.
     */
    fun getStringFeatureFlagValue(
        clientIdentifier: String,
        featureName: String,
        defaultValue: String
    ): String {
        return JniBridge.getStringFeatureFlagValue(
            clientIdentifier,
            featureName,
            defaultValue
        )
    }

    /**
     * Fetches an integer feature flag value from the Unleash client.
     */
    fun getIntFeatureFlagValue(
        clientIdentifier: String,
        featureName: String,
        defaultValue: Int
    ): Int {
        return JniBridge.getIntFeatureFlagValue(
            clientIdentifier,
            featureName,
            defaultValue
        )
    }

    /**
     * Fetches all feature flags synchronously from the Unleash client.
     */
    fun getAllFeatureFlagsSync(clientIdentifier: String, fromCache: Boolean): Map<String, Any> {
        // fromCache is forwarded unchanged to native code, which decides how it affects the
        // lookup.
        return JniBridge.getAllFeatureFlagsSync(clientIdentifier, fromCache)
    }

    /**
     * Releases the resources for a specific Unleash client.
     */
    fun releaseClient(clientIdentifier: String) {
        // Observers are dropped before the native client is released, so callbacks that arrive
        // during or after release find no registry for this client and notify nobody.
        ObserverManager.clearObserversForClient(clientIdentifier)
        // Native resources are released after observers are cleared, matching the order in which
        // callbacks stop being delivered.
        JniBridge.releaseNativeClient(clientIdentifier)
    }

    fun registerFeatureFlagChangeObserver(
        clientIdentifier: String,
        featureName: String,
        observer: (String, String, Any) -> Unit
    ) {
        // The same observer registered twice is stored according to ObserverRegistry's rules, and
        // removal uses the same lambda reference.
        ObserverManager.registerFeatureFlagChangeObserver(clientIdentifier, featureName, observer)
    }

    fun removeFeatureFlagChangeObserver(
        clientIdentifier: String,
        featureName: String,
        observer: (String, String, Any) -> Unit
    ) {
        ObserverManager.removeFeatureFlagChangeObserver(clientIdentifier, featureName, observer)
    }

    fun registerFeatureFlagDownloadFailedObserver(
        clientIdentifier: String,
        observer: (String, CtxError) -> Unit
    ) {
        // Failure observers are per client only and receive every download failure for that
        // client.
        ObserverManager.registerFeatureFlagDownloadFailedObserver(clientIdentifier, observer)
    }

    fun removeFeatureFlagDownloadFailedObserver(
        clientIdentifier: String,
        observer: (String, CtxError) -> Unit
    ) {
        ObserverManager.removeFeatureFlagDownloadFailedObserver(clientIdentifier, observer)
    }

    fun registerFeatureFlagsDownloadSucceededObserver(
        clientIdentifier: String,
        observer: (String, Map<String, Any>) -> Unit
    ) {
        // Success observers are per client and receive the full downloaded map.
        ObserverManager.registerFeatureFlagsDownloadSucceededObserver(clientIdentifier, observer)
    }

    fun removeFeatureFlagsDownloadSucceededObserver(
        clientIdentifier: String,
        observer: (String, Map<String, Any>) -> Unit
    ) {
        ObserverManager.removeFeatureFlagsDownloadSucceededObserver(clientIdentifier, observer)
    }

    /**
     * Utility for handling errors from JSON strings.
     */
    private object ErrorParser {
        fun parse(jsonError: String): CtxError? {
            return try {
                // Any exception from parsing is caught and turned into null, so a malformed
                // payload never propagates back into the native caller.
                CtxError.fromJson(jsonError)
            } catch (e: Exception) {
                // The raw JSON is included in the log so the payload that failed to parse can be
                // seen.
                Logger.error("Error parsing JSON: $jsonError", e)
                null
            }
        }
    }

    /**
     * Manages observer registries for feature flags.
     */
    object ObserverManager {
        /**
         * One read-write lock guards all three registries; notifications take the read lock, so
         * several native callbacks can fan out at once while register, remove and clear wait for
         * them to finish.
         */
        private val lock = ReentrantReadWriteLock()
        /**
         * Change observers are keyed by client and then feature name, while download observers are
         * keyed by client only.
         */
        private val featureFlagChangeObservers = mutableMapOf<String, MutableMap<String, ObserverRegistry<(String, String, Any) -> Unit>>>()
        private val featureFlagDownloadObservers = HashMap<String, ObserverRegistry<(String, Map<String, Any>) -> Unit>>()
        private val featureFlagDownloadFailedObservers = HashMap<String, ObserverRegistry<(String, CtxError) -> Unit>>()

        fun registerFeatureFlagChangeObserver(
            clientIdentifier: String,
            featureName: String,
            observer: (String, String, Any) -> Unit
        ) {
            lock.writeLock().withLock {
                // Both map levels are created on demand, so registering for a client or feature
                // that does not exist yet never fails.
                featureFlagChangeObservers
                    .getOrPut(clientIdentifier) { mutableMapOf() }
                    .getOrPut(featureName) { ObserverRegistry() }
                    .add(observer)
            }
        }

        fun removeFeatureFlagChangeObserver(
            clientIdentifier: String,
            featureName: String,
            observer: (String, String, Any) -> Unit
        ) {
            lock.writeLock().withLock {
                // Removal on an unknown client or feature is a no-op, and an empty registry is
                // left in place rather than deleted.
                featureFlagChangeObservers[clientIdentifier]?.get(featureName)?.remove(observer)
            }
        }

        fun registerFeatureFlagDownloadFailedObserver(
            clientIdentifier: String,
            observer: (String, CtxError) -> Unit
        ) {
            lock.writeLock().withLock {
                featureFlagDownloadFailedObservers
                    .getOrPut(clientIdentifier) { ObserverRegistry() }
                    .add(observer)
            }
        }

        fun removeFeatureFlagDownloadFailedObserver(
            clientIdentifier: String,
            observer: (String, CtxError) -> Unit
        ) {
            lock.writeLock().withLock {
                featureFlagDownloadFailedObservers[clientIdentifier]?.remove(observer)
            }
        }

        fun registerFeatureFlagsDownloadSucceededObserver(
            clientIdentifier: String,
            observer: (String, Map<String, Any>) -> Unit
        ) {
            lock.writeLock().withLock {
                featureFlagDownloadObservers
                    .getOrPut(clientIdentifier) { ObserverRegistry() }
                    .add(observer)
            }
        }

        fun removeFeatureFlagsDownloadSucceededObserver(
            clientIdentifier: String,
            observer: (String, Map<String, Any>) -> Unit
        ) {
            lock.writeLock().withLock {
                featureFlagDownloadObservers[clientIdentifier]?.remove(observer)
            }
        }

        fun notifyFeatureFlagChanged(clientIdentifier: String, featureName: String, value: Any) {
            // The read lock is held while observers run, so an observer that registers or removes
            // an observer on this same thread would request the write lock while holding the read
            // lock; a ReentrantReadWriteLock cannot upgrade, and that call would block forever.
            lock.read {
                // Only observers registered for this exact client and feature are called; with
                // none registered nothing happens.
                featureFlagChangeObservers[clientIdentifier]?.get(featureName)?.notifyAll { observer ->
                    observer(clientIdentifier, featureName, value)
                }
            }
        }

        fun notifyFeatureFlagsDownloaded(clientIdentifier: String, map: Map<String, Any>) {
            lock.read {
                // The same map received from native code is passed to every observer of this
                // client.
                featureFlagDownloadObservers[clientIdentifier]?.notifyAll { observer ->
                    observer(clientIdentifier, map)
                }
            }
        }

        fun notifyFeatureFlagDownloadFailed(clientIdentifier: String, error: CtxError) {
            lock.read {
                featureFlagDownloadFailedObservers[clientIdentifier]?.notifyAll { observer ->
                    observer(clientIdentifier, error)
                }
            }
        }

        fun clearObserversForClient(clientIdentifier: String) {
            lock.writeLock().withLock {
                // Removing the client entry drops every per-feature registry under it at once; a
                // later registration builds fresh maps through getOrPut.
                featureFlagChangeObservers.remove(clientIdentifier)
                featureFlagDownloadObservers.remove(clientIdentifier)
                featureFlagDownloadFailedObservers.remove(clientIdentifier)
            }
        }
    }

    private object Logger {
        // Logs info-level messages
        fun info(message: String): Int {
            return Log.i(UNLEASH_JNI_BRIDGE_TAG, message)
        }

        // Logs error-level messages
        fun error(message: String, throwable: Throwable? = null) {
            // Passing the throwable keeps its stack trace in the log; without one the message is
            // logged alone.
            if (throwable != null) {
                Log.e(UNLEASH_JNI_BRIDGE_TAG, message, throwable)
            } else {
                Log.e(UNLEASH_JNI_BRIDGE_TAG, message)
            }
        }

        // Logs warning-level messages
        fun warn(message: String): Int {
            return Log.w(UNLEASH_JNI_BRIDGE_TAG, message)
        }
    }
}
