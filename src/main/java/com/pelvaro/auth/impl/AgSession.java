/*
 * Holds one gateway login session: the store and gateway it belongs to, the cookie text sent back
 * to the gateway, and an id and credentials family created fresh for each instance. Callers use it
 * to rewrite target URLs through the gateway and to build the headers that carry the session. It
 * also detects a response meaning the session is no longer valid, and applyTo logs off and deletes
 * the VPN configuration file. Most fields are final. The protocol type and forms logoff URL can
 * change through applyLegacyProtocolDefault, and the abandoned date is set when the session is
 * abandoned.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

/**
 * An Access Gateway login session.
 */
public class AgSession implements Serializable {

    private static final long serialVersionUID = 1204128899677834628L;
    private final String m_storeId;
    /**
     * Lookup key for the session: matchesGateway compares against this, not the session gateway.
     */
    private final Gateway m_indexGateway;
    /**
     * The index gateway with the URL the server reported in info.gateway; requests, headers,
     * invalid-session checks and logoff all go through this one.
     */
    private final Gateway m_sessionGateway;
    private final String m_cookies;
    private final SessionId m_id;
    private final CredsFamily m_credsFamily;
    private final GatewayProxyMode m_proxyMode;
    private final boolean m_vpnCapable;
    private final String m_vpnConfigFileLocation;
    private final boolean m_passwordLogon;
    private final boolean m_anonLogon;
    private AGAuthProtocolType m_agProtocolType;
    private AMUrl m_formsLogoffUrl;
    /**
     * Transient, so it is null after the session is deserialized.
     */
    private transient String sessionToken;
    
    // Date this session was abandoned
    private Date m_abandonedDate = null;

    public boolean isAnonLogon() {
        return m_anonLogon;
    }

    public AgSession(String storeId, Gateway indexGateway, GatewaySessionInfo info) throws AuthManException {
        m_storeId = storeId;
        m_indexGateway = indexGateway;
        m_sessionGateway = indexGateway.withUrl(info.gateway);
        m_cookies = info.serverName;
        // A new id and creds family are made per construction, so two sessions built from the same
        // info are still distinct.
        m_id = SessionId.create();
        m_credsFamily = CredsFamily.create();
        m_proxyMode = info.proxyMode;
        m_vpnCapable = info.vpnCapable;
        m_vpnConfigFileLocation = info.vpnConfigFileLocation;
        m_passwordLogon = info.passwordLogon;
        m_anonLogon = info.anonLogon;
        m_agProtocolType = info.protocolType;
        m_formsLogoffUrl = info.formsLogoffUrl;
        sessionToken = info.loginUrl;
        
    }

    public boolean matchesGateway(Gateway url) {
        return url.equals(getIndexGateway());
    }

    public boolean isPasswordLogon() {
        return m_passwordLogon;
    }
    
    public boolean isVpnCapable() {
        return m_vpnCapable;
    }
    
    public String getVpnConfigFileLocation() {
        return m_vpnConfigFileLocation;
    }
    
    /**
     * A null location means there is no file to delete.
     */
    public void deleteVpnConfigFile() {
        if (m_vpnConfigFileLocation != null) {
            FileUtils.deleteFile(m_vpnConfigFileLocation);
        }
    }

    /**
     * Apply a legacy default protocol to be used for the logoff when there is none (signified by
     * the protocol being null).
     */
    public void applyLegacyProtocolDefault() {
        // Only when no protocol is known: it sets Legacy and also clears the forms logoff URL, so
        // a later logoff gets Legacy with a null URL.
        if (m_agProtocolType == null) {
            m_agProtocolType = AGAuthProtocolType.Legacy;
            m_formsLogoffUrl = null;
        }
    }
    
    /**
     * Test if response constitutes an invalid session return, allowing for the
     * possibility that the session is null.
     */
    static public boolean isInvalidSession(AgSession session, HttpResponse response) {
        // A null session yields false, so a request made without a gateway is never treated as
        // having an invalid session.
        return session != null && session.doesHttpResultIndicateInvalidSession(response);
    }

