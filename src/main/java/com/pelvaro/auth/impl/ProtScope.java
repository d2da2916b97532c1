package com.pelvaro.auth.impl;

import authservice.AuthChallenge2;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;

import java.io.Serializable;

/**
 * The protection scope describes what a token applies to.
 * More precisely, each type of authentication challenge includes
 * a protection scope.  The purpose of this scope is to ensure that
 * we don't provide the same token to all servers in the enterprise.
 * It also tells us when a token needs to be re-requested following a log on.
 * 
 * Mostly the protection scope is - hostname, plus port, plus realm.
 */
public class ProtScope implements Serializable {

    private static final long serialVersionUID = -4295987153654996646L;

    private final String m_scheme;
    private final int m_port;
    private final String m_hostname;
    private final String m_serviceRealm;

    /**
     * @param authChallenge the challenge from which the scope should 
     * be created.
     */
    public ProtScope(AuthChallenge2 authChallenge) throws AuthManException {
        // Extract the scheme and port information from the service url.
        
        AMUrl authenticationUrl = authChallenge.getServiceUrl();
        m_scheme = authenticationUrl.getScheme();
        m_port = authenticationUrl.getPort();
        m_hostname = authenticationUrl.getHost();
        m_serviceRealm = authChallenge.getRealm();
    }

    public ProtScope(AMUrl authenticationUrl, String serviceRealm) throws AuthManException {
        // Extract the scheme and port information from the service url.
        m_scheme = authenticationUrl.getScheme();
        m_port = authenticationUrl.getPort();
        m_hostname = authenticationUrl.getHost();
        m_serviceRealm = serviceRealm;
    }

    /**
     * @return a friendly string representation of the protection
     * scope, which is 'scheme://host:port/{realm}'. 
     */
    private String formatScope() {
        return AuthUtils.formatMessage("%s://%s:%d/{%s}", m_scheme, m_hostname, m_port, m_serviceRealm);
    }

    /**
     * @return the hostname portion of the protection scope
     */
    public String getHostname() {
        return m_hostname;
    }
    
    /**
     * @return the scheme portion of the protection scope
     */
    public String getScheme() {
        return m_scheme;
    }
    
    /**
     * @return the service realm portion of the protection scope
     */
    public String getServiceRealm() {
        return m_serviceRealm;
    }
    
    /**
     * Each string field is compared allowing nulls, and the port is compared exactly. Any change
     * here must be mirrored in hashCode, because SecondaryTokenTable relies on equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        ProtScope ps = (ProtScope) obj;

        if (m_hostname == null) {
            if (ps.m_hostname != null)
                return false;
        } else if (!m_hostname.equals(ps.m_hostname))
            return false;

        if (m_port != ps.m_port)
            return false;

        if (m_scheme == null) {
            if (ps.m_scheme != null)
                return false;
        } else if (!m_scheme.equals(ps.m_scheme))
            return false;

        if (m_serviceRealm == null) {
            if (ps.m_serviceRealm != null)
                return false;
        } else if (!m_serviceRealm.equals(ps.m_serviceRealm))
            return false;

        return true;
    }

    /**
     * Uses the same four fields as equals, with null hashing to 0, to keep the equals/hashCode
     * contract.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((m_hostname == null) ? 0 : m_hostname.hashCode());
        result = prime * result + m_port;
        result = prime * result + ((m_scheme == null) ? 0 : m_scheme.hashCode());
        result = prime * result + ((m_serviceRealm == null) ? 0 : m_serviceRealm.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return formatScope();
    }
}
