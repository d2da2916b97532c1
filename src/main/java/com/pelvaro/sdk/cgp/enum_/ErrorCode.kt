/*
 * Lists the failure kinds a CGPException carries; CGPSDKHelper reports
 * ERROR_CGP_SESSION_START_FAILED whenever creating or starting a session throws.
 */
package com.pelvaro.sdk.cgp.enum_

/**
 * Error codes reported by CGPSDK.
 */
enum class ErrorCode {
    ERROR_CGP_SESSION_START_FAILED,
    ERROR_CGP_HANDSHAKE_FAILED,
    ERROR_CGP_CHANNEL_CREATE_FAILED,
    ERROR_CGP_SERVICE_TUNNEL_CREATE_FAILED,
    ERROR_CGP_PROCESS_DATA_FAILED,
    ERROR_CGP_SOCKET_CREATE_FAILED,
    ERROR_CGP_SOCKET_RECEIVE_DATA,
    ERROR_CGP_SOCKET_SEND_DATA,
    ERROR_CGP_SOCKET_CLOSE_FAILED,
    ERROR_CGP_ICA_PARSE_FAILED,
    ERROR_CLXMTP_NULL_VSR
}
