/*
 * Runs a bound service that receives connection lease requests from a client app over a Messenger
 * and reports results back through the same channel. onCreate starts a handler thread, and onBind
 * hands out the binder of a Messenger on that thread. Each incoming enqueue or cancel message
 * stores its replyTo as the reply channel, then passes a validated request or a cancel to the
 * lease handler created with this service. The CCMGlueCallback methods pack results into bundles
 * keyed by KEYS and send them with a MessageCodes code. The ICA file, launch failure and CCM event
 * callbacks also end the session. Incoming handling and these sends synchronize on the service
 * instance.
 */
package com.pelvaro.clmsdk

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import java.io.File

/**
 * Bound service that takes connection lease requests from the client app over a Messenger
 * and reports results and events back to it.
 */
internal class CLMService: Service(), CCMGlueCallback {
    // Keys to access the msg.data bundle.
    internal enum class KEYS(val key: String) {
        /**
         * Name of the folder for this connection's data, resolved under the files directory.
         *
         * Required
         */
        CL_SYNC_FOLDER("CL_CLSYNCFOLDER"),
        /**
         * Required
         */
        CL_RESOURCEKEY("CL_RESOURCEKEY"),
        /**
         * Required
         */
        CL_DEVICEID("CL_DEVICE_ID"),
        /**
         * The ID for this request. Caller and sdk both use this ID as reference for this transaction.
         *
         * Required
         */
        CL_TRANSACTIONID("CL_TRANSACTION_ID"),
        /**
         * Required
         */
        CL_OFFLINESTRING("CL_OFFLINESTRING"),
        /**
         * Required
         */
        CL_LAUNCHPREF("CL_LAUNCHPREF"),
        /**
         * Optional
         */
        CL_TELEMETRY("CL_TELEMETRY"),
        /**
         * Final ica file contents
         */
        CL_ICA_FILE_CONTENTS("CL_ICA_FILE_CONTENTS"),
        /**
         * Final GCT token
         */
        CL_GCT_TOKEN("CL_GCT_TOKEN"),
        /**
         * These launch details, together with the launch start time, go into the CL_LAUNCH_SUCCESS
         * bundle built by sendFinalICAFile.
         */
        CL_CONNECTION_TYPE("CL_CONNECTION_TYPE"),
        CL_RESOLUTION_TYPE("CL_RESOLUTION_TYPE"),
        CL_LAUNCH_TYPE("CL_LAUNCH_TYPE"),
        CL_VSR_STATUS("CL_VSR_STATUS"),
        CL_ENDPOINT_PUB_KEY_CONTENTS("CL_ENDPOINT_PUB_KEY_CONTENTS"),
        /**
         * Holds the integer ERROR id sent with CL_LAUNCH_FAIL.
         */
        CL_ERROR_CODE("CL_ERROR_CODE"),
        CL_LAUNCH_START_TIME("CL_LAUNCH_START_TIME"),
        /**
         * time taken for clxmtp
         */
        CL_CLXMTP_TIME("CL_CLXMTP_TIME"),
        /**
         * action, category, label and dimension of GA/CAS events
         */
        CL_EVENT_ACTION("CL_EVENT_ACTION"),
        CL_EVENT_CATEGORY("CL_EVENT_CATEGORY"),
        CL_EVENT_LABEL("CL_EVENT_LABEL"),
        CL_EVENT_DIMENSION("CL_EVENT_DIMENSION"),
        /**
         * The value is stored as a serialized CCMEventId constant, not the raw Int, so the
         * receiver reads it with getSerializable.
         */
        CCM_EVENT_ID("CCM_EVENT_ID"),
        /**
         * These three strings make up the bundle sent with CL_LAUNCH_CLXMTP_EVENT.
         */
        Clxmtp_Event_Type("Clxmtp_Event_Type"),
        Clxmtp_Event_Code("Clxmtp_Event_Code"),
        Clxmtp_Event_Message("Clxmtp_Event_Message")
    }

