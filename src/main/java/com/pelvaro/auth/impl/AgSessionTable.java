/*
 * Keeps an ordered list of gateway sessions. Callers can add them, look them up by gateway, store
 * id, logon point or credentials family, and remove them one at a time or all at once. By default
 * each added session must differ from every held one in index gateway, credentials family and id;
 * a subclass can switch that check off by overriding requiresUniqueSessions. getSessions returns
 * the live list itself, so changes made through it skip these checks.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.GatewayInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements a list of Access Gateway sessions.
 */

public class AgSessionTable implements Serializable {

    private static final long serialVersionUID = -582610918947665472L;
    /**
     * Protected so subclasses can iterate and remove entries directly.
     */
    protected List<AgSession> m_agSessionList = new ArrayList<AgSession>();
        
    /**
     * Compares with equals and returns the first match, or null when none matches.
     */
    private AgSession findByCredsFamily(CredsFamily credsFamily) {
        for (AgSession session: m_agSessionList) {
            if (session.getCredsFamily().equals(credsFamily)) {
                return session;
            }
        }
        return null;
    }
    
    /**
     * Rejects the new session if any held session has the same index gateway, or shares the creds
     * family or id object.
     */
    private boolean isUnique(final AgSession agSession) {
        for (AgSession session: m_agSessionList) {
            if ((agSession.matchesGateway(session.getIndexGateway())) ||
                (agSession.getCredsFamily() == session.getCredsFamily()) ||
                (agSession.getId() == session.getId())) {
                return false;
            }
        }
        return true;
    }
    
    public void addSession(AgSession agSession) {
        logMessage("addSession session=(%s)", agSession);
        AuthUtils.assertTrue(agSession != null, "Session to add was empty");
        if (requiresUniqueSessions()) {
            // Runs only for tables that require unique sessions; the abandoned-session table skips
            // it and so accepts several sessions for one gateway.
            AuthUtils.assertTrue(isUnique(agSession), "Session to add was not unique");
        }
        m_agSessionList.add(agSession);
        dumpTable();
    }

    protected void logMessage(String msg, Object... args) {
        AuthUtils.logTrace( getClass().getSimpleName() + ": " + AuthUtils.formatMessage(msg, args ) );
    }
    
    public List<AgSession> getSessions() {
        return m_agSessionList;
    }

    /**
     * First session whose index gateway equals url, or null.
     */
    AgSession findByGateway(Gateway url) {
        for (AgSession session: m_agSessionList) {
            if (session.matchesGateway(url)) { 
                return session;
            }
        }
        return null;
    }

    List findByStoreId(String storeId) {
        List sessions = new ArrayList();
        for (AgSession session: m_agSessionList) {
            if (session.getStoreId().equals(storeId)) {
                sessions.add(session);
            }
        }
        return sessions;
    }

    /**
     * A null info gives an empty list; otherwise logon point URLs are compared with isSameUrl.
     */
    List findByGatewayInfo(GatewayInfo info) {
        List sessions = new ArrayList();
        if (info != null) {
            for (AgSession session: m_agSessionList) {
                if (session.getSessionGateway().getGatewayInfo().getLogonPointUrl().isSameUrl(info.getLogonPointUrl())) {
                    sessions.add(session);
                }
            }
        }
        return sessions;
    }

    /**
     * Whether added sessions must be unique by gateway, creds family and id.
     */
    protected boolean requiresUniqueSessions() {
        return true;
    }
    
    public boolean hasCredsFamily(CredsFamily credsFamily) {
        return findByCredsFamily(credsFamily) != null;
    }

    /**
     * Removes all sessions held within this session table and returns the list of
     * removed sessions.
     */
    List removeAllSessions() {
        logMessage("removeAllSessions");
        // The copy is taken before clear, so the returned list still holds the removed sessions.
        List removed = new ArrayList(m_agSessionList);
        m_agSessionList.clear();
        dumpTable();
        return removed;
    }

    /**
     * Removes and returns the first session with the given cookies, or null if there is none.
     */
    public AgSession removeExpiredSession(String gatewayUrl) {
        logMessage("removeExpiredAgSession");
        Iterator itr = m_agSessionList.iterator();
        while (itr.hasNext()) {
            AgSession session = (AgSession)itr.next();
            // Compares the argument with each session's cookie text; only the first equal session
            // is removed, and returning right after the removal means the iterator is never
            // advanced over the changed list.
            if (session.getCookies().equals(gatewayUrl)) {
                logMessage("removeExpiredAgSession forgetting session %s", session);
                m_agSessionList.remove(session);
                return session;
            }
        }
        return null;
    }

    /**
     * Returns null and leaves the table unchanged when no session has the creds family.
     */
    AgSession removeSessionByCredsFamily(CredsFamily credsFamily) {
        logMessage("removeSessionByCredsFamily credsFamily=%s", credsFamily);
        AgSession session = findByCredsFamily(credsFamily);
        if (session == null) {
            logMessage("Creds family not found");
        } else {
            m_agSessionList.remove(session);
            logMessage("Removed session %s", session);
            dumpTable();
        }
        return session;
    }

    void dumpTable() {
        AuthUtils.logTrace("------------------------------");
        logMessage("AG SESSION TABLE CONTENT:");
        Iterator itr = m_agSessionList.iterator();
        while (itr.hasNext()) {
            AgSession session = (AgSession) itr.next();
            AuthUtils.logDebugFormatted("%s ---> %s", session.getIndexGateway(), session);
        }
        AuthUtils.logTrace("------------------------------");
    }
}
