package com.pelvaro.auth.impl;

import authservice.AuthChallenge2;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.GatewayInfo;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/**
 * Class to encapsulate AuthManager's store of sessions and tokens.
 */
public class TokenCaches {
    // Core data structures.
    private long epoch = 0;
    /**
     * These tables are swapped wholesale by restoreState and handed out by reference in saveState,
     * so they must not be cached outside this object.
     */
    private AgSessionTable agSessionTable;
    private AbandonedAgSessionTable abandonedAgSessionTable;
    private PrimaryTokenTable primaryTokenTable;
    private SecondaryTokenTable secondaryTokenTable;
    private UrlToProtScopeMap urlToProtScopeMap;

    // Support work variables.
    private volatile Boolean upToDate = true;
    /**
     * Age limit for abandoned gateway sessions: 1000 * 60 * 60 * 24 * 30 = 2,592,000,000 ms, i.e.
     * 30 days.
     */
    private final long sessionLifetime = 1000L * 60 * 60 * 24 * 30; // 30 days
    private LogonMutex host;

    /**
     * The result of removeAllTokensAndSessions
     */
    public class RemovedSessionsAndTokens {
        /**
         * the primary tokens removed in 'removeAllTokensAndSessions'.
         */
        public List<TokenData> primaryTokens;
        /**
         * the gateway sessions removed in 'removeAllTokensAndSessions'.
         */
        public List<AgSession> sessions;
    }


    public class CredsFamilyRemoval {
        public List<TokenData> primaryTokens;
        public AgSession agSession;
    }

    public TokenCaches(LogonMutex host) {
        this.agSessionTable = new AgSessionTable();
        this.abandonedAgSessionTable = new AbandonedAgSessionTable();
        this.primaryTokenTable = new PrimaryTokenTable();
        this.secondaryTokenTable = new SecondaryTokenTable();
        this.urlToProtScopeMap = new UrlToProtScopeMap();
            
        this.host = host;
    }

    private void notifyChanged() {
        markDirtyAndNotify(EnumSet.noneOf(AuthMan.StateChangeFlags.class));
    }

    private void notifyChangedWithFlag(AuthMan.StateChangeFlags  stateChangeFlag) {
        markDirtyAndNotify(EnumSet.of(stateChangeFlag));
    }

    
    /**
     * Marks the tokens cache as dirty and informs the callback.
     */
    private void markDirtyAndNotify(EnumSet flags) {
        upToDate = false;
        onStateChanged(flags);
    }

    /**
     * Restores the state of all the caches using passed in map of caches
     * 
     * @param persistedState 
     */
    public synchronized void restoreState(PersistedState persistedState) {
        // Bumping the epoch makes any session or token fetched before the restore fail its epoch
        // check in addAgSession or addPrimaryToken.
        epoch++;

        agSessionTable = persistedState.agSessionTable;
        primaryTokenTable = persistedState.primaryTokenTable;
        secondaryTokenTable = persistedState.secondaryTokenTable;
        urlToProtScopeMap = persistedState.urlToProtScopeMap;
        abandonedAgSessionTable = persistedState.abandonedAgSessionTable;
        
        // The id and family counters are restored with the tables so that newly created ids do not
        // clash with restored ones.
        CredsFamily.restore(persistedState.credsFamily);
        SessionId.restore(persistedState.sessionId);
        TokenFamily.restore(persistedState.tokenFamily);
        TokenId.restore(persistedState.tokenId);

        // The state now matches what was persisted, so no change notification is raised.
        upToDate = true;	
    }

    /**
     * Completely empties the internal caches without removing the table objects,
     * and returns all the contents that were removed from them.
     * @return the removed sessions and tokens
     */
    public synchronized RemovedSessionsAndTokens removeAllTokensAndSessions() {
        AuthUtils.logTrace("CTokenCaches.removeAllTokensAndSessions");
        // Logons started before the clear carry the old epoch, so their results are rejected
        // instead of filling the emptied tables again.
        epoch++;
        AuthUtils.logDebugFormatted("IncrementEpoch new epoch=%s", epoch);
        RemovedSessionsAndTokens result = new RemovedSessionsAndTokens();
        // Secondary tokens and hints are removed before their primary tokens and sessions, so no
        // secondary token is left without a family.
        urlToProtScopeMap.removeAllEntries();
        secondaryTokenTable.removeAllTokens();
        result.primaryTokens = primaryTokenTable.removeAllTokens();
        result.sessions = agSessionTable.removeAllSessions();
        notifyChanged();
        return result;
    }