    // Msg codes passed between client and host
    internal enum class MessageCodes(val code: Int) {
        /**
         * Codes 1 and 2 arrive from the client, and codes 3 to 8 are sent back to it. Both sides
         * must agree on these numbers, because msg.what is compared against them directly.
         */
        ENQUEUE_REQUEST(1),
        CANCEL(2),
        CL_LAUNCH_FAIL(3),
        CL_LAUNCH_SUCCESS(4),    
        CL_LAUNCH_GA_EVENT(5),
        CL_LAUNCH_CAS_EVENT(6),
        CCM_EVENT(7),
        CL_LAUNCH_CLXMTP_EVENT(8) 
    }

    /**
     * The client's reply channel. The replyTo of every enqueue or cancel message replaces it.
     * While it is null, the send methods drop their messages silently, except sendLaunchFailMsg,
     * which logs the loss.
     */
    private var outgoingMessenger: Messenger? = null
    private lateinit var handlerThread: HandlerThread         // variable for our handler thread.
    private lateinit var incomingMessenger: Messenger         // incoming msgs from client app
    private lateinit var incomingHandler: Handler             // handle msgs from client app
    private lateinit var connectionLeaseHandler: IConnectionLeaseHandler // for connLease related life-cycle functions

    public override fun attachBaseContext(base : Context?) {
        super.attachBaseContext(base)
    }

    /**
     * Only valid after onCreate has set incomingMessenger. Every bound client gets this one
     * binder, so all their messages go to the same handler thread.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return incomingMessenger.binder
    }

    override fun onCreate() {
        super.onCreate()

        // Client messages run on this dedicated thread, one at a time, rather than on the main
        // thread.
        handlerThread = HandlerThread(HANDLER_THREAD_NAME)
        handlerThread.start()

        // The handler must be built after start(), because the thread's looper is only available
        // once the thread is running.
        incomingHandler = IncomingHandler(handlerThread.looper)
        connectionLeaseHandler = ConnectionLeaseHandler(this)
        incomingMessenger = Messenger(incomingHandler)
    }

    override fun onDestroy() {
        super.onDestroy()
        // quitSafely lets messages that are already due finish and drops later ones. The lease
        // handler is cleaned up afterwards.
        handlerThread.quitSafely()
        connectionLeaseHandler.cleanupOnExit()
    }

    @Throws(RemoteException::class)
    override fun sendCCMEvent(eventId: Int) {
        // terminateSession sits in finally, so the session ends even if sending fails. For
        // example, eventId 11 matches no CCMEventId, fromInt throws NoSuchElementException, and
        // nothing is sent, but the session is still terminated.
        try {
            synchronized(this) {
                val msg = Message.obtain()
                msg.what = MessageCodes.CCM_EVENT.code
                msg.replyTo = null

                val bundle = Bundle()
                bundle.putSerializable(KEYS.CCM_EVENT_ID.key,
                        CCMEventId.fromInt(eventId))
                msg.data = bundle

                SecureLogWrapper.d(TAG, "Sending CCM event")
                outgoingMessenger?.send(msg)
            }
        } finally {
            connectionLeaseHandler.terminateSession();
        }
    }

    /**
     * Unlike the ICA file, failure and CCM callbacks, this one leaves the session running.
     */
    override fun sendClxmtpCASEvent(eventType: String, eventCode: String, message: String) {
        synchronized(this)  {
            val msg = Message.obtain()
            msg.what = MessageCodes.CL_LAUNCH_CLXMTP_EVENT.code
            msg.replyTo = null
            val bundle = Bundle()
            bundle.putString(KEYS.Clxmtp_Event_Type.key, eventType)
            bundle.putString(KEYS.Clxmtp_Event_Code.key, eventCode)
            bundle.putString(KEYS.Clxmtp_Event_Message.key, message)
            msg.data = bundle

            outgoingMessenger?.send(msg)
        }
    }

