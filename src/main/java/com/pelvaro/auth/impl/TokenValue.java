/*
 * Holds a token string with its issue date, expiry date, lifespan and web logoff URL, all fixed at
 * construction. The one-argument constructor leaves the other four fields empty, and toString
 * hides the token string.
 */
package com.pelvaro.auth.impl;

import java.io.Serializable;

/**
 * Class to represent the actual token and its validity
 */
public class TokenValue implements Serializable {
    
    private static final long serialVersionUID = 935515245759649700L;
    
    private final String m_value;
    private final String mIssueDate;
    private final String mExpiryDate;
    private final String mLifeSpan;
    private final String mWebLogOffUrl;
    
    /**
     * Sets the four detail fields to empty strings rather than null, so their getters return ""
     * for a token built from its string alone.
     */
    public TokenValue (String value ) {
        this.m_value = value;
        this.mIssueDate = "";
        this.mExpiryDate = "";
        this.mLifeSpan = "";
        this.mWebLogOffUrl = "";
    }
    
    public TokenValue (String value, String issueDate, String expiryDate, String lifeSpan, String webLogOffUrl ) {
        this.m_value = value;
        this.mIssueDate = issueDate;
        this.mExpiryDate = expiryDate;
        this.mLifeSpan = lifeSpan;
        this.mWebLogOffUrl = webLogOffUrl;
    }
    
    public String getExpiryDate() {
        return this.mExpiryDate;
    }
    
    public String getIssueDate() {
        return this.mIssueDate;
    }
    
    public String getLifeSpan() {
        return this.mLifeSpan;
    }
    
    public String getValue() {
        return this.m_value;
    }
    
    public String getWebLogOffUrl() {
        return this.mWebLogOffUrl;
    }
    
    @Override
    public String toString() {
        // Returns a constant instead of m_value, so log lines that format this object, such as
        // TokenData.toString, leave out the token string.
        return "<withheld>";
    }
}
