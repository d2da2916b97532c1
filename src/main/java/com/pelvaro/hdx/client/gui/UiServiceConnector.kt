/*
 * Delivers numbered messages to a UI service through a Messenger. postMessage stores one pending
 * MessageToBeSent and either sends it at once when a messenger exists, or binds the service, whose
 * onServiceConnected creates the messenger and sends. sendMessageToService fills a Bundle
 * according to the message code, tags it with the launch source, sends it, waits, then runs the
 * message's post action. Only one message is held at a time, so a postMessage made before binding
 * completes replaces the earlier one.
 */
package com.pelvaro.hdx.client.gui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

import com.pelvaro.hdx.client.ClientUtil
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController
import com.pelvaro.hdx.client.icaprofile.Profile
import com.pelvaro.hdx.client.shield.ShieldHelper
import com.pelvaro.hdx.client.util.SessionInfo2
import com.pelvaro.util.LogFacade

class UiServiceConnector(context: Context) {

    data class MessageToBeSent @JvmOverloads constructor(
        val what: Int,
        val postMessageAction: PostMessageAction,
        val data: Bundle = Bundle()
    )

    interface PostMessageAction {
        fun run()
    }

    private var context: Context? = null
    /**
     * Read by sendMessageToService; reading it before any postMessage throws
     * UninitializedPropertyAccessException.
     */
    lateinit var messageToBeSent: MessageToBeSent
    /**
     * Null until the first connection and again after a disconnect, which makes the next
     * postMessage bind anew.
     */
    var messenger: Messenger? = null
    private val tag = "AppConnector"
    private val serviceClassName = "com.pelvaro.client.Receiver.ui.UIService"
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, iBinder: IBinder?) {
            sendMessageToService(iBinder)
        }

        override fun onServiceDisconnected(arg0: ComponentName?) {
            messenger = null
        }
    }

    init {
        this.context = context
    }

    fun postMessage(message: MessageToBeSent) {
        messageToBeSent = message
        // Already bound: send right away instead of binding again
        if (messenger != null) {
            sendMessageToService(null)
        } else {
            // Binds only when loadAllowedClass returns a class; on null nothing is bound and the
            // message stays pending.
            ClientUtil.loadAllowedClass(serviceClassName)?.let {
                context?.bindService(
                    Intent(context, it), serviceConnection, Context.BIND_AUTO_CREATE
                )
            }
        }
    }

    /** Sends the pending message to the UI service.
     * The messenger is created from the binder when there is none yet.
     */
    fun sendMessageToService(iBinder: IBinder?) {
        // A binder becomes a messenger only when none exists; postMessage passes null and reuses
        // the current one.
        if (iBinder != null && messenger == null) {
            messenger = Messenger(iBinder)
        }
        val bundle = Bundle()
        // Code 2 stores the profile Title (default "Desktop"), 1 the shield session tag, 3 a fixed
        // success marker, 5 copies resourceId and storeId from the caller's data; code 4 and
        // unknown codes leave the bundle empty.
        when (messageToBeSent.what) {
            2 -> {
                val session = SessionUiController.getInstance().getSession()
                bundle.putString(
                    DisconnectedSessionName, session.getProfile().let {
                        Profile.ProfileValues.getString(it, "Title", "Desktop")
                    }
                )
            }
            1 -> {
                bundle.putString(LEASE_FALLBACK_RESID_KEY, ShieldHelper.instance.sessionTag)
            }
            3 -> {
                LogFacade.logger.debug(tag, "SESSION_LAUNCH_STATUS_SUCCESS message is being sent")
                bundle.putString("sessionLaunchStatusSuccess", "sessionLaunchStatusSuccess")
            }
            4 -> {
                LogFacade.logger.debug(tag, "SESSION_LAUNCH_STATUS_FAILURE message is being sent")
            }
            5 -> {
                val resourceId = messageToBeSent.data.getString("resourceId")
                val storeId = messageToBeSent.data.getString("storeId")
                bundle.putString("resourceId", resourceId)
                bundle.putString("storeId", storeId)
            }
        }

        val message = Message.obtain(null, messageToBeSent.what)
        // the failure message forwards the caller's data unchanged
        if (messageToBeSent.what == 4) {
            message.data = messageToBeSent.data
        } else {
            message.data = bundle
        }
        // The launch type goes into whichever bundle was chosen, so for code 4 it is added to the
        // caller's own Bundle.
        message.data.apply {
            putString(
                "resourceLaunchType",
                SessionInfo2.peekInstance().launchSource.toString()
            )
        }
        try {
            // With no messenger the send is skipped, but the 70 ms wait and the post action still
            // run.
            messenger?.send(message)
            // Thread sleep 70 milliseconds
            Thread.sleep(70)
            messageToBeSent.postMessageAction.run()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val LEASE_FALLBACK_RESID_KEY = "leasefallback_resid"
        private const val DisconnectedSessionName = "DisconnectedSessionName"
        lateinit var instance: UiServiceConnector

        val leaseFallbackResIdKey: String
            get() = LEASE_FALLBACK_RESID_KEY

        val disconnectedSessionName: String
            get() = DisconnectedSessionName

        fun getOrCreateInstance(ctx: Context): UiServiceConnector {
            // Only the first context is kept; later calls return the existing instance and ignore
            // ctx.
            if (!::instance.isInitialized) {
                instance = UiServiceConnector(ctx)
            }
            return instance
        }
    }

}