    /**
     * The dimension map is stored as a Serializable, so the receiver must read it back with
     * getSerializable. The session is not terminated.
     */
    @Throws(RemoteException::class)
    override fun sendConnLeaseCASEvent(action: String, category: String, label: String,
                                       dimension: HashMap<String, String>) {
        synchronized(this) {
            val msg = Message.obtain()
            msg.what = MessageCodes.CL_LAUNCH_CAS_EVENT.code
            msg.replyTo = null

            val bundle = Bundle()
            bundle.putString(KEYS.CL_EVENT_ACTION.key, action)
            bundle.putString(KEYS.CL_EVENT_CATEGORY.key, category)
            bundle.putString(KEYS.CL_EVENT_LABEL.key, label)
            bundle.putSerializable(KEYS.CL_EVENT_DIMENSION.key, dimension)
            msg.data = bundle

            SecureLogWrapper.d(TAG, "Sending Connection lease CAS event")
            outgoingMessenger?.send(msg)
        }

    }

    /**
     * Uses the same bundle layout as the CAS event, so only the message code tells the two apart.
     */
    @Throws(RemoteException::class)
    override fun sendConnLeaseGAEvent(action: String, category: String, label: String,
                                      dimension: HashMap<String, String>) {
        synchronized(this) {
            val msg = Message.obtain()
            msg.what = MessageCodes.CL_LAUNCH_GA_EVENT.code
            msg.replyTo = null

            val bundle = Bundle()
            bundle.putString(KEYS.CL_EVENT_ACTION.key, action)
            bundle.putString(KEYS.CL_EVENT_CATEGORY.key, category)
            bundle.putString(KEYS.CL_EVENT_LABEL.key, label)
            bundle.putSerializable(KEYS.CL_EVENT_DIMENSION.key, dimension)
            msg.data = bundle

            SecureLogWrapper.d(TAG, "Sending Connection lease GA event")
            outgoingMessenger?.send(msg)
        }

    }

    /**
     * Delivers the success result. gct may be null, in which case putByteArray stores null under
     * CL_GCT_TOKEN. The finally block ends the session whether or not the send succeeds.
     */
    @Throws(RemoteException::class)
    override fun sendFinalICAFile(gct: ByteArray?, connLeaseLaunchstartTime: Long, clxmtpTime: Long,
                                  connectionType: String,
                                  resolutionType: String, launchType: String, vsrStatus: String,
                                  endpointPublicKey: String, transactionId: String,
                                  icaFileContents: String) {
        try {
            synchronized(this) {
                val msg = Message.obtain()
                msg.what = MessageCodes.CL_LAUNCH_SUCCESS.code
                msg.replyTo = null

                val bundle = Bundle()
                bundle.putString(KEYS.CL_TRANSACTIONID.key, transactionId)
                bundle.putString(KEYS.CL_ICA_FILE_CONTENTS.key, icaFileContents)
                bundle.putByteArray(KEYS.CL_GCT_TOKEN.key, gct)
                bundle.putString(KEYS.CL_CONNECTION_TYPE.key, connectionType)
                bundle.putString(KEYS.CL_RESOLUTION_TYPE.key, resolutionType)
                bundle.putString(KEYS.CL_LAUNCH_TYPE.key, launchType)
                bundle.putString(KEYS.CL_VSR_STATUS.key, vsrStatus)
                bundle.putString(KEYS.CL_ENDPOINT_PUB_KEY_CONTENTS.key, endpointPublicKey)
                bundle.putLong(KEYS.CL_LAUNCH_START_TIME.key, connLeaseLaunchstartTime)
                bundle.putLong(KEYS.CL_CLXMTP_TIME.key, clxmtpTime)
                msg.data = bundle

                SecureLogWrapper.d(TAG, "sending final ica file with transactionId $transactionId")
                outgoingMessenger?.send(msg)
            }
        } finally {
            connectionLeaseHandler.terminateSession()
        }
    }

