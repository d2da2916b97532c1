/*
 * Holds the shared keys and codes for talking to the VPN service. The string constants name the
 * Intent extras passed by VpnServiceMessenger.connect and the Bundle entries it sends, and the
 * integer constants are used as Message.what values: 5000s are status reports from the service,
 * 6000s are commands to it, and 7000s are errors.
 */
package com.pelvaro.client.vpnutils;

public class VpnConstants
{
    public static final String VPN_BUILD_VERSION = "1.0";

    public static final String ADDRESS = "ADDRESS";
    public static final String PORT = "PORT";
    public static final String COOKIE = "COOKIE";
    public static final String MESSENGER = "MESSENGER";
    public static final String USERAGENT = "USERAGENT";
    public static final String VPN_CONFIG_FILE_PATH = "VPN_CONFIG_FILE_PATH";
    /**
     * Sent under the VPN_CONFIG_FILE_PATH key by VpnServiceMessenger.connect.
     */
    public static final String VPN_CONFIG_FILE_PATH_DEFAULT = "vpn";
    public static final String PROFILE_ID = "PROFILE_ID";

    // Allowed App list
    public static final String ALLOWED_APP_LIST = "ALLOWED_APP_LIST";

    // Message codes
    public static final int MSG_VPN_ESTABLISHED = 5001;
    public static final int MSG_VPN_DISCONNECTED = 5002;
    public static final int MSG_SESSION_TIMEOUT = 5003;

    /**
     * Sending MSG_STOP_VPN_SERVICE successfully also moves VpnServiceMessenger into the
     * DISCONNECTING state.
     */
    public static final int MSG_STOP_VPN_SERVICE = 6001;
    public static final int MSG_ADD_APP = 6002;
    public static final int MSG_DELETE_APP = 6003;
    public static final int MSG_RECONNECT = 6004;

    // Error message codes
    public static final int MSG_ERROR_UNKNOWN = 7000;
    /**
     * This code is not among the error cases VpnServiceMessenger.handleMessage switches on, so it
     * reaches that method's default branch and returns false.
     */
    public static final int MSG_ERROR_INVALID_COOKIE = 7001;
    public static final int MSG_ERROR_GETCONFIG = 7002;
    public static final int MSG_ERROR_INVALIDCONFIG = 7003;
    public static final int MSG_ERROR_DNS = 7004;
    public static final int MSG_ERROR_SSLEXCEPTION = 7005;
    public static final int MSG_ERROR_INTERFACE_CREATION = 7006;
    public static final int MSG_ERROR_INVALID_PARAMS = 7007;
    public static final int MSG_ERROR_UNEXPECTED = 7008;
}
