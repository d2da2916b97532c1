/*
 * Holds the fixed strings and numbers that the app protection virtual channel code shares: policy
 * names, policy keys, settings names, the channel name and tag, the three command codes and the
 * disconnect error codes. Everything is a read-only property on a single object, so callers
 * compare against these values instead of repeating literals.
 */
package com.pelvaro.client.module.vd.appp

object ApppConstants {
    /**
     * App Protection policies
     */
    val ANTI_SCREEN_CAPTURE_ENABLED = "antiScreenCaptureEnabled"
    val ANTI_KEY_LOGGING_ENABLED = "antiKeyLoggingEnabled"

    /**
     * App Protection Key
     */
    val KEY_ANTI_SCREEN_CAPTURE = "AntiScreenCapture"
    val KEY_ANTI_KEY_LOGGING = "AntiKeylogging"
    val KEY_ERROR_CODE = "ERRORCODE"
    val UNKNOWN = "UNKNOWN"

    /**
     * ICA file settings
     */
    val ICA_KEY_LOGGING = "AppProtectionKeyLogging"
    val ICA_KEY_SCREEN_CAPTURE = "AppProtectionScreenCapture"
    val VERSION = "version"
    val APPP_VERSION_NUM = "1.0"
    val PLATFORM = "platform"
    val ANDROID = "Android"
    val FEATURES = "features"
    val CAPABILITIES = "capabilities"

    /**
     * App Protection Virtual channel name
     */
    val TAG = "ApppVD"
    val CTXAPPP_VIRTUAL_CHANNEL_NAME = "CTXAPPP"

    /**
     * App Protection Virtual channel commands
     */
    val APPP_CMD_REQ_POLICIES = 0x80
    val APPP_CMD_POLICY_INFO = 0x81
    val APPP_CMD_POLICY_ERROR = 0x82

    /**
     * Each entry keeps its numeric value in code, and the four values run in sequence from 0xFA0
     * to 0xFA3.
     */
    enum class APPP_DISCONNECT_ERR_CODE(val code: Int) {
        CLIENT_ERROR_APPP_PROTECTION_DISCONNECT(0xFA0),
        CLIENT_ERROR_APPP_DISCONNECT_POLICY_MISMATCH(0xFA1),
        CLIENT_ERROR_APPP_DISCONNECT_UNSUPPORTED_CLIENT(0xFA2),
        CLIENT_ERROR_APPP_DISCONNECT_INSUFFICIENT_CAPABILITIES(0xFA3)
    }
}