    /**
     * Removes all the tokens and sessions for the specified credentials family.
     * @param credsFamily the credentials family to remove
     * @return the removed gateway session and tokens, which may be empty
     */
    public synchronized CredsFamilyRemoval removeCredsFamily(CredsFamily credsFamily) {
        AuthUtils.logDebugFormatted("TokenCaches.removeCredsFamily credsFamily=%s", credsFamily);
        CredsFamilyRemoval result = new CredsFamilyRemoval();
        // Secondary tokens are removed before primary tokens, matching the order used when
        // clearing everything.
        secondaryTokenTable.removeTokensByCredsFamily(credsFamily);
        result.primaryTokens = primaryTokenTable.removeTokensByCredsFamily(credsFamily);        
        // At most one gateway session is returned for a creds family; it may be null.
        result.agSession = agSessionTable.removeSessionByCredsFamily(credsFamily);
        notifyChanged();
        return result;
    }

    /**
     * Purges zombie sessions of age 30 days or more
     */
    public synchronized void purgeExpiredZombieSessions() {
        // This local shadows the epoch field; it is the cutoff time. Sessions abandoned before now
        // minus 30 days are removed.
        Date epoch = AuthUtils.now();
        epoch.setTime(epoch.getTime() - sessionLifetime);
        List<AgSession> removedList = abandonedAgSessionTable.removeAbandonedSessions(epoch);
        int removedCount = removedList.size();
        // Listeners are only told when something was actually purged.
        if (removedCount > 0) {
            notifyChanged();
        }
    }

    /**
     * Removes a primary token from this session, and any tokens which were obtained by that primary token (i.e. have the same token family)
     * 
     * @param tokenId
     *            the ID of the token to remove
     */
    public synchronized void removePrimaryTokenById(TokenId tokenId) {
        AuthUtils.logDebugFormatted("TokenCaches.removePrimaryTokenById id=(%s)", tokenId);
        TokenData tokenData = primaryTokenTable.removeTokenById(tokenId);
        if (tokenData != null) {
            // Removing the primary token's family also removes every secondary token obtained with
            // it.
            this.secondaryTokenTable.removeTokensByTokenFamily(tokenData.getTokenFamily());
        }
        // Listeners are notified even when no token with this id was found.
        notifyChanged();
    }

    /**
     * Removes a secondary token from this session.
     * 
     * @param tokenId
     *            the ID of the token to remove
     */
    public synchronized void removeSecondaryTokenById(TokenId tokenId) {
        AuthUtils.logDebugFormatted("TokenCaches.removeSecondaryTokenById id=(%s)", tokenId);
        this.secondaryTokenTable.removeTokenById(tokenId);
        notifyChanged();
    }

    /**
     * Removes the token family
     * @param tokenFamily the token family to remove
     * @return the primary token of the removed token family
     */
    public synchronized TokenData removeTokenFamily(TokenFamily tokenFamily) {
        AuthUtils.logDebugFormatted("TokenData.removeTokenFamily tokenFamily=%s", tokenFamily);
        this.secondaryTokenTable.removeTokensByTokenFamily(tokenFamily);
        // Returns null when the family has no primary token; listeners are notified either way.
        TokenData primaryToken = this.primaryTokenTable.removeTokenByTokenFamily(tokenFamily);
        notifyChanged();
        return primaryToken;
    }

    /**
     * Removes an abandoned, old ag session, if it exists.
     *
     * @param agSession the abandoned ag session.
     */
    public synchronized void removeAbandonedAgSession(AgSession agSession) {
        // Abandoned sessions are matched by cookies, not by object identity.
        if (null != abandonedAgSessionTable.removeExpiredSession(agSession.getCookies()))
            notifyChanged();
    }

