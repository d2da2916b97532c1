/*
 * Removes tokens and gateway sessions from the shared TokenCaches. Where removed items were live
 * on the server, a fresh AuthorizationDestroyer destroys the tokens and logs off the sessions. The
 * bulk, family and invalid-session purges hold the caches' lock, so removal and teardown run as
 * one step relative to other holders of that lock.
 */
package com.pelvaro.auth.impl;

import citrix.auth.api.AuthManCallback;

import java.util.ArrayList;
import java.util.List;

public class CachePurger {
	private AuthManComponents clientContext;
		
	public CachePurger(AuthManComponents clientContext) {
		this.clientContext = clientContext;
	}
	
	private AuthorizationDestroyer createAuthorizationDestroyer() {
		return new AuthorizationDestroyer(this.clientContext);
	}
	
	private TokenCaches getTokenCaches() {
		return this.clientContext.getTokenCaches();
	}
	
	// API Methods

	public void purgeAll() {
		AuthUtils.logInfo("CachePurger.purgeAll");
		// The destroyer may call back into purgeInvalidSession, which takes this lock again; Java
		// monitors are reentrant, so the same thread does not block.
		synchronized(this.getTokenCaches().getLock()) {
			TokenCaches.RemovedSessionsAndTokens removed = this.getTokenCaches().removeAllTokensAndSessions();			
			this.createAuthorizationDestroyer().destroyPrimaryTokensAndSessions(removed.primaryTokens, removed.sessions);
		}
	}
	
	public void purgeCredsFamily(
			CredsFamily credsFamilyToPurge,
			boolean eraseSavedCredentials,
			AuthManCallback progressListener) {
		
		AuthUtils.logDebugFormatted("CachePurger.purgeCredsFamily credsFamily=%s eraseSavedCredentials=%s",credsFamilyToPurge,eraseSavedCredentials);
				
		synchronized(this.getTokenCaches().getLock()) {
			TokenCaches.CredsFamilyRemoval removal = this.getTokenCaches().removeCredsFamily(credsFamilyToPurge);
			// progressListener is touched only when saved credentials are erased, so it may be
			// null otherwise.
			if(eraseSavedCredentials)
				progressListener.onStart();
			List<TokenData> tokens = removal.primaryTokens;
			List<AgSession> sessions = new ArrayList<AgSession>();
			AgSession agsession = removal.agSession;
			// The family's gateway session, if any, is logged off after its tokens are destroyed.
			if(agsession!=null) 
				sessions.add(agsession);
			this.createAuthorizationDestroyer().destroyPrimaryTokensAndSessions(
					tokens, 
					sessions);
		}
	}

	public void purgeInvalidSession(AgSession invalidSession) {
		AuthUtils.logWarnFormatted("CachePurger.purgeInvalidSession session=%s",invalidSession);
		synchronized(this.getTokenCaches().getLock()) {
			TokenCaches.CredsFamilyRemoval removal = this.getTokenCaches().removeCredsFamily(invalidSession.getCredsFamily());
			// Either null ends the purge without deleting anything.
			if(removal==null) return;
			AgSession agSession = removal.agSession;
			if(agSession==null) return;
			
			// Unlike the other purges, no server logoff happens here; only the VPN config file is
			// deleted.
			agSession.deleteVpnConfigFile();
		}
	}

	public void purgeInvalidToken(TokenData invalidTokenData) {
		AuthUtils.logDebugFormatted("cachePurger.purgeInvalidToken tokenData=%s",invalidTokenData);
		
		// Removes the token by id from the primary or secondary cache, without taking the lock and
		// without any server call.
		TokenId id = invalidTokenData.getId();
				
		if(invalidTokenData.isPrimary())
			this.getTokenCaches().removePrimaryTokenById(id);
		else 
			this.getTokenCaches().removeSecondaryTokenById(id);
	}

	void purgeTokenFamily(TokenFamily tokenFamilyToPurge) {
		AuthUtils.logDebugFormatted("CachePurger.purgeTokenFamily tokenFamily=%s",tokenFamilyToPurge);
		
		// Only the family's primary token, when one was removed, is destroyed on the server.
		TokenData removedPrimary = this.getTokenCaches().removeTokenFamily(tokenFamilyToPurge);
		if(removedPrimary!=null) {
			this.createAuthorizationDestroyer().destroyPrimaryToken(removedPrimary);
		}
		// Secondary tokens are not destroyed here.
	}
}
