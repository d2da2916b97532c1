package com.pelvaro.hdx.client.gui.application

import android.content.Context
import android.os.Handler
import com.pelvaro.client.module.td.AutoReconnector
import com.pelvaro.hdx.client.icaprofile.Profile
import com.pelvaro.hdx.client.session.IcaSessionManager

/**
 * Factory for creating the appropriate [AutoReconnector] implementation based on runtime conditions.
 *
 * Selects between [AutoRetryAppReconnector] and [AppAsyncReconnector] depending on
 * whether ACR(Auto Client Reconnection) is enabled.
 *
 * Selection logic:
 * - When ACR is enabled ([ReconnectionCoordinator.isACRFeatureEnabled]):
 *      → returns [AutoRetryAppReconnector].
 *
 * - When ACR is disabled:
 *      → returns [AppAsyncReconnector].
 */
object AutoReconnectorFactory {

    /**
     * Creates an appropriate [AutoReconnector] instance based on ACR feature.
     *
     * @param engine The [IcaSessionManager] used to trigger reconnect behavior.
     * @param profile The [Profile] representing the current session configuration.
     * @param handler The [Handler] passed to [AppAsyncReconnector].
     * @param context The [Context] passed to the reconnector.
     * @return A concrete [AutoReconnector] instance (runtime type may vary).
     */
    fun createReconnector(
        engine: IcaSessionManager,
        profile: Profile,
        handler: Handler,
        context: Context
    ): AutoReconnector {
        // The flag is read lazily once per process, so toggling it later does not change which
        // reconnector is built.
        return if (ReconnectionCoordinator.isACRFeatureEnabled) {
            AutoRetryAppReconnector(engine, profile, context)
        } else {
            // Only this implementation receives the handler; the ACR one is built without it.
            AppAsyncReconnector(engine, profile, handler, context)
        }
    }
}