    /**
     * Imports the token into the cache, regardless of the internal epoch.
     * 
     * This is a shortcut to allow update of the cache via "foreign" tokens (ie from a cache that has a different epoch)
     * 
     * @param tokenData
     *            the token to cache
     */
    public synchronized void importForeignPrimaryToken(TokenData tokenData) {
        // try to update the primary token for this store id
        AuthMan.StateChangeFlags changeEvent = AuthMan.StateChangeFlags.PrimaryTokenAdded_ForForeignPrimaryImport; // assume we're not updating
        // This skips the epoch check, so a token from a cache with another epoch can still be
        // imported.
        List<TokenData> primaryTokensForStore = this.getPrimaryTokensByStoreId(tokenData.getStoreId());
        for (TokenData token : primaryTokensForStore) {
            if (token.isPrimary()) {
                // This nested synchronized call re-enters the same monitor, so it cannot block.
                // Each call also raises its own change notification.
                this.removePrimaryTokenById(token.getId()); //remove the old token completely, so that its secondary tokens are wiped as well.
            }
            // Any existing token for the store turns the event into an update, even one not marked
            // primary.
            changeEvent = AuthMan.StateChangeFlags.PrimaryTokenUpdated_ForForeignPrimaryImport;
        }
        this.primaryTokenTable.copyToken(tokenData);
        notifyChangedWithFlag(changeEvent);
    }
    
    /**
     * adds an ag session to the cache.
     * @param agSession ag session to add
     * @param epoch epoch that this ag session was obtained at
     * @return the result of adding to the table.
     */
    public synchronized TableAddResult addAgSession(AgSession agSession, long epoch) {
        AuthUtils.logDebugFormatted("TokenCaches.addAgSession session=(%s) epoch=%s", agSession, epoch);
        // A session obtained before the last clear or restore is dropped so that stale logons
        // cannot refill the tables.
        if (epoch != this.epoch) {
            AuthUtils.logTrace("Wrong epoch - not adding session");
            return TableAddResult.TABLE_ADD_FAILURE_EPOCH_CHANGED;
        } else {
            this.agSessionTable.addSession(agSession);
            notifyChangedWithFlag(AuthMan.StateChangeFlags.GatewaySessionAdded);
            return TableAddResult.TABLE_ADD_SUCCESS;
        }
    }

    /**
     * adds a primary token to the cache
     * @param tokenData primary token to add
     * @param epoch epoch that this token was obtained at
     * @return the result of adding to the table.
     */
    public synchronized TableAddResult addPrimaryToken(TokenData tokenData, long epoch) {
        AuthUtils.logDebugFormatted("TokenCaches.AddPrimaryToken token=%s epoch=%s", tokenData, epoch);
        TableAddResult result = TableAddResult.TABLE_ADD_SUCCESS;
        if (epoch != this.epoch) {
            AuthUtils.logTrace("Wrong epoch - not adding token");
            result = TableAddResult.TABLE_ADD_FAILURE_EPOCH_CHANGED;
        } else if (tokenData.isCreatedUsingGatewaySso() && !this.agSessionTable.hasCredsFamily(tokenData.getCredsFamily())) {
            AuthUtils.logTrace("Gateway SSO token's family is extinct - not adding");
            result = TableAddResult.TABLE_ADD_FAILURE_ITEM_REJECTED;
        } else {
            this.primaryTokenTable.addToken(tokenData);
            notifyChangedWithFlag(AuthMan.StateChangeFlags.PrimaryTokenAdded);
        }
        return result;
    }

    /**
     * adds a secondary token to the cache
     * @param tokenData secondary token to add
     * @return the result of adding to the table.
     */
    public synchronized TableAddResult addSecondaryToken(TokenData tokenData) {
        AuthUtils.logDebugFormatted("TokenCaches.addSecondaryToken token=(%s)", tokenData);
        TableAddResult result;
        // Check that the token is valid
        TokenData foundToken = this.primaryTokenTable.getTokenByFamily(tokenData.getTokenFamily());
        // A secondary token needs a primary token of the same family; without one, removing that
        // family could never clean it up.
        if (foundToken == null) {
            AuthUtils.logTrace("Token's family is extinct - not adding");
            result = TableAddResult.TABLE_ADD_FAILURE_ITEM_REJECTED;
        } else {
            // The secondary token is expected to share its primary token's creds family, so
            // removing the family by creds also removes it.
            AuthUtils.assertTrue(foundToken.getCredsFamily() == tokenData.getCredsFamily(),
                "TokenCaches.addSecondaryToken - secondary token creds family did not match that of its primary token"); // sanity check
            result = this.secondaryTokenTable.addToken(tokenData);
            notifyChanged();
        }
        return result;
    }

