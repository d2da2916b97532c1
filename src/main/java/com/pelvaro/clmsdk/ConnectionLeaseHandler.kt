package com.pelvaro.clmsdk

import com.pelvaro.sdk.cgp.enum_.ErrorCode

external fun cleanup()

internal external fun enqueueRequest(request: EnqueueRequest): Int

internal external fun handleVSR(vsr: ByteArray, clxmtpTime: Long)

internal external fun cancelRequest()

internal external fun cacheJavaObjects(connectionLeaseHandler: ConnectionLeaseHandler, objectHolder: JavaObjectHolder): Int

internal external fun removeSession()

/**
 * Groups CGP error codes into the CLM error categories: init, network, ICA parse and CLXMTP
 * failures.
 */
fun mapToCLMErrorCode(errorCode: ErrorCode): CLMService.ERROR {
    return when (errorCode) {
        // Failures while setting up the session, handshake, channel or service tunnel all map to
        // the single init error.
        ErrorCode.ERROR_CGP_SESSION_START_FAILED,
        ErrorCode.ERROR_CGP_HANDSHAKE_FAILED,
        ErrorCode.ERROR_CGP_CHANNEL_CREATE_FAILED,
        ErrorCode.ERROR_CGP_SERVICE_TUNNEL_CREATE_FAILED -> CLMService.ERROR.CLIENT_ERROR_CGP_INIT_FAILED

        // Socket and data-processing failures all map to the network error.
        ErrorCode.ERROR_CGP_PROCESS_DATA_FAILED,
        ErrorCode.ERROR_CGP_SOCKET_CLOSE_FAILED,
        ErrorCode.ERROR_CGP_SOCKET_SEND_DATA,
        ErrorCode.ERROR_CGP_SOCKET_RECEIVE_DATA,
        ErrorCode.ERROR_CGP_SOCKET_CREATE_FAILED -> CLMService.ERROR.CLIENT_ERROR_CGP_NETWORK_FAILED

        ErrorCode.ERROR_CGP_ICA_PARSE_FAILED -> CLMService.ERROR.CLIENT_ERROR_INVALID_ICA_FILE

        ErrorCode.ERROR_CLXMTP_NULL_VSR -> CLMService.ERROR.CLIENT_ERROR_CLXMTP_FAILED

    }
}
