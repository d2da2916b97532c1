/*
 * Holds logon session data in final fields and exposes it through AuthMan.LogonSessionInfo. The
 * session constructors copy the gateway info, cookies, VPN capability, VPN config location and
 * session token from an AgSession once, at construction. The other constructors leave those values
 * null or false.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.GatewayInfo;

public class AgAuthDataImpl implements AuthMan.LogonSessionInfo
{
    private final GatewayInfo gatewayInfo;
    private final String sessionId;
    private final String label;
    private final boolean secure;
    private final String gatewayUrl;
    private final String token;	
	
	/**
	 * Every field is left null and secure false, so both getters return null.
	 */
	public AgAuthDataImpl() {
    	this.gatewayInfo = null;
    	this.sessionId = null;
    	this.label = null;
    	this.secure = false;
    	this.gatewayUrl = null;
    	this.token = null;
    }

    public AgAuthDataImpl(GatewayInfo gatewayInfo) {
        if(gatewayInfo == null) {
            throw new NullPointerException("AgAuthDataImpl was given a null GatewayInfo");
        }

        this.gatewayInfo = gatewayInfo;
    	this.sessionId = null;
    	this.label = null;
    	this.secure = false;
    	this.gatewayUrl = null;
    	this.token = null;
    }

    /**
     * Throws NullPointerException on a null session. The label stays null; otherwise this matches
     * the labelled constructor.
     */
    public AgAuthDataImpl(AgSession session) {
        if(session == null) {
            throw new NullPointerException("AgAuthDataImpl was given a null AgSession");
        }

        this.gatewayInfo = session.getSessionGateway().getGatewayInfo();
        // The session's cookie string is stored as sessionId and is returned later by
        // getSessionKey.
        this.sessionId = session.getCookies();
        this.label = null;
        this.secure = session.isVpnCapable();
        this.gatewayUrl = session.getVpnConfigFileLocation();
        this.token = session.getSessionToken();
    }

    public AgAuthDataImpl(AgSession session, String label) {
        if(session == null) {
            throw new NullPointerException("AgAuthDataImpl was given a null AgSession");
        }

        this.gatewayInfo = session.getSessionGateway().getGatewayInfo();
        this.sessionId = session.getCookies();
        this.label = label;
        this.secure = session.isVpnCapable();
        this.gatewayUrl = session.getVpnConfigFileLocation();
        this.token = session.getSessionToken();
    }

    @Override
    public String getSessionId() {
        // Returns the session token, not the sessionId field. It is null unless a session
        // constructor ran.
        return this.token;
    }

    @Override
    public String getSessionKey() {
        return this.sessionId;
    }
}
