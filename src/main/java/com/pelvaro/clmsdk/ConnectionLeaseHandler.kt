/*
 * Bridges connection-lease requests to a native library through JNI functions, and forwards CGP
 * CLXMTP session results back to that native code. The handler loads the library at construction
 * only when the crypto component has initialised. postRequest checks that flag before caching the
 * callback objects and queuing the request natively. Outcomes reach the UI side through
 * CCMGlueCallback: postRequest sends a start event or a launch failure, and the CGP callbacks send
 * success or soft-deny events. Both CGP callbacks forward a validate-session result to native code
 * and then stop the CGP session, while mapToCLMErrorCode translates CGP error codes into
 * CLMService errors.
 */
package com.pelvaro.clmsdk

import com.pelvaro.sdk.CGPSDKHelper
import com.pelvaro.sdk.cgp.CGPEvent
import com.pelvaro.sdk.cgp.enum_.ErrorCode
import com.pelvaro.sdk.cgp.exception.CGPException
import com.pelvaro.sdk.cgp.models.ClxmtpConfiguration
import com.pelvaro.shield.crypto.CtxShieldCrypto
import java.util.concurrent.atomic.AtomicBoolean

/**
 * These JNI functions bind to the library loaded in the init block; calling one before that load
 * throws UnsatisfiedLinkError.
 */
external fun cleanup()

internal external fun enqueueRequest(request: EnqueueRequest): Int

internal external fun handleVSR(vsr: ByteArray, clxmtpTime: Long)

internal external fun cancelRequest()

internal external fun cacheJavaObjects(connectionLeaseHandler: ConnectionLeaseHandler, objectHolder: JavaObjectHolder): Int

internal external fun removeSession()

/**
 * The when has no else branch, so its cases must cover every ErrorCode value for this to compile.
 * For example, ERROR_CGP_SOCKET_SEND_DATA maps to CLIENT_ERROR_CGP_NETWORK_FAILED, and
 * ERROR_CLXMTP_NULL_VSR maps to CLIENT_ERROR_CLXMTP_FAILED.
 */
internal fun mapToCLMErrorCode(errorCode: ErrorCode): CLMService.ERROR {
    return when (errorCode) {
        ErrorCode.ERROR_CGP_SESSION_START_FAILED,
        ErrorCode.ERROR_CGP_HANDSHAKE_FAILED,
        ErrorCode.ERROR_CGP_CHANNEL_CREATE_FAILED,
        ErrorCode.ERROR_CGP_SERVICE_TUNNEL_CREATE_FAILED -> CLMService.ERROR.CLIENT_ERROR_CGP_INIT_FAILED

        ErrorCode.ERROR_CGP_PROCESS_DATA_FAILED,
        ErrorCode.ERROR_CGP_SOCKET_CLOSE_FAILED,
        ErrorCode.ERROR_CGP_SOCKET_SEND_DATA,
        ErrorCode.ERROR_CGP_SOCKET_RECEIVE_DATA,
        ErrorCode.ERROR_CGP_SOCKET_CREATE_FAILED -> CLMService.ERROR.CLIENT_ERROR_CGP_NETWORK_FAILED

        ErrorCode.ERROR_CGP_ICA_PARSE_FAILED -> CLMService.ERROR.CLIENT_ERROR_INVALID_ICA_FILE

        ErrorCode.ERROR_CLXMTP_NULL_VSR -> CLMService.ERROR.CLIENT_ERROR_CLXMTP_FAILED

    }
}