    /**
     * Checks the reply channel explicitly so a missing channel is logged with the transaction and
     * error instead of being skipped silently. The session is terminated either way.
     */
    override fun sendLaunchFailMsg(transactionId: String, errorId: Int) {
        try {
            synchronized(this) {

                if (outgoingMessenger == null) {
                    SecureLogWrapper.e(TAG, "outgoing handler to UI is null for transactionId " +
                            "$transactionId and error $errorId")
                } else {
                    val msg = Message.obtain()
                    msg.what = MessageCodes.CL_LAUNCH_FAIL.code
                    msg.replyTo = null

                    val bundle = Bundle()
                    bundle.putString(KEYS.CL_TRANSACTIONID.key, transactionId)
                    bundle.putInt(KEYS.CL_ERROR_CODE.key, errorId)
                    msg.data = bundle
                    outgoingMessenger!!.send(msg)
                }
            }
        }
        finally {
            connectionLeaseHandler.terminateSession()
        }
    }

    // Handles enqueue and cancel requests sent by the client app.
    inner class IncomingHandler(looper: Looper) : Handler(looper) {
        /**
         * Holds the service lock so handling cannot interleave with the send methods. Callbacks
         * made from here take the same lock again, which JVM monitors allow because they are
         * reentrant.
         */
        override fun handleMessage(msg: Message) {
            synchronized(this@CLMService) {
                var bundle: Bundle
                // Declared outside try so the catch can report the failure against whatever id was
                // read. A null id becomes an empty string through orEmpty.
                var transactionId: String? = null
                try {
                    when (msg.what) {
                        MessageCodes.ENQUEUE_REQUEST.code -> {
                            // The reply channel is replaced before validation, so the failure
                            // reply below goes to this caller.
                            outgoingMessenger = msg.replyTo
                            bundle = msg.data

                            // The folder name is appended to filesDir and kept only if its
                            // canonical path stays under filesDir. For example, a name of "../x"
                            // resolves outside, takeIf yields null, and the request fails as
                            // incomplete.
                            val dataFolderName = (filesDir.absolutePath + File.separator +
                                    bundle.getString(KEYS.CL_SYNC_FOLDER.key))
                                    .takeIf { isInsideFilesDir(it) }
                            val resourceKey = bundle.getString(KEYS.CL_RESOURCEKEY.key)
                            val deviceId = bundle.getString(KEYS.CL_DEVICEID.key)
                            transactionId = bundle.getString(KEYS.CL_TRANSACTIONID.key)
                            val offlineString = bundle.getString(KEYS.CL_OFFLINESTRING.key)
                            val launchPref = bundle.getString(KEYS.CL_LAUNCHPREF.key)
                            // Telemetry is optional and is left out of the check below, so it may
                            // reach EnqueueRequest as null.
                            val telemetry = bundle.getString(KEYS.CL_TELEMETRY.key)

                            // Every required value must be present and non-empty.
                            if (dataFolderName.isNullOrEmpty() || resourceKey.isNullOrEmpty()
                                    || deviceId.isNullOrEmpty()
                                    || transactionId.isNullOrEmpty()
                                    || offlineString.isNullOrEmpty() || launchPref.isNullOrEmpty()) {
                                SecureLogWrapper.e(TAG, "enqueue request has no data to process. exiting..")
                                // transactionId may itself be missing here, so the failure goes
                                // out under an empty id. sendLaunchFailMsg also terminates the
                                // session.
                                sendLaunchFailMsg(transactionId.orEmpty(), ERROR.INITIALIZATION_FAIL.id)
                            } else if (outgoingMessenger != null) {
                                val request = EnqueueRequest(dataFolderName, resourceKey,
                                        deviceId, transactionId, launchPref, offlineString, telemetry)
                                val fileUtils = FileUtils(filesDir)
                                val contextHolder = JavaObjectHolder(fileUtils)
                                connectionLeaseHandler.postRequest(request, contextHolder)
                                SecureLogWrapper.d(TAG, "performing enqueRequest with transactionId " +
                                        "$transactionId")
                            } else {
                                // With no replyTo the request is dropped with only a log, and no
                                // failure message is sent.
                                SecureLogWrapper.e(TAG, "This ($transactionId) request needs " +
                                        "caller to set response handler. exiting...")
                            }
                        }
                        MessageCodes.CANCEL.code -> {
                            // A cancel also replaces the reply channel with its own replyTo, even
                            // when that is null.
                            outgoingMessenger = msg.replyTo
                            bundle = msg.data

                            transactionId = bundle.getString(KEYS.CL_TRANSACTIONID.key)
                            // Only a missing id is rejected, so an empty string is still passed to
                            // cancel.
                            if(transactionId == null) {
                                SecureLogWrapper.e(TAG, "Cancel request need transactionId")
                            } else {
                                connectionLeaseHandler.cancel(transactionId)
                                SecureLogWrapper.d(TAG, "performing cancellation request on transactionId " +
                                        "$transactionId")
                            }

                        }
                        else -> SecureLogWrapper.e(TAG, "Invalid message code received ${msg.what}")
                    }
                } catch (e: Exception) {
                    // Any exception ends here, such as an IOException from canonical path
                    // resolution or a failure inside postRequest. It is reported as UNKNOWN_ERROR
                    // to the current reply channel, and the session is terminated.
                    SecureLogWrapper.e(TAG, "Unknown exception occurred in IncomingHanlder " +
                            e.message)
                    sendLaunchFailMsg(transactionId.orEmpty(), ERROR.UNKNOWN_ERROR.id)
                }
            }
        }
    }

