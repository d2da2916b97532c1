/*
 * Starts a tunnel service for the active default store once a cookie string and that store's Web
 * and SaaS policy are both available, and reports the outcome to a weakly held listener.
 * startTunnel builds the cookie source, which is either a network session call or the value
 * already kept on the store, and zips it with the policy read from ConnectionStorage on the IO
 * scheduler. On the main thread it subscribes the shared observer to TunnelHandler and launches
 * the service with a Bundle built from the policy. States sent back through TunnelHandler update
 * tunnelState and trigger listener callbacks, and a session expiry also starts a background
 * refetch of the cookie.
 */
package com.pelvaro.client.Receiver.mvpn

import android.content.Context
import android.os.Bundle
import com.pelvaro.client.Receiver.common.Logger2
import com.pelvaro.client.Receiver.common.NoDataError
import com.pelvaro.client.Receiver.common.SessionFailedError
import com.pelvaro.client.Receiver.repository.storage.ConnectionStorage
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.repository.stores.api.storefront.NGSSessionService
import com.pelvaro.client.Receiver.util.StoreUtil
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import java.lang.ref.WeakReference
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named
import app.cache.WebSaaSPolicyDocument

class TunnelInitializer(
    private val context: Context,
    listener: TunnelListener
) : KoinComponent {

    /**
     * Callbacks run only while the listener has not been garbage collected, because it is reached
     * through listenerRef.
     */
    interface TunnelListener {
        fun onSessionExpired()
        fun onTunnelSuccess()
        fun onTunnelFailed()
    }

    private val logger: Logger2 by inject()
    private val ioScheduler: Scheduler by inject(named("defaultIOScheduler"))
    private val mainThreadScheduler: Scheduler by inject(named("defaultAndroidMainThread"))
    private val storeRepository: IStoreRepository by inject()
    private val policyRepository: ConnectionStorage by inject()
    private val ngsSessionService: NGSSessionService by inject()

    /**
     * A weak reference keeps this object from holding the listener alive, so every callback site
     * checks get() for null first.
     */
    private val listenerRef = WeakReference(listener)
    /**
     * Set on the first start and reused afterwards, so repeated starts do not attach more
     * observers to TunnelHandler.
     */
    private var subscription: Disposable? = null
    /**
     * Becomes STARTED when startTunnel begins, TUNNELLED on SUCCESS and FAILED on any failure
     * path, and stays NOT_REQUIRED until startTunnel runs.
     */
    var tunnelState: TunnelState = TunnelState.NOT_REQUIRED

    enum class TunnelState {
        NOT_REQUIRED,
        STARTED,
        TUNNELLED,
        FAILED
    }

    private fun startTunnelOnMainThread(aaacCookie: String, policy: WebSaaSPolicyDocument) {
        // error() throws IllegalStateException off the main thread; startTunnel reaches this
        // method through observeOn(mainThreadScheduler).
        if (!TunnelUtility.isOnMainThread()) {
            error("tunnelInternal() should be called from the Main thread")
        }
        if (subscription == null) {
            subscription = TunnelHandler.subscribeObserver(tunnelObserver)
        }
        launchTunnelService(context, TunnelHandler.messenger, aaacCookie, policy)
    }

    private val tunnelObserver: DisposableObserver<TunnelHandler.State> =
        object : DisposableObserver<TunnelHandler.State>() {
            override fun onNext(response: TunnelHandler.State) {
                logger.logInfo("MVPN-Workspace", "Got tunnel response, Response : $response")
                // When the listener is gone, the response is only logged: tunnelState stays as it
                // was and no expiry refetch starts.
                val listener = listenerRef.get()
                if (listener != null) {
                    when (response) {
                        TunnelHandler.State.SUCCESS -> {
                            tunnelState = TunnelState.TUNNELLED
                            listener.onTunnelSuccess()
                        }
                        // The refetch runs in the background, and the listener is told at once
                        // without waiting for it.
                        TunnelHandler.State.SESSION_EXPIRED -> {
                            tunnelState = TunnelState.FAILED
                            handleSessionExpiry()
                            listener.onSessionExpired()
                        }
                        TunnelHandler.State.FAILED -> {
                            tunnelState = TunnelState.FAILED
                            listener.onTunnelFailed()
                        }
                        else -> {}
                    }
                }
            }

            override fun onComplete() {
                logger.logInfo("MVPN-Workspace", "Tunnel OnComplete.")
            }

            // Errors are only logged, so neither tunnelState nor the listener changes.
            override fun onError(e: Throwable) {
                logger.logWarning("MVPN-Workspace", "Error seen: ${e.stackTraceToString()}")
            }
        }

    private fun launchTunnelService(
        context: Context,
        messenger: android.os.Messenger,
        aaacCookie: String,
        policy: WebSaaSPolicyDocument
    ) {
        logger.logInfo("MVPN-Workspace", "Starting tunnel")
        val bundle = buildTunnelBundle(aaacCookie, policy)
        TunnelUtility.startTunnel(context, messenger, bundle)
    }

    /**
     * splitTunnelMode is stored as an enum ordinal, so whatever reads the Bundle has to map it
     * back using the same constant order.
     */
    private fun buildTunnelBundle(aaacCookie: String, policy: WebSaaSPolicyDocument): Bundle {
        return Bundle().apply {
            putString("aaacCookie", aaacCookie)
            putString("agAddress", policy.secureBrowseAddress)
            putString("userAgent", com.pelvaro.client.Receiver.util.UserAgent.getUserAgent())
            // The second value is a pair of lists: first holds the intranet apps and second the
            // proxy exclusions.
            val (splitTunnelMode, intranetApplications) = TunnelUtility.buildSplitTunnelConfig(policy)
            putInt("splitTunnelMode", splitTunnelMode.ordinal)
            putStringArrayList("intranetAppsList", intranetApplications.first)
            putStringArrayList("proxyExclusionList", intranetApplications.second)
        }
    }

    private fun zipAaacCookieWithPolicy(
        store: StoreFrontStore,
        createNGSSession: Boolean
    ): Observable<Pair<String, WebSaaSPolicyDocument>> {
        // zipWith emits only after both sources have emitted, and each source emits at most once,
        // so at most one pair comes out. An error from either source ends the stream, which sends
        // startTunnel to its error handler.
        return fetchAaacCookie(store, createNGSSession)
            .zipWith(policyForStore(store.getStoreId())) { aaac, policy -> aaac to policy }
    }

    private fun fetchAaacCookie(
        store: StoreFrontStore,
        createNGSSession: Boolean
    ): Observable<String> {
        return if (createNGSSession) {
            getAaacCookieFromNetwork(store)
        } else {
            storedNgsDetailsSource(store)
        }
    }

    // Emits the cookie already kept on the store, or fails when none is kept.
    private fun storedNgsDetailsSource(store: StoreFrontStore): Observable<String> {
        // When the value is missing, the emitter is already finished after tryOnError, so the
        // following onComplete has no effect.
        return Observable.create { emitter ->
            if (!store.getPendingScope().isNullOrEmpty()) {
                emitter.onNext(store.getPendingScope()!!)
            } else {
                emitter.tryOnError(NoDataError())
            }
            emitter.onComplete()
        }
    }

    private fun getAaacCookieFromNetwork(store: StoreFrontStore): Observable<String> {
        // A non-empty scope is first saved through saveNgsDetails and then emitted again. A null
        // or empty scope turns into SessionFailedError.
        return ngsSessionService.getNgsDetails(store).flatMap { scope ->
            if (!scope.isNullOrEmpty()) {
                saveNgsDetails(store, scope)
                Observable.just(scope)
            } else {
                Observable.error(SessionFailedError("NGS details not found"))
            }
        }
    }

    /**
     * The lookup runs when the Observable is subscribed, so in startTunnel it happens on
     * ioScheduler; a missing policy gives NoDataError.
     */
    private fun policyForStore(storeId: String): Observable<WebSaaSPolicyDocument> {
        return Observable.create { emitter ->
            val policy = policyRepository.getSession(storeId)
            if (policy != null) {
                emitter.onNext(policy)
            } else {
                logger.logWarning("MVPN-Workspace", "Web and SaaS policy not found in dB")
                emitter.onError(NoDataError())
            }
            emitter.onComplete()
        }
    }

    private fun saveNgsDetails(store: StoreFrontStore, scope: String) {
        // The scope is set on the in-memory store even when no store record exists; only the
        // repository update is skipped in that case.
        store.setLastScope(scope)
        val wrapper = storeRepository.getStoreRecord(store.getStoreId())
        if (wrapper != null) {
            storeRepository.updateStore(wrapper.getUserInput(), store)
            logger.logVerbose("MVPN-Workspace", "NGS details saved successfully")
        } else {
            logger.logWarning("MVPN-Workspace", "StoreWrapper is null, couldn't save NGS details")
        }
    }

    private fun handleSessionExpiry() {
        logger.logInfo("MVPN-Workspace", "Inside handleSessionExpiry(), starting tunnel again")
        fetchAndSaveAaacCookie()
    }

    /**
     * The fetched cookie is saved and logged, but no tunnel is started from here.
     */
    private fun fetchAndSaveAaacCookie() {
        val store = StoreUtil.findActiveDefaultStore(storeRepository)
        if (store != null) {
            getAaacCookieFromNetwork(store)
                .subscribeOn(ioScheduler)
                .observeOn(mainThreadScheduler)
                .subscribe { scope ->
                    logger.logInfo("MVPN-Workspace", "fetchAndSaveAAAC is successful.")
                }
        } else {
            logger.logWarning("MVPN-Workspace", "fetchAndSaveAAAC failed as CitrixStoreFront is null")
        }
    }

    /**
     * For example, startTunnel(true) calls the network for a fresh cookie, while
     * startTunnel(false) uses the one kept on the store. When no active default store is found,
     * the state becomes FAILED and the listener is told synchronously. Otherwise a stream error
     * does the same on the main thread.
     */
    fun startTunnel(createNGSSession: Boolean) {
        tunnelState = TunnelState.STARTED
        logger.logVerbose("MVPN-Workspace", "TunnelInitializer.startTunnel() called")
        val store = StoreUtil.findActiveDefaultStore(storeRepository)
        if (store != null) {
            zipAaacCookieWithPolicy(store, createNGSSession)
                .subscribeOn(ioScheduler)
                .observeOn(mainThreadScheduler)
                .subscribe(
                    { (aaacCookie, policy) ->
                        startTunnelOnMainThread(aaacCookie, policy)
                    },
                    { error ->
                        logger.logWarning("MVPN-Workspace", "Got error while starting tunnel")
                        val listener = listenerRef.get()
                        tunnelState = TunnelState.FAILED
                        if (listener != null) {
                            listener.onTunnelFailed()
                        }
                    }
                )
        } else {
            logger.logWarning("MVPN-Workspace", "startTunnel failed as CitrixStoreFront is null")
            val listener = listenerRef.get()
            tunnelState = TunnelState.FAILED
            listener?.onTunnelFailed()
        }
    }

    /**
     * Uses the cookie already kept on the store instead of requesting a new session.
     */
    fun connect() {
        startTunnel(false)
    }
    
    /**
     * Stops delivery of TunnelHandler states to tunnelObserver. Streams started by startTunnel or
     * by the expiry refetch are not tracked here.
     */
    fun dispose() {
        subscription?.dispose()
    }
}