    /**
     * adds a service root hint to the cache
     * @param challenge helps uniquely identify the service realm to add
     */
    public synchronized void addServiceRootHint(AuthChallenge2 challenge) {
        AuthUtils.logDebugFormatted("TokenCaches.addServiceRootHint challenge=(%s)", challenge);
        this.urlToProtScopeMap.addServiceRootHint(challenge);
        notifyChanged();
    }

    /**
     * Adds an orphaned ag session to the structures.
     * @param agSession the session to add
     */
    public synchronized void addZombieAgSession(AgSession agSession) {
        AuthUtils.logDebugFormatted("TokenCaches.addZombieAgSession session=(%s)", agSession);
        this.abandonedAgSessionTable.addSession(agSession);
        notifyChanged();
    }

    
    /**
     * Persists the state of the caches into a serializable object 
     */
    public synchronized void saveState(PersistedState persistedState) {
        // References are stored, not copies, so the persisted state shares the live tables until
        // it is serialized.
        persistedState.agSessionTable = agSessionTable; 
        persistedState.abandonedAgSessionTable = abandonedAgSessionTable;	    
        persistedState.primaryTokenTable = primaryTokenTable; 
        persistedState.secondaryTokenTable = secondaryTokenTable; 
        persistedState.urlToProtScopeMap = urlToProtScopeMap; 

        persistedState.credsFamily = CredsFamily.snapshot();
        persistedState.sessionId = SessionId.snapshot();
        persistedState.tokenFamily = TokenFamily.snapshot();
        persistedState.tokenId = TokenId.snapshot();

        // The persisted object now reflects the current state, so the dirty flag is cleared.
        upToDate = true;
    }



    public synchronized AgSession getAgSessionByGateway(Gateway gateway) {
        return this.agSessionTable.findByGateway(gateway);
    }

    public synchronized long getEpoch() {
        return epoch;
    }
	
    /**
     * Retrieves the first found gateway session that is associated with the named store.
     * 
     * @param storeName the name of the store whose store ag session we want
     * @return the persisted store ag session, or null if none exists for that store
     */
    public synchronized AgSession getAgSessionByStoreId(String storeName) {
        AgSession result = null;
        List<AgSession> sessions = this.agSessionTable.findByStoreId(storeName);
        int count = sessions.size();
        if (count > 0) {
            // When several sessions match the store, only the first one returned by the table is
            // used.
            result = sessions.get(0);
        }
        return result;
    }

    /**
     * retrieves a token for a given service url
     * @param serverResponseUrl the url to use to uniquely identify this server
     * @return the correct token, or null if one is not found
     */
    public TokenData getLikelySecondaryTokenByServiceUrl(AMUrl serverResponseUrl) {
        TokenData tokenData;
        // Locks explicitly rather than marking the method synchronized; getLock exposes the same
        // monitor.
        synchronized(this) {
            AuthUtils.logDebugFormatted("TokenCaches.getLikelySecondaryTokenByServiceUrl url='%s'", serverResponseUrl);
            ProtScope protScope = this.urlToProtScopeMap.getLikelyProtScopeByServiceUrl(serverResponseUrl);
            if (protScope == null) {
                tokenData = null;
            } else {
                tokenData = this.secondaryTokenTable.getTokenByProtScope(protScope);
            }
        }
        return tokenData;
    }

    /**
     * Gets the object that is used for synchronization.
     * @return the object that is used for synchronization
     */
    public Object getLock() {
        // Callers that lock on this object get the same monitor as the synchronized methods, which
        // lets them group several calls into one atomic step.
        return this;
    }
    
    /**
     * Returns an instance of the host used by this object
     * @return owner - the host used by this object
     */
    public LogonMutex getHost() {
        return this.host;
    }

    /**
     * retrieves a the token associated with the given url
     * @param baseUrl the server url to use to uniquely identify the server
     * @return the token identified by the url, or null if one doesn't exist
     */
    public synchronized TokenData getPrimaryTokenByUrl(AMUrl baseUrl) {
        return this.primaryTokenTable.getTokenByUrl(baseUrl);
    }
    