    /**
     * These values must match the ints passed to sendCCMEvent. fromInt throws for any other value.
     */
    internal enum class CCMEventId(val eventId: Int) {
        CONNECTION_LEASE_INVALID(-1),
        CONNECTION_LEASE_LAUNCH_FAILED(0),
        CONNECTION_LEASE_LAUNCH_MISSING_PARAMETER(1),
        CONNECTION_LEASE_VSR_ALLOW(2),
        CONNECTION_LEASE_VSR_ALLOW_TARGET(3),
        CONNECTION_LEASE_VSR_DENY(4),
        CONNECTION_LEASE_VSR_SOFTDENY(5),
        CONNECTION_LEASE_VSR_REDIRECTTARGET(6),
        CONNECTION_LEASE_VSR_RETRYREQUIRED(7),
        CONNECTION_LEASE_CANCEL(8),
        CONNECTION_LEASE_TELEMETRY_LAUNCH_SUCCEEDED(9),
        CONNECTION_LEASE_TELEMETRY_LAUNCH_FAILED(10);

        companion object {
            /**
             * Scans all twelve constants in order. first throws NoSuchElementException when none
             * matches.
             */
            fun fromInt(eventId: Int) = values().first { it.eventId == eventId }
        }
    }

    /**
     * The id, not the name, is what goes out as CL_ERROR_CODE. This class itself sends only
     * UNKNOWN_ERROR and INITIALIZATION_FAIL.
     */
    internal enum class ERROR(val id: Int) {
        UNKNOWN_ERROR(1),
        INITIALIZATION_FAIL(2000),
        CLIENT_ERROR_CGP_INIT_FAILED(2001),
        CLIENT_ERROR_CGP_NETWORK_FAILED(2002),
        CLIENT_ERROR_INVALID_ICA_FILE(2003),
        CLIENT_ERROR_CLXMTP_FAILED(2004)
    }

    /**
     * Replaces the handler created in onCreate. Later requests, session endings and onDestroy all
     * use whichever handler was set last. This setter does not take the service lock.
     */
    fun setClHandler(connectionLeaseHandler: IConnectionLeaseHandler) {
        this.connectionLeaseHandler = connectionLeaseHandler
    }

    /**
     * Sets the reply channel outside the service lock. The next enqueue or cancel message
     * overwrites it with its own replyTo.
     */
    fun setOutgoingMessenger(outgoingMessenger: Messenger?) {
        this.outgoingMessenger = outgoingMessenger
    }

    /**
     * canonicalFile resolves "." and ".." segments and symbolic links before the comparison.
     * Path.startsWith then compares whole name elements, so a sibling directory like "filesX" is
     * not counted as inside "files".
     */
    private fun isInsideFilesDir(path: String): Boolean {
        val base = filesDir.canonicalFile.toPath()
        val target = File(path).canonicalFile.toPath()
        return target.startsWith(base)
    }

    companion object {
        const val TAG = "CLMService"
        const val HANDLER_THREAD_NAME = "Handler-Thread-ClmService"
    }
}
