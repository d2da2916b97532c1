package com.pelvaro.auth.impl;

import authservice.RequestTokenResponse2;

import com.pelvaro.auth.AMUrl;

import java.io.Serializable;

/**
 * Class to store information about a token.  Can represent either a primary or secondary token.
 */
public class TokenData implements Serializable {
    private static final long serialVersionUID = -2165184748246806031L;

    /**
     * The prot/scope and id are fixed at construction; the other fields are filled in through
     * setters after the token is obtained.
     */
    private final ProtScope m_protScope; // the Prot/Scope identifier pair for this token
    private final TokenId m_id; // this token's unique identifier
    private String m_storeId; // the stored logon realm name
    private String m_protocol; // the auth protocol chosen
    private TokenFamily m_tokenFamily; // the token family of which this token is a member
    private boolean m_primary; // true if this a primary token
    private TokenValue m_value; // Details of the actual token string etc.  Can be saved to persistent storage.
    private AMUrl m_tokenServiceUrl; // the service URL that provided this token
    private CredsFamily m_credsFamily; // the credentials family that contains this token's gateway
    private boolean m_createdUsingGatewaySSO; // this token was fetched using Gateway SSO
    
    /**
     * Creates a new TokenData from a TokenResponse and protScope.
     * @param response the token response to create the value from
     * @param protScope the prot/scope identifier pair.
     */
    public TokenData (RequestTokenResponse2 response, ProtScope protScope) {
        this.m_tokenFamily = null;
        this.m_credsFamily = null;
        this.m_primary = false;
        this.m_createdUsingGatewaySSO = false;
        this.m_tokenServiceUrl = null;
        // Every TokenData gets a fresh id, even when it wraps the same response or value as
        // another instance.
        this.m_id = TokenId.create();
        this.m_value = new TokenValue(response.token, response.issued,
                response.expiry, response.lifetime, response.webLogoffUrl);
        this.m_protScope = protScope;
    }

    /**
     * Creates a new TokenData from a TokenValue and protScope.
     * @param value the TokenValue holding details of the value
     * @param protScope the prot/scope identifier pair.
     */
    public TokenData(TokenValue value, ProtScope protScope) {
        // The family fields start null, so isValid is false until setTokenFamily and
        // setCredsFamily have been called.
        this.m_tokenFamily = null;
        this.m_credsFamily = null;
        this.m_primary = false;
        this.m_createdUsingGatewaySSO = false;
        this.m_tokenServiceUrl = null;
        this.m_id = TokenId.create();
        this.m_value = value;
        this.m_protScope = protScope;
    }

    /**
     * True if this token was created using Gateway SSO.
     * @return true if the token was obtained using Gateway SSO, otherwise false.
     */
    public boolean isCreatedUsingGatewaySso() {
        return this.m_createdUsingGatewaySSO;
    }
    
    /**
     * Gets the credentials family that contains the gateway and auth services
     * for this token.
     * @return the credentials family.
     */
    public CredsFamily getCredsFamily() {
        return this.m_credsFamily;
    }
    
    /**
     * Retrieves the unique ID for the token 
     * @return the unique ID for the token
     */
    public TokenId getId() {
        return this.m_id;
    }

    /**
     * Gets the prot/scope identifier pair of this token.
     * @return the prot/scope identifier pair
     */
    public ProtScope getProtScope() {
        return this.m_protScope;
    }
    
    /**
     * Retrieves the authentication protocol
     * @return the authentication protocol
     */
    public String getProtocol() {
        return this.m_protocol;
    }
    
    /**
     * retrieves the service realm of the prot/scope
     * @return protScope key in string form
     */
    public String getProtScopeKey() {
        // Only the service realm of the prot/scope is used as the key.
        return this.m_protScope.getServiceRealm();
    }
    
    /**
     * Gets the name of this token's store.
     * @return the name of this token's store.
     */
    public String getStoreId() {
        return this.m_storeId;
    }
    
