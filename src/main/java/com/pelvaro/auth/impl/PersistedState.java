package com.pelvaro.auth.impl;

import java.io.Serializable;

/**
 * The auth state that is saved to secure storage: the token and session tables, the session cookies and the
 * counters of the id types, so that ids made after a restore do not clash with restored ones.
 */
public class PersistedState implements Serializable {
    private static final long serialVersionUID = 1L;

    public AgSessionTable agSessionTable;
    public AbandonedAgSessionTable abandonedAgSessionTable;
    public PrimaryTokenTable primaryTokenTable;
    public SecondaryTokenTable secondaryTokenTable;
    public UrlToProtScopeMap urlToProtScopeMap;
    public SerializableCookie[] cookies;
    public long credsFamily;
    public long sessionId;
    public long tokenFamily;
    public long tokenId;
}
