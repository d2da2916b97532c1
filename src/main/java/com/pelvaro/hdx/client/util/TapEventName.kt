/*
 * Maps each tracked session or feature event to its dotted event-name string and a
 * sendOncePerSession flag. The flag is true on seven entries and false by default on the rest.
 * Lookup matches the string, not the constant name, so FEATURE_CSI_NOTIFICATION answers to
 * "Feature.AppExperience.ConnStatusIndicator.Notification".
 */
package com.pelvaro.hdx.client.util

enum class TapEventName(val eventName:String, val sendOncePerSession: Boolean = false){
    SESSION_START("Session.Start", true),
    SESSION_END ("Session.End", true),
    SESSION_KEYBOARDIME ("Session.KeyboardIME"),
    SESSION_SHARING("Session.SessionSharing"),
    SESSION_MULTIMEDIA_AUDIO("Session.Multimedia.Audio"),
    FEATURE_HOSTCORE_EDT ("Feature.HostCore.EDT"),
    FEATURE_HOSTCORE_EDT_MTU_DISCOVERY ("Feature.HostCore.EDT.MTUDiscovery", true),
    FEATURE_HOSTCORE_AUTO_CLIENT_RECONNECT( "Feature.HostCore.AutoClientReconnect"),
    FEATURE_HOSTCORE_SERVICE_CONTINUITY_CLXMTP( "Feature.HostCore.ServiceContinuity.Clxmtp"),
    FEATURE_HOSTCORE_SERVICE_CONTINUITY_LEASE_RESOLUTION( "Feature.HostCore.ServiceContinuity.LeaseResolution"),
    FEATURE_HOSTCORE_SESSION_RELIABILITY( "Feature.HostCore.SessionReliability"),
    FEATURE_HOSTCORE_64VCCHANNELS( "Feature.HostCore.64VCChannels"),
    FEATURE_HOSTCORE_SELVEVIO( "Feature.HostCore.SELVEVIO"),
    FEATURE_HOSTCORE_VCSDK( "Feature.HostCore.VCSDK"),
    FEATURE_HOSTCORE_SECUREICA20( "Feature.HostCore.SecureICA20"),
    FEATURE_APPEXP_ANDROID_PROFILE_TYPE( "Feature.AppExperience.AndroidProfile"),
    FEATURE_APPEXP_MULTIMONITOR ("Feature.AppExperience.MultiMonitor", true),
    FEATURE_APPEXP_FLOATINGWINDOW("Feature.AppExperience.FloatingWindow"),
    FEATURE_APPEXP_SESSION_TOOLBAR("Feature.AppExperience.SessionToolbar"),
    FEATURE_VC_MRVC( "Feature.VC.MRVC"),
    FEATURE_VC_MULTITOUCH( "Feature.VC.MultiTouch"),
    FEATURE_VC_CLIPBOARD("Feature.VC.Clipboard"),
    FEATURE_DEVICE_CDM( "Feature.Device.ClientDriveMapping"),
    FEATURE_DEVICE_FIDO2("Feature.Device.FIDO2"),
    FEATURE_DEVICE_SMARTCARD("Feature.Device.SmartCard"),
    FEATURE_DEVICE_SENSOR("Feature.Device.Sensor"),
    FEATURE_DEVICE_USB("Feature.Device.USB"),
    FEATURE_USB_DIAGNOSTICS_TOOL("Feature.Device.USB.DiagnosticsTool"),
    FEATURE_INTEGRATION_EUEM( "Feature.Integration.EUEM", true),
    FEATURE_INTEGRATION_NSAP( "Feature.Integration.NSAP", true),
    FEATURE_GRAPHICS_THINWIRE( "Feature.Graphics.Thinwire", true),
    FEATURE_CSI_NOTIFICATION( "Feature.AppExperience.ConnStatusIndicator.Notification"),
    FEATURE_APPEXP_MULTIWINDOW( "Feature.AppExperience.MultiWindow"),
    FEATURE_SECURITY_APP_PROTECTION("Feature.Security.AppProtection")


    /**
     * The semicolon closes the constant list so that the companion object can follow it.
     */
    ;

    public companion object {
        /**
         * Walks every constant in declaration order and returns the first whose eventName equals
         * the argument when case is ignored, so "session.start" yields SESSION_START. Any
         * unmatched string yields null, and each call scans a freshly allocated values() array.
         */
        public fun findByEventName(eventName: String): TapEventName? {
            for (tapEventName in values()) {
                if (tapEventName.eventName.equals(eventName, ignoreCase = true)) {
                    return tapEventName
                }
            }
            return null
        }
    }
}