    /**
     * Gets the token family of this token.
     * @return the token family.
     */
    public TokenFamily getTokenFamily() {
        return this.m_tokenFamily;
    }
    
    /**
     * Gets the auth service url that issued this token
     * @return the URL of the service that issued this token
     */
    public AMUrl getTokenServiceUrl() {
        return this.m_tokenServiceUrl;
    }

    /**
     * Gets the details of the actual token value.
     * @return a TokenValue containing details of the actual token value.
     */
    public TokenValue getValue() {
        return this.m_value;
    }

    /**
     * Determines whether this is a primary token or a secondary one
     * @return true if this is a primary token, false if it is secondary
     */
    public boolean isPrimary() {
        return this.m_primary;
    }

    
    /**
     * Checks that all necessary fields required for a valid token are present.
     * @return true if the token data is valid, false otherwise.
     */
    public boolean isValid() {
        // The store id, protocol and service URL are not required; only the id, families, value
        // and prot/scope are checked.
        return (this.m_id != null) && (this.m_tokenFamily != null) && (this.m_credsFamily != null)
                && (this.m_value != null) && (this.m_protScope != null);
    }
    /**
     * Marks this token as having been created using gateway SSO.
     * @param gatewayEnsured this token was created using Gateway SSO.
     */
    public void setCreatedUsingGatewaySso(boolean gatewayEnsured) {
        this.m_createdUsingGatewaySSO = gatewayEnsured;
    }
    
    /**
     * Sets the credentials family that contains the gateway and auth services
     * for this token.
     * @param credsFamily the credentials family.
     */
    public void setCredsFamily(CredsFamily credsFamily) {
        // Null is rejected through an assertion; isValid relies on this field being set.
        AuthUtils.assertTrue(credsFamily != null, "TokenData.setCredsFamily - credsFamily cannot be null"); 
        this.m_credsFamily = credsFamily;
    }
    
    /**
     * Set to true if this is a primary token
     * @param isPrimaryToken whether the token is a primary one
     */
    public void setPrimary(boolean isPrimaryToken) {
        this.m_primary = isPrimaryToken;
    }
    
    /**
     * sets the authentication protocol for use as the token realm
     * @param protocol the authentication protocol to use as the token realm
     */
    public void setProtocol(String protocol) {
        this.m_protocol = protocol;
    }
    
    /**
     * Sets the name of this token's store.
     * @param storeId the name of this token's store.
     */
    public void setStoreId(String storeId) {
        this.m_storeId = storeId;
    }
    
    /**
     * Sets the token family for this token 
     * @param tokenFamily the token family ID for this token
     */
    public void setTokenFamily(TokenFamily  tokenFamily ) {
        this.m_tokenFamily = tokenFamily;
    }

    @Override
    public String toString() {
        // The value prints through TokenValue.toString, which withholds it, so logging a TokenData
        // does not expose the token string.
        return AuthUtils.formatMessage("%s id=%s tokenfamily=%s credsfamily=%s value=%s tokenserviceurl=%s store=%s protocol=%s",
                (this.m_primary ? "primary" : "secondary"), this.m_id, this.m_tokenFamily, this.m_credsFamily, this.m_value,
                this.m_tokenServiceUrl, this.m_storeId, this.m_protocol);
    }


    /**
     * Sets the auth service url that issued this token.
     * @param tokenServiceUrl the tokens service URL
     */
    public void setTokenServiceUrl(AMUrl tokenServiceUrl) {
        AuthUtils.assertTrue(tokenServiceUrl != null, "TokenData.setTokenServiceUrl - url cannot be empty");
          this.m_tokenServiceUrl = tokenServiceUrl;
    }
    
    /**
     * Sets the TokenValue associated with this token, keeping only the token string.
     * @param value the token value to copy the token string from
     */
    public void setValue(TokenValue  value ) {
        // Only the token string is kept; the issue date, expiry, lifetime and logoff URL of the
        // new value become empty strings.
        this.m_value = new TokenValue(value.getValue());
    }
}
