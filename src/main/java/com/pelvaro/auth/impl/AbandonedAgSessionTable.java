package com.pelvaro.auth.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Holds gateway sessions that have been abandoned, recording when each one was added.
 */
public class AbandonedAgSessionTable extends AgSessionTable {

    private static final long serialVersionUID = -8456749273819210584L;

    @Override
    public void addSession(AgSession session) {
        // The date is stamped on every add, replacing any earlier abandoned date.
        session.setAbandonedDate(AuthUtils.now());
        super.addSession(session);
    }

    @Override
    protected boolean requiresUniqueSessions() {
        // Multiple sessions relating to the same gateway are accepted
        return false;
    }
    
    /**
     * Removes all sessions abandoned before the given date. Those sessions
     * will be returned in the list.
     */
    public List removeAbandonedSessions(final Date latestRetainedDate) {
        
        List removed = new ArrayList();
        
        // Removal goes through the iterator so the list can be changed safely during the walk.
        for (Iterator itr = m_agSessionList.iterator(); itr.hasNext();) {
            AgSession session = (AgSession)itr.next();
            // A session without an abandoned date is treated as stale
            if ((session.getAbandonedDate() == null) ||
                session.getAbandonedDate().before(latestRetainedDate)) {
                itr.remove();
                removed.add(session);
            }
        }
        return removed;
    }
}
