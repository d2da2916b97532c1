/*
 * Mutable holder of settings that describe a gateway session; callers fill it field by field, and
 * toString renders it for logs.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;

public class GatewaySessionInfo {
    public String realm;
    public GatewayProxyMode proxyMode;
    public AGAuthProtocolType protocolType;
    public AMUrl formsLogoffUrl;
    public AMUrl gateway;
    public String loginUrl;
    public String serverName;
    public boolean passwordLogon;
    public boolean anonLogon;
    public boolean vpnCapable;
    public String vpnConfigFileLocation;

    @Override
    public String toString() {
        // realm, loginUrl and serverName are left out of this line, and null fields print as
        // "null".
        return AuthUtils.formatMessage("Session gateway='%s' Proxy mode='%s' ProtocolType='%s' FormsLogoffUrl='%s' PasswordLogon=%s AnonLogon=%s VPN capable=%s VpnConfigFileLocation='%s'",
                gateway, proxyMode, protocolType, formsLogoffUrl, passwordLogon, anonLogon, vpnCapable, vpnConfigFileLocation);
    }
}
