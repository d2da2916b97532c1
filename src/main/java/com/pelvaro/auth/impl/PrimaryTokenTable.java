package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This internal class implements the primary token table and the operations need
 * to maintain the table. The primary token table is populated with the 'primary'
 * set of tokens obtained during initial authentication. It is not permitted to
 * have duplicates in the primary token table; specifically for authorization data
 * these must be from the same issuing family, and must not have come from gateway SSO.
 */
public class PrimaryTokenTable implements Serializable {

    private static final long serialVersionUID = 2611892774900047425L;

    /**
     * This is a list of token data objects currently placed into the table.
     */
    private final List<TokenData> m_tokenDataList = new ArrayList<TokenData>();

    /**
     * Test whether the token data represents a new item being added to the
     * primary table.
     * @param t the token
     * @return whether it unique.
     */
    private boolean isUniqueToken(TokenData t) {

        // A new token clashes with an existing one if any of these match: creds family, token
        // family, id, or URL key. Creds family does not count when both tokens came from gateway
        // SSO.
        for (TokenData m_tokenDatum : m_tokenDataList) {
            TokenData td = m_tokenDatum;
            boolean tokenCreatedUsingGatewaySso =
                (td.isCreatedUsingGatewaySso()) &&
                (t.isCreatedUsingGatewaySso());
            boolean isSameIssuer =
                ((td.getCredsFamily().equals(t.getCredsFamily())) &&
                !(tokenCreatedUsingGatewaySso));
            boolean isSameFamily = (td.getTokenFamily().equals(t.getTokenFamily()));
            boolean isSameToken = (td.getId().equals(t.getId()));
            boolean isSameUrl = td.getTokenServiceUrl().hasSameKey(t.getTokenServiceUrl());
            if ((isSameIssuer) || (isSameFamily) || (isSameToken) || (isSameUrl))
                return false;
        }
        return true;
    }

    /**
     * This method tests whether the token data is valid for the primary token table.
     * @param authTokenData
     * @return true if the token is valid
     */
    private static boolean isValidToken(TokenData authTokenData) {
        // A primary-table token must be valid, must have a service URL, and must be flagged
        // primary. The URL is needed because isUniqueToken and dumpTable dereference it.
        return (authTokenData.isValid() && (authTokenData.getTokenServiceUrl() != null)) && authTokenData.isPrimary();
    }