    /**
     * Test if response indicates an invalid session; a null response does not.
     */
    public boolean doesHttpResultIndicateInvalidSession(HttpResponse response) {
        AuthUtils.logWarnFormatted("AgSession.doesHttpResultIndicateInvalidSession session=%s", this);
        // A null response is never invalid; otherwise the session gateway decides whether the
        // response asks for authentication.
        boolean invalid = (response != null) && getSessionGateway().isAuthRequired(response);
        AuthUtils.logErrorFormatted("invalid=%s", invalid);
        return invalid;
    }

    public Date getAbandonedDate() {
        return m_abandonedDate;
    }
    
    public String getCookies() {
        return m_cookies;
    }

    public CredsFamily getCredsFamily() {
        return m_credsFamily;
    }

    public SessionId getId() {
        return m_id;
    }

    public Gateway getIndexGateway() {
        return m_indexGateway;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }
    
    /**
     * Always exactly two headers, in order: a Cookie header with the stored cookie text, then the
     * session gateway's own header.
     */
    public Header[] getProxyAccessHeaders() {
        AuthUtils.logInfo("AgSession.getProxyAccessHeaders");
        List l = new ArrayList();
        l.add(new BasicHeader("Cookie", getCookies()));
        l.add(getSessionGateway().getGatewayHeader());
        Header result[] = new Header[l.size()];
        result = (Header[]) l.toArray(result);
        return result;
    }

    public Gateway getSessionGateway() {
        return m_sessionGateway;
    }

    public String getStoreId() {
        return m_storeId;
    }

    /**
     * The VPN file is deleted before the logoff is attempted, so it is gone even if logOff throws.
     */
    public void applyTo(AuthManComponents components) throws AuthManException {
        deleteVpnConfigFile();
        GatewayHttpProvider http = new GatewayHttpProvider(components, m_storeId);
        getSessionGateway().logOff(http,
                                   getProxyAccessHeaders(), 
                                   m_proxyMode,
                                   m_agProtocolType,
                                   m_formsLogoffUrl,
                                   components.getConfig().getResourceProvider(), 
                                   components.getSessionCache());
    }

    @Override
    public String toString() {
        return AuthUtils.formatMessage("id=%s credsFamily=%s indexGateway=%s sessionGateway=%s proxyMode=%s abandonedDate=%s",
                             m_id, m_credsFamily, m_indexGateway, m_sessionGateway, m_proxyMode, m_abandonedDate);
    }

    public void setAbandonedDate(Date abandonedDate) {
        m_abandonedDate = abandonedDate;
    }

    @SneakyThrows
    public AMUrl translateUrl(AMUrl url) {
        AMUrl sessionUrl = getSessionGateway().getUrl();
        switch (m_proxyMode) {
        case SG:
            return buildSgUrl( sessionUrl, url );
        case ENTCVPN:
            return buildCvpnUrl( sessionUrl, url, "cvpn" );
        default:
            AuthUtils.assertTrueFormatted(false, "AgSession.translateUrl unexpected proxy mode (%d)", m_proxyMode);
            throw AuthManException.systemError("AgSession.translateUrl unexpected proxy mode");
        }
    }

    /**
     * Both the gateway and the target ports are written out explicitly, even when they are the
     * scheme's default.
     */
    @SneakyThrows
    private static AMUrl buildCvpnUrl(AMUrl sessionUrl, AMUrl url, String proxy) {
        String fullUrl = AuthUtils.formatMessage( "%s://%s:%d/%s/%s/%s:%d%s",
                                sessionUrl.getScheme(), sessionUrl.getHost(), sessionUrl.getPort(),
                                proxy,
                                url.getScheme(), url.getHost(), url.getPort(),
                                url.getRawPathAndQuery() );        
        return new AMUrl(fullUrl);
    }
    
    @SneakyThrows
    private static AMUrl buildSgUrl(AMUrl sessionUrl, AMUrl url) {
        String fullUrl = AuthUtils.formatMessage( "%s://%s:%d%s",
                                sessionUrl.getScheme(), sessionUrl.getHost(), sessionUrl.getPort(), 
                                url.getRawPathAndQuery() );        
        return new AMUrl(fullUrl);
    }
}