@Suppress("SpellCheckingInspection")
open class ConnectionLeaseHandler constructor(ccmGlueCallback: CCMGlueCallback) :
    IConnectionLeaseHandler, CGPEvent {

    companion object {
        // Logging specific string definitions
        const val TAG = "ConnectionLeaseHandler"

        const val ClxmtpEventTypeStart = "Start"
        const val ClxmtpEventCodeStart = "SessionManager.clxmtp.Start"

        const val ClxmtpEventTypeEnd = "End"
        const val ClxmtpEventCodeSuccess = "SessionManager.clxmtp.Success"
        const val ClxmtpEventMessageSuccess = "Engine CLXMTP connected successfully."

        const val ClxmtpEventTypeError = "Error"

        const val ClxmtpEventCodeSoftDeny = "SessionManager.clxmtp.SoftDeny"
        const val ClxmtpEventMessageSoftDeny =
            "Engine CLXMTP negotiation failed (soft deny)."

        const val ClxmtpEventCodeSoftDenyImplicit =
            "SessionManager.clxmtp.SoftDeny_Implicit"
        const val ClxmtpEventMessageSoftDenyImplicit =
            "Engine CLXMTP connection failed (implicit soft deny)."

        /**
         * A zero-length array, passed to native code as the flag for a missing or empty
         * validate-session result.
         */
        val EMPTY_NULL_VSR: ByteArray = arrayOf<Byte>().toByteArray()
    }

    /**
     * Assigned at the start of postRequest; reading it before any postRequest call throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var transactionId: String

    // callback to perform operations after receiving VSR from lease layer
    private val ccmGlueCallback: CCMGlueCallback

    /**
     * Written by init and by setNativeLibraryInitSuccess, and read by postRequest, which reports
     * INITIALIZATION_FAIL instead of calling native code when the flag is false.
     */
    private val isNativeLibraryInitSuccess = AtomicBoolean(false)

    init {
        // test here for cryptoLibrary
        ccmGlueCallback.let {
            this.ccmGlueCallback = it
        }
        try {
            // The library is loaded only after crypto has succeeded. Failure here is only logged,
            // so construction still completes and the error surfaces later in postRequest.
            if (CtxShieldCrypto.isCryptoInitSucceeded()) {
                System.loadLibrary("clm-sdk-android")
                this.isNativeLibraryInitSuccess.set(true)
            } else {
                SecureLogWrapper.e(
                    TAG,
                    "native library initialization failed. Will defer this failure till postRequest"
                )
            }
        } catch (exp: Exception) {
            SecureLogWrapper.e(
                TAG,
                "native library initialization failed. Will defer this failure till postRequest"
            )
        }
    }

    override fun postRequest(enqueueRequest: EnqueueRequest, javaObjectHolder: JavaObjectHolder): Boolean {

        transactionId = enqueueRequest.transactionId
        SecureLogWrapper.i(TAG, "calling enqueueRequest with transactionId $transactionId")

        var noError = true
        if (isNativeLibraryInitSuccess.get()) {
            // Both native calls always run, even if the first fails. The request counts as placed
            // only when each call returns 0; any nonzero status produces INITIALIZATION_FAIL.
            val cacheNativeJavaObjectsStatus =
                cacheNativeJavaObjects(this, javaObjectHolder)
            val enqueueRequestInNativeStatus = enqueueRequestInNative(enqueueRequest)
            if (!(enqueueRequestInNativeStatus == 0 && cacheNativeJavaObjectsStatus == 0)) {
                noError = false
            }
            if (noError) {
                SecureLogWrapper.d(TAG, "enqueue request is successfully placed with transactionId $transactionId")
                ccmGlueCallback.sendClxmtpCASEvent(ClxmtpEventTypeStart, ClxmtpEventCodeStart, "")
            } else {
                SecureLogWrapper.d(TAG, "enqueue request is failed with transactionId $transactionId")
                ccmGlueCallback.sendLaunchFailMsg(
                    transactionId,
                    CLMService.ERROR.INITIALIZATION_FAIL.id
                )
            }
        }
        else {
            // Without the native library nothing is queued; the caller still gets a launch failure
            // tied to the request's transaction id, and the method returns false.
            noError = false
            val error = CLMService.ERROR.INITIALIZATION_FAIL
            SecureLogWrapper.e(
                TAG,
                "crypto initialization failed. Passing error " + error.id + " to UI"
            )
            ccmGlueCallback.sendLaunchFailMsg(transactionId, error.id)
        }
        return noError
    }

    /**
     * Hook to invoke native method
     *
     * @param connectionLeaseHandler ConnectionLeaseHandler
     * @param javaObjectHolder       object holder
     * @return status code
     */
    override fun cacheNativeJavaObjects(
        connectionLeaseHandler: ConnectionLeaseHandler,
        javaObjectHolder: JavaObjectHolder
    ): Int {
        return cacheJavaObjects(connectionLeaseHandler, javaObjectHolder)
    }

    /**
     * Enqueue request to clm sdk
     *
     * @param enqueueRequest EnqueueRequest object
     */
    override fun enqueueRequestInNative(enqueueRequest: EnqueueRequest): Int {
        return enqueueRequest(enqueueRequest)
    }

    /**
     * Native cleanup and crypto teardown must come before killProcess, because no code runs after
     * that call.
     */
    override fun cleanupOnExit() {
        cleanup()
        CtxShieldCrypto.destroyCryptoComponent()
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    override fun handleValidateSessionResult(vsr: ByteArray, clxmtpTime: Long) {
        SecureLogWrapper.d(TAG, "Handling VSR")
        handleVSR(vsr, clxmtpTime)
    }

    /**
     * Cancel enqueued session
     *
     * @param transactionId transaction Id
     */
    override fun cancel(transactionId: String) {
        SecureLogWrapper.i(TAG, "cancelling request with transactionId $transactionId")
        // The transaction id is used only for logging; the native cancel takes no argument.
        cancelRequest()
    }

    override fun terminateSession() {
        // Only terminateSession locks on this handler, so overlapping calls to it run one at a
        // time.
        synchronized(this) {
            removeSession()
        }
    }

    /**
     * When this handler is passed as cgpEvent, the session's outcome arrives at onSuccess and
     * onError below.
     */
    open fun startCGPCLXMTPSession(
        clxmtpConfiguration: ClxmtpConfiguration,
        cgpEvent: CGPEvent
    ) {
        CGPSDKHelper.startCGPCLXMTPSession(clxmtpConfiguration, cgpEvent)
    }

    open fun stopCGPSession(): Boolean {
        return CGPSDKHelper.stopCGPSession()
    }

    override fun onSuccess(data: ByteArray, clxmtpTime: Long) {
        try {
            // A non-empty result sends the success event and then goes to native code. An empty
            // result skips the success event and sends EMPTY_NULL_VSR instead, with the same
            // clxmtpTime.
            if (data.isNotEmpty()) {
                ccmGlueCallback.sendClxmtpCASEvent(ClxmtpEventTypeEnd, ClxmtpEventCodeSuccess, ClxmtpEventMessageSuccess)
                handleValidateSessionResult(data, clxmtpTime)
            } else {
                SecureLogWrapper.e(
                    TAG,
                    "VSR shouldn't be empty here. Performing fanout.."
                )
                // VSR is empty here(when it is empty string) make it  null(empty flag)
                handleValidateSessionResult(EMPTY_NULL_VSR, clxmtpTime)
            }
        } finally {
            // Runs whether forwarding succeeded or threw, so every success callback ends the CGP
            // session.
            CGPSDKHelper.stopCGPSession()
        }
    }

    /**
     * Fanout in case of error in clxmtp connection
     */
    override fun onError(exp: CGPException) {
        try {
            SecureLogWrapper.e(TAG, "fanout: exception received from CGP", exp)
            // Only a null-VSR error (explicit soft deny) and session-start or handshake failures
            // (implicit soft deny) produce CAS error events; the other listed codes are only
            // logged.
            when (exp.errorCode) {
                ErrorCode.ERROR_CLXMTP_NULL_VSR -> {
                    ccmGlueCallback.sendClxmtpCASEvent(
                        ClxmtpEventTypeError,
                        ClxmtpEventCodeSoftDeny,
                        ClxmtpEventMessageSoftDeny
                    )
                }
                ErrorCode.ERROR_CGP_SESSION_START_FAILED,
                ErrorCode.ERROR_CGP_HANDSHAKE_FAILED -> {
                    ccmGlueCallback.sendClxmtpCASEvent(
                        ClxmtpEventTypeError,
                        ClxmtpEventCodeSoftDenyImplicit,
                        ClxmtpEventMessageSoftDenyImplicit
                    )
                }
                ErrorCode.ERROR_CGP_CHANNEL_CREATE_FAILED -> {
                    SecureLogWrapper.e(TAG, "CGP Channel create failed")
                }
                ErrorCode.ERROR_CGP_SERVICE_TUNNEL_CREATE_FAILED -> {
                    SecureLogWrapper.e(TAG, "CGP Service tunnel create failed")
                }
                ErrorCode.ERROR_CGP_PROCESS_DATA_FAILED -> {
                    SecureLogWrapper.e(TAG, "CGP process data failed")
                }
                ErrorCode.ERROR_CGP_SOCKET_CREATE_FAILED -> {
                    SecureLogWrapper.e(TAG, "CGP socket create failed")
                }
                ErrorCode.ERROR_CGP_SOCKET_RECEIVE_DATA -> {
                    SecureLogWrapper.e(TAG, "CGP socket receive failed")
                }
                ErrorCode.ERROR_CGP_SOCKET_SEND_DATA -> {
                    SecureLogWrapper.e(TAG, "CGP socket send failed")
                }
                ErrorCode.ERROR_CGP_SOCKET_CLOSE_FAILED -> {
                    SecureLogWrapper.e(TAG, "CGP socket close failed")
                }
                ErrorCode.ERROR_CGP_ICA_PARSE_FAILED -> {
                    SecureLogWrapper.e(TAG, "CGP ICA parse failed")
                }
                else -> {
                }
            }
            // Every error, whatever its code, is passed to native code as EMPTY_NULL_VSR with
            // clxmtpTime -1.
            handleValidateSessionResult(EMPTY_NULL_VSR, -1)
        } finally {
            CGPSDKHelper.stopCGPSession()
        }
    }
    /**
     * set Native library init success value
     * @param isSuccess true/false
     */
    internal fun setNativeLibraryInitSuccess(isSuccess: Boolean) {
        // Lets code in the same module override the flag set by init, which decides whether
        // postRequest calls native code or reports INITIALIZATION_FAIL.
        isNativeLibraryInitSuccess.set(isSuccess)
    }
}