    /**
     * Update an existing token with new content. The token has to match the
     * identify rules inside isUniqueToken method.
     * @param t new token data
     * @return true if token was update
     */
    private boolean updateExistingToken(TokenData t) {
        for (int i = 0; i < m_tokenDataList.size(); i++) {
            TokenData td = m_tokenDataList.get(i);
            boolean tokenCreatedUsingGatewaySso =
                (td.isCreatedUsingGatewaySso()) &&
                (t.isCreatedUsingGatewaySso());
            boolean isSameIssuer =
                ((td.getCredsFamily().equals(t.getCredsFamily())) &&
                !(tokenCreatedUsingGatewaySso));
            boolean isSameFamily = (td.getTokenFamily().equals(t.getTokenFamily()));
            boolean isSameToken = (td.getId().equals(t.getId()));
            boolean isSameUrl = td.getTokenServiceUrl().hasSameKey(t.getTokenServiceUrl());
            if ((isSameIssuer) || (isSameFamily) || (isSameToken) || (isSameUrl)) {
                td.setValue(t.getValue());
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a new token to the table. This is presumed to be authorization data
     * and we do not allow duplicates within the primary table according to the
     * 'isUniqueToken' test firstly that:- there is only one token from any creds
     * family, regardless of token family. Second, that the token is from an
     * explicit login rather than gateway SSO or interim session. Thirdly there
     * is only one token for a given token family.
     * @param authTokenData token data to add
     */
    public void addToken(TokenData authTokenData) {
        AuthUtils.logDebugFormatted("PrimaryTokenTable::addToken token=(%s)", authTokenData);
        AuthUtils.assertTrue(isValidToken(authTokenData), "PrimaryTokenTable.addToken - invalid token data");
        // A clashing token never adds a second row; it refreshes the existing one instead. This
        // keeps the table free of duplicates.
        if (isUniqueToken(authTokenData)) {
            m_tokenDataList.add(authTokenData);
        }
        else {
            boolean updated = updateExistingToken(authTokenData);
            if (updated)
                AuthUtils.logTrace("PrimaryTokenTable::addToken: Token existed, updating it Succeeded.");
            else
                AuthUtils.logTrace("PrimaryTokenTable::addToken: Token existed, updating it Failed, as unable to find it, this should not happen.");
        }
        dumpTable();
    }

    /**
     * Find the first token data object with the given token family in the table.
     * @param tokenFamily
     * @return token with the given token family
     */
    public TokenData getTokenByFamily(TokenFamily tokenFamily) {
        for (TokenData td : m_tokenDataList) {
            if (td.getTokenFamily().equals(tokenFamily)) {
                return td;
            }
        }
        return null;
    }

    /**
     * Returns the token for the given URL
     * @param gatewayUrl
     * @return the authTokenData for the given Url
     */
    public TokenData getTokenByUrl(AMUrl gatewayUrl) {
        // Matches on the URL key (hasSameKey), whereas getTokensByUrl matches with isSameUrl. The
        // two lookups may disagree for the same URL.
        for (TokenData td : m_tokenDataList) {
            if (td.getTokenServiceUrl().hasSameKey(gatewayUrl))
                return td;
        }
        return null;
    }

    /**
     * Return a list of token data for all tokens stored under
     * the given username. The purpose of this method is to return a
     * list of tokens that can be unlocked together with a '[user] locked'
     * event.
     * @param storeId -- identity for which token data must be selected
     * @return list of selected token data
     */
    public List getTokensByUsername(String storeId) {

        List tokens = new ArrayList();
        for (TokenData td : m_tokenDataList) {
            // Throws NullPointerException if any stored token has a null store id. The secondary
            // table guards against this case.
            if (td.getStoreId().equalsIgnoreCase(storeId))
                tokens.add(td);
        }

        return tokens;
    }

    /**
     * Return a list of primary token data for all tokens stored under
     * the given url. The purpose of this method is to return a
     * list of tokens that can be unlocked together with a '[user] locked'
     * event, and match the gateway URL used during the logon process.
     * @param gatewayUrl - gateway being logged into
     * @return list of corresponding primary tokens
     */
    public List getTokensByUrl(AMUrl gatewayUrl) {

        List tokens = new ArrayList();
        for (TokenData td : m_tokenDataList) {
            if (td.getTokenServiceUrl().isSameUrl(gatewayUrl))
                tokens.add(td);
        }

        return tokens;
    }

    /**
     * Removes all tokens from the token table. It is typically only called during the logout
     * or destroy process when the caller 'believes' that the list or userCredentials or authorizationTokens
     * have also been cleared.
     * @return the list of tokens that were deleted.
     */
    List removeAllTokens() {
        AuthUtils.logTrace("PrimaryTokenTable.removeAllTokens");
        // The removed list is a copy taken before clear(), so callers keep the removed tokens.
        List removed = new ArrayList(m_tokenDataList);
        m_tokenDataList.clear();
        dumpTable();
        return removed;
    }

    /**
     * This method removes the entry with the matching ID
     * from the table, and returns it.
     * @param tokenId the id to remove
     * @return the token that was removed
     */
    TokenData removeTokenById(TokenId tokenId) {
        AuthUtils.logDebugFormatted("PrimaryTokenTable.removeTokenById tokenId=%s", tokenId);
        for (Iterator i = m_tokenDataList.iterator(); i.hasNext();) {
            TokenData td = (TokenData) i.next();
            if (td.getId().equals(tokenId)) {
                i.remove();
                AuthUtils.logDebugFormatted("Removed token %s", td);
                dumpTable();
                return td;
            }
        }

        // Token was not found
        AuthUtils.logTrace("Token id not found");
        return null;
    }

    /**
     * This method removes and returns the entry with the matching
     * token family.
     * @param tokenFamily
     * @return the entry removed
     */
    TokenData removeTokenByTokenFamily(TokenFamily tokenFamily) {
        AuthUtils.logDebugFormatted("PrimaryTokenTable.removeTokenByTokenFamily tokenFamily=%s", tokenFamily);
        for (Iterator i = m_tokenDataList.iterator(); i.hasNext();) {
            TokenData td = (TokenData) i.next();
            if (td.getTokenFamily().equals(tokenFamily)) {
                i.remove();
                AuthUtils.logDebugFormatted("Removed token %s", td);
                dumpTable();
                return td;
            }
        }

        // Token was not found
        AuthUtils.logTrace("Token family not found");
        return null;
    }

    /**
     * This method removes all entries with a matching creds family, returning
     * them in a list. It is used to clear out logon data and authorization
     * tokens when the user logsOff.
     * @param credsFamily the creds family
     * @return the list of tokens removed
     */

    List removeTokensByCredsFamily(CredsFamily credsFamily) {
        AuthUtils.logDebugFormatted("PrimaryTokenTable.removeTokensByCredsFamily credsFamily=%s", credsFamily);
        List tdList = new ArrayList();
        for (Iterator i = m_tokenDataList.iterator(); i.hasNext();) {
            TokenData td = (TokenData) i.next();
            if (td.getCredsFamily().equals(credsFamily)) {
                i.remove();
                AuthUtils.logDebugFormatted("Removing token %s", td);
                tdList.add(td);
            }
        }

        dumpTable();

        return tdList;
    }

    /**
     * This method adds a copy of the given token data to the primary
     * table with its own token family and creds family. The token
     * and protScope are copied, but the cloned object has a fresh ID. The
     * clone is not 'created using gateway sso' since this entry will be
     * used to recreate the primary entry during GSSO.
     * @param tokenData the token data
     */
    public void copyToken(TokenData tokenData) {
        // New token and creds families, with gateway SSO off, make the clone unique by family. It
        // can still clash on URL or id, and is then merged into the existing row.
        TokenData tokenDataClone = new TokenData(tokenData.getValue(), tokenData.getProtScope());
        tokenDataClone.setStoreId(tokenData.getStoreId());
        tokenDataClone.setTokenFamily(TokenFamily.createNew());
        tokenDataClone.setCredsFamily(CredsFamily.createNew());
        tokenDataClone.setCreatedUsingGatewaySso(false);
        tokenDataClone.setTokenServiceUrl(tokenData.getTokenServiceUrl());
        tokenDataClone.setPrimary(true);
        tokenDataClone.setProtocol(tokenData.getProtocol());
        addToken(tokenDataClone);
    }

    /**
     * Dump table in debug mode
     */
    void dumpTable() {
        AuthUtils.logTrace("------------------------------");
        AuthUtils.logTrace("PRIMARY TOKEN TABLE CONTENT:");
        for (TokenData t : m_tokenDataList) {
            AuthUtils.logDebugFormatted("%s ---> %s", t.getTokenServiceUrl().getCanonicalUrlKey(), t);
        }
        AuthUtils.logTrace("------------------------------");
    }

}
