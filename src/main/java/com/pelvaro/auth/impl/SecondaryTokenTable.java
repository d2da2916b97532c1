package com.pelvaro.auth.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This internal class implements the secondary token table and the operations need
 * to maintain the table. The table holds at most one entry per protection scope.
 */
public class SecondaryTokenTable implements Serializable {

    private static final long serialVersionUID = -8518201799879246373L;    
    /**
     * This is a list of token data objects currently placed into the table.
     */
    private List<TokenData> m_tokenDataList;

    public SecondaryTokenTable() {
        m_tokenDataList = new ArrayList<TokenData>();
    }

    /**
     * Find an entry by the given prot scope. Since the table is intended
     * for one entry per protection scope, there should be a single entry
     * matching the criteria.
     *
     * @param scope to be matched
     * @return token data being matched against the given prot scope
     */
    private TokenData getTokenByScope(ProtScope scope) {
        for (TokenData td : m_tokenDataList) {
            if (td.getProtScope().equals(scope)) {
                return td;
            }
        }
        return null;
    }

    /**
     * Test whether or not a token ID is unique within the secondary table. This is
     * just to confirm that the caller is not violating itself
     * @param tokenData
     * @return whether or not the ID is unique
     */
    private boolean isIdUnique(TokenData tokenData) {
        for (TokenData td : m_tokenDataList) {
            if (td.getId().equals(tokenData.getId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param authTokenData the item to test for validity
     * @return true if the token is valid and not primary
     */
    private boolean isValidToken(TokenData authTokenData) {
        // Only valid non-primary tokens may enter this table; primary ones belong in
        // PrimaryTokenTable.
        return (authTokenData.isValid() && !authTokenData.isPrimary());
    }

    /**
     * Adds a token to the secondary token table, unless an entry for the same
     * prot scope already exists.
     * @param token -- token to be added
     * @return result of the operation: success, or rejection when an entry
     * for the given prot scope exists. In this case the table is not updated
     */
    public TokenCaches.TableAddResult addToken(TokenData token) {
        AuthUtils.logDebugFormatted("SecondaryTokenTable.addToken token=(%s)", token);
        AuthUtils.assertTrue(this.isValidToken(token), "SecondaryTokenTable.addToken - Token data was not valid");
        AuthUtils.assertTrue(this.isIdUnique(token), "SecondaryTokenTable.addToken - Token id was not unique");

        // The first token for a scope wins. A later token for the same scope is rejected, not
        // replaced, and the caller must remove the old one first.
        TokenData existingTokenData = getTokenByScope(token.getProtScope());
        if (existingTokenData == null) {
            m_tokenDataList.add(token);
            AuthUtils.logTrace("Added");
        }
        // An entry for this prot scope already exists, so the table is not updated.
        else {
            AuthUtils.logTrace("Entry with the given prot scope already exists - not adding token");
            return TokenCaches.TableAddResult.TABLE_ADD_FAILURE_ITEM_REJECTED;
        }
        dumpTable();
        return TokenCaches.TableAddResult.TABLE_ADD_SUCCESS;
    }

    /**
     * This method returns a token data if one exists in the table
     * which matches the given prot scope.
     * @param protScope
     * @return the token
     */
    TokenData getTokenByProtScope(ProtScope protScope) {
        AuthUtils.logDebugFormatted("SecondaryTokenTable.getTokenByProtScope protScope=%s", protScope);
        return getTokenByScope(protScope);
    }

    /**
     * Return a list of token data for all non-primary tokens
     * stored under the given username. The purpose of this method is to return a
     * list of tokens that can be unlocked together with a '[user] locked'
     * event.
     * @param storeId identity for which token data must be selected
     * @return list of tokens
     */
    public List getTokensByUsername(String storeId) {
        List tokens = new ArrayList();
        for (TokenData td : m_tokenDataList) {
            String tokenStoreId = td.getStoreId();
            if (td.isPrimary()) {
                continue;
            }
            // Tokens with a null or empty store id never match, even for an empty storeId
            // argument.
            if ((tokenStoreId != null) && (!tokenStoreId.isEmpty()) && (td.getStoreId().equalsIgnoreCase(storeId)))
                tokens.add(td);
        }
        return tokens;
    }

    /**
     * Removes all tokens from the token table. It is typically only called during the logout
     * or destroy process when the caller 'believes' that the list or userCredentials or authorizationTokens
     * have also been cleared.
     */
    void removeAllTokens() {
        AuthUtils.logTrace("SecondaryTokenTable.removeAllTokens");
        m_tokenDataList.clear();
        dumpTable();
    }

    /**
     * This method removes the entry with the matching id from the table.
     * @param tokenId the id to remove
     */
    void removeTokenById(TokenId tokenId) {
        AuthUtils.logDebugFormatted("SecondaryTokenTable.removeTokenById id=(%s)", tokenId);
        for (Iterator i = m_tokenDataList.iterator(); i.hasNext();) {
            TokenData td = (TokenData) i.next();
            if (td.getId().equals(tokenId)) {
                AuthUtils.logDebugFormatted("Removed token=(%s)", td);
                i.remove();
                dumpTable();
                return;
            }
        }
        AuthUtils.logTrace("Token not found");
    }

    /**
     * This method removes all entries with a matching creds family. It is used
     * to clear out logon data and authorization tokens when the user logsOff.
     * @param credsFamily the creds family to match
     */
    void removeTokensByCredsFamily(CredsFamily credsFamily) {
        AuthUtils.logDebugFormatted("SecondaryTokenTable.removeTokensByCredsFamily credsFamily=%s", credsFamily);
        for (Iterator i = m_tokenDataList.iterator(); i.hasNext();) {
            TokenData td = (TokenData) i.next();
            // Unlike the primary table, the removed tokens are not returned.
            if (td.getCredsFamily().equals(credsFamily)) {
                i.remove();
            }
        }
        dumpTable();
    }

    /**
     * This method removes all entries with a matching token family.
     * @param tokenFamily the token family to match
     */
    void removeTokensByTokenFamily(TokenFamily tokenFamily) {
        AuthUtils.logDebugFormatted("SecondaryTokenTable.removeTokensByTokenFamily tokenFamily=%s", tokenFamily);
        for (Iterator i = m_tokenDataList.iterator(); i.hasNext();) {
            TokenData td = (TokenData) i.next();
            if (td.getTokenFamily().equals(tokenFamily)) {
                i.remove();
            }
        }
        dumpTable();
    }

    /**
     * Dump the token table to the log
     */
    void dumpTable() {
        AuthUtils.logTrace("------------------------------");
        AuthUtils.logTrace("SECONDARY TOKEN TABLE CONTENT:");
        Iterator i = m_tokenDataList.iterator();
        while (i.hasNext()) {
            TokenData t = (TokenData) i.next();
            AuthUtils.logDebugFormatted("%s ---> %s", t.getProtScope(), t);
        }
        AuthUtils.logTrace("------------------------------");
    }

}
