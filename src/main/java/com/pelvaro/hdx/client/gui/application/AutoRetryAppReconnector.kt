/*
 * Drives a reconnect attempt for a dropped session. requestReconnect checks for a cookie: with
 * one, it schedules a retry on the coroutine scope and registers with SessionExitHandler. Without
 * one, it resets engine state and unregisters. After a 10-second delay, retryReconnect marks the
 * reconnector as reconnecting and hands the stored profile and this reconnector to the engine. It
 * then rebinds the display with a fresh session context and relaunches. Cookie and timeout are
 * @Volatile, so values written by the setters are visible to other threads reading them.
 */
package com.pelvaro.hdx.client.gui.application

import app.analytics.AnalyticsTracker
import android.content.Context
import app.receiver.EmptySessionCallback
import com.pelvaro.client.module.td.AutoReconnector
import com.pelvaro.client.module.vd.euem.CtxEuemMonitorClientRepository
import com.pelvaro.hdx.client.SessionExitHandler
import com.pelvaro.hdx.client.gui.toolbar.csi.api.SessionConnectionStrength
import com.pelvaro.hdx.client.icaprofile.IcaProfile
import com.pelvaro.hdx.client.icaprofile.IcaProfileHolder
import com.pelvaro.hdx.client.icaprofile.Profile
import com.pelvaro.hdx.client.session.IcaSessionManager
import com.pelvaro.hdx.client.session.SessionContext
import com.pelvaro.hdx.client.util.SessionInfo2
import com.pelvaro.util.LogFacade
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class AutoRetryAppReconnector(
    private val engine: IcaSessionManager,
    private val reconnectProfile: IcaProfileHolder,
    @Volatile private var cookie: ByteArray?,
    private var context: Context,
    private var reconnecting: Boolean,
    @Volatile private var acrTimeout: Int = 120,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
) : AutoReconnector {

    private val TAG = "AutoRetryAppReconnector"

    // Builds the reconnect profile holder from a plain profile, without a cookie
    constructor(
        engine: IcaSessionManager,
        profile: Profile,
        context: Context
    ) : this(
        engine,
        IcaProfileHolder(profile),
        null as ByteArray?,
        context,
        false
    )

    /**
     * Reuses the given context's uiConnection and channel but swaps its callback for an
     * EmptySessionCallback, so the relaunched session does not report through the old callback.
     */
    private fun copySession(e: SessionContext): SessionContext {
        return SessionContext(e.uiConnection, e.channel, EmptySessionCallback())
    }

    private fun reportCsiReconnect() {
        // A null width skips the CSI report entirely; otherwise the width is sent as a string, and
        // any exception is logged and not rethrown.
        val sizeIndex = SessionInfo2.peekInstance().width
        if (sizeIndex != null) {
            try {
                SessionConnectionStrength.onReconnected(sizeIndex.toString())
            } catch (e: Exception) {
                LogFacade.logger.logThrowable(TAG, "CSI reconnection failed", e)
            }
        }
    }

    /**
     * Each call launches a separate coroutine, so repeated calls queue repeated retries; with the
     * default scope, retryReconnect runs on the main thread.
     */
    fun performReconnect(){
       coroutineScope.launch{
           // Wait 10 seconds before retrying
           delay(10000L)
           retryReconnect()
       }
    }

    /**
     * The whole scope is cancelled, not one job, so coroutines launched on it afterwards by
     * performReconnect are cancelled at once and never retry.
     */
    override fun cancelReconnect(){
        coroutineScope.cancel()
    }

    open fun retryReconnect() {
        try {
            val timeStamp = System.currentTimeMillis().toString()
            val eventParams = hashMapOf("CURRENT_TIME" to timeStamp)

            // Track retry attempt specifically
            AnalyticsTracker.getInstance().trackEvent("ACR_RETRY_ATTEMPT", eventParams)

            // Trigger garbage collection
            System.gc()

            // Set before the engine receives this reconnector, so getReconnecting already returns
            // true when the engine queries it.
            this.reconnecting = true

            // Sync engine with new profile and reconnector state
            engine.setProfile(this.reconnectProfile)
            engine.setAutoReconnector(this)

            // Rebind display with a copy of the existing session context and launch
            val restore = engine.displayInstance
            engine.setDisplay(copySession(restore))
            engine.launch()

            reportCsiReconnect()
            // Only reached when launch returned without throwing.
            CtxEuemMonitorClientRepository.isAcrCalled.set(true)
        } catch (e: Exception) {
            // Failures are logged and swallowed; the caller gets no signal that this attempt
            // failed.
            LogFacade.logger.logThrowable(TAG, "Auto reconnect failed: ${e.message}", e)
        } finally {
            // Runs on success as well as on failure
            SessionExitHandler.unregister(this, 0, this.context)
        }
    }

    override fun getAcrTimeout(): Int {
        return acrTimeout
    }

    override fun getCookie(): ByteArray? {
        return cookie
    }

    override fun getProfile(): IcaProfile? {
        return this.reconnectProfile
    }

    override fun getReconnecting(): Boolean {
        return this.reconnecting
    }

    override fun requestReconnect() {
        // The cookie decides the branch: a non-null value (even empty) schedules a retry, null
        // tears the session down.
        if (this.cookie != null) {
            performReconnect()
            SessionExitHandler.register(this)
        } else {
            // Engine cleanup if nothing else to resume
            engine.resetSessionState()
            SessionExitHandler.unregister(this, 0, this.context)
        }
    }

    override fun setAcrTimeout(timeout: Int) {
        // Zero is accepted; a negative value leaves the previous timeout unchanged.
        if (timeout >= 0) {
            this.acrTimeout = timeout
        } else {
            LogFacade.logger.logInfo(TAG, "Can't set timeout to a negative value")
        }
    }

    override fun setCookie(newCookie: ByteArray?) {
        this.cookie = newCookie
    }

}