    /**
     * retrieves a token by its prot/scope unique identifier
     * @param protScope protscope to use as a key
     * @return the token identified by the key, or null if one doesn't exist
     */
    public synchronized TokenData getSecondaryTokenByProtScope(ProtScope protScope) {
        AuthUtils.logDebugFormatted("TokenCaches.getSecondaryTokenByProtScope protScope=%s", protScope);
        return this.secondaryTokenTable.getTokenByProtScope(protScope);
    }
    
    /**
     * retrieves  a list of secondary tokens for the named store
     * @param storeName the store name to use as a lookup identifier
     * @return a list of secondary tokens for the named store, which may be empty
     */
    public synchronized List<TokenData> getSecondaryTokensByStoreId(String storeName) {
        return this.secondaryTokenTable.getTokensByUsername(storeName);
    }

    /**
     * retrieves a list of primary tokens for the named store 
     * @param storeName the store name to use as a lookup identifier
     * @return a list of primary tokens for the named store, which may be empty
     */
    public synchronized List<TokenData> getPrimaryTokensByStoreId(String storeName) {
        return this.primaryTokenTable.getTokensByUsername(storeName);
    }

    /**
     * retrieves a gateway session that has been abandoned.  The returned abandoned session can be invalid.
     * @param gateway the gateway to use to uniquely identify the server
     * @return the abandoned gateway session, or null if one is not found
     */
    public synchronized AgSession getZombieAgSession(Gateway gateway) {
        return this.abandonedAgSessionTable.findByGateway(gateway);
        
    }

    /**
     * Tests to see if any stored ag sessions match the given gateway info.
     * @param gatewayInfo info about the gateway (or null)
     * @return true if any stored sessions match the given values.
     */
    public synchronized boolean hasAgSessionFor(GatewayInfo gatewayInfo) {
        boolean result = false;
        // A null gatewayInfo never matches, so this returns false.
        if (null != gatewayInfo) {
            result = this.agSessionTable.findByGatewayInfo(gatewayInfo).size() > 0;
        }
        return result;
    }

    public synchronized boolean hasAgSessionForGateways(GatewayInfo[] gateways) {
        for (GatewayInfo gatewayInfo : gateways) {
            if (hasAgSessionFor(gatewayInfo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests to see if any stored ag sessions match correspond to the named store
     * @param storeName the name of the store
     * @return true if any stored sessions correspond to the named store.
     */
    public synchronized boolean hasAgSessionForStore(String storeName) {
        return this.agSessionTable.findByStoreId(storeName).size() > 0;
    }

    /**
     * tests to see if a primary token for a given url is present
     * @param serviceUrl the url to use to uniquely identify the server
     * @return true if one exists, otherwise false
     */
    public synchronized boolean hasPrimaryTokenForUrl(AMUrl serviceUrl) {
        return this.primaryTokenTable.getTokensByUrl(serviceUrl).size() > 0;
    }

    /**
     * Tests to see if any primary tokens correspond to the named store
     * @param storeName the name of the store
     * @return true if any primary tokens correspond to the named store.
     */
    public synchronized boolean hasPrimaryTokenForStore(String storeName) {
        return this.primaryTokenTable.getTokensByUsername(storeName).size() > 0;
    }
    /**
     * If all caches are not "in sync" with the saved state or some change was performed on their tables
     * then this method will return false.
     * 
     * @return true if the caches have been saved or restored since the last change
     */
    public boolean isUpToDate() {
        // Not synchronized; the volatile field gives a current value without taking the lock.
        return upToDate;
    }

    /**
     * Called when some state is changed -- this method can be overridden and the parameters
     * passed contain non-persisted info relating to the reason why it was called
     *
     * @param flags State change flags indicating the reason why state was changed
     */
    public void onStateChanged(EnumSet flags) {
        // Override in subclass
    }

    /**
     * An enumeration of the possible errors whilst adding to the table.
     */
    public static enum TableAddResult {
        TABLE_ADD_SUCCESS,
        TABLE_ADD_FAILURE_EPOCH_CHANGED,
        TABLE_ADD_FAILURE_ITEM_REJECTED
    }
}
