/*
 * Turns MicroVPN SDK response codes, which arrive as Message.what values, into one of three tunnel
 * states and emits each state through an RxJava subject. The SDK reaches handleMessage through the
 * messenger built in init. Callers subscribe with an observer and dispose it themselves. Every
 * handled message produces exactly one emission, and FAILED is the fallback for every code that is
 * not recognised.
 */
package com.pelvaro.client.Receiver.mvpn

import android.os.Handler
import android.os.Message
import android.os.Messenger
import com.pelvaro.client.Receiver.common.Logger2
import com.pelvaro.mvpn.api.ResponseStatusCode
import io.reactivex.observers.DisposableObserver
import io.reactivex.subjects.PublishSubject
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Handler for responses received from the Citrix MicroVPN SDK.
 * It also notifies subscribed observers of the resulting tunnel state.
 */

object TunnelHandler : Handler(), KoinComponent {
    /**
     * Messenger wrapping this Handler, through which the MicroVPN SDK delivers its responses.
     */
    val messenger: Messenger

    /**
     * Koin resolves the logger lazily, on its first use inside handleMessage.
     */
    private val logger: Logger2 by inject()

    /**
     * A PublishSubject replays nothing, so an observer receives only the states emitted after it
     * subscribes.
     */
    private val stateSubject: PublishSubject<State> = PublishSubject.create()

    enum class State {
        FAILED, SUCCESS, SESSION_EXPIRED;
    }

    init {
        // The no-argument Handler constructor binds to the looper of the thread that first
        // initialises this object, and handleMessage runs on that thread.
        messenger = Messenger(this)
    }

    fun subscribeObserver(observer: DisposableObserver<State>): DisposableObserver<State> {
        // subscribeWith returns the observer that was passed in, so the caller keeps one reference
        // to dispose later.
        return stateSubject.subscribeWith(observer)
    }

    override fun handleMessage(msg: Message) {
        // The result is nullable. A null or unlisted code falls through to the else branch and
        // yields FAILED.
        val responseStatusCode: ResponseStatusCode? = ResponseStatusCode.fromId(msg.what)
        logger.logInfo("MVPN-Workspace", "In handle message")
        val state: State
        when (responseStatusCode) {
            ResponseStatusCode.START_TUNNEL_SUCCESS -> {
                logger.logInfo("MVPN-Workspace", "TunnelHandler.handleMessage(), Tunnel started successfully!!!")
                state = State.SUCCESS
            }
            ResponseStatusCode.START_TUNNEL_FAILED -> {
                logger.logWarning("MVPN-Workspace", "TunnelHandler.handleMessage(), Failed to start tunnel!!!")
                state = State.FAILED
            }
            ResponseStatusCode.TUNNEL_ALREADY_RUNNING -> {
                logger.logInfo("MVPN-Workspace", "TunnelHandler.handleMessage(), Tunnel is already running.")
                // A tunnel that is already running counts as success, so subscribers react the
                // same way as to a fresh start.
                state = State.SUCCESS
            }
            ResponseStatusCode.SESSION_EXPIRED -> {
                logger.logInfo("MVPN-Workspace", "TunnelHandler.handleMessage(), Session Expired!!!")
                state = State.SESSION_EXPIRED
            }
            ResponseStatusCode.FOUND_LEGACY_MODE -> {
                logger.logWarning("MVPN-Workspace", "TunnelHandler.handleMessage(), Cannot start tunnel for Legacy ManagementMode!!!")
                // Unsupported management or network-access configurations, a non-managed app and a
                // missing network all collapse into FAILED, so subscribers cannot tell them apart.
                state = State.FAILED
            }
            ResponseStatusCode.FOUND_NON_WEBSSO_MODE -> {
                logger.logWarning("MVPN-Workspace", "TunnelHandler.handleMessage(), Cannot start tunnel for NetworkAccess mode other than Tunneled - Web SSO!!!")
                state = State.FAILED
            }
            ResponseStatusCode.FOUND_NON_MANAGED_APP -> {
                logger.logWarning("MVPN-Workspace", "Something went wrong. Could not retrieve policies!!!")
                state = State.FAILED
            }
            ResponseStatusCode.NO_NETWORK_CONNECTION -> {
                logger.logWarning("MVPN-Workspace", "TunnelHandler.handleMessage(), Failed to start tunnel. No Network!!!")
                state = State.FAILED
            }
            else -> {
                logger.logWarning("MVPN-Workspace", "TunnelHandler.handleMessage(), Unknown responseStatusCode : $responseStatusCode")
                state = State.FAILED
            }
        }
        // The state is emitted on the handler's thread, so observers run there unless they switch
        // schedulers.
        stateSubject.onNext(state)
    }
}
