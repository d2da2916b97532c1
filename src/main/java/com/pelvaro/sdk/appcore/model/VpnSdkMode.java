package com.pelvaro.sdk.appcore.model;

/**
 * Which network stack the micro VPN runs the app's traffic through.
 */
public enum VpnSdkMode {
    APACHE_HTTP,
    ANDROID_NATIVE
}
