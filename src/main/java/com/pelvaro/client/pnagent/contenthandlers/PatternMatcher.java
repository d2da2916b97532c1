/*
 * Classifies an application description by keyword tags and checks whether a string is an e-mail
 * address. Each classifier tries one pattern for a KEYWORDS: list and one for KEYWORD:, both
 * case-insensitive and matched against the whole description. getStrippedDescriptionString returns
 * the description cut before its keyword part.
 */
package com.pelvaro.client.pnagent.contenthandlers;

import android.util.Patterns;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternMatcher 
{
    public static final String KEYWORD = "keyword";
    public static final String MOBILE_KEYWORD = "mobile";
    public static final String FEATURED_KEYWORD = "featured";
    public static final String UNIKEY_KEYWORD = "unikey";
    public static final String VPN_KEYWORD = "VPN";
    
    /**
     * The description must contain KEYWORDS: followed by whitespace-separated words, one of which
     * is the keyword as a whole word, with only words and whitespace after it to the end. For
     * example, "Mail KEYWORDS: Mobile Featured" matches both the mobile and the featured pattern.
     * "KEYWORDS: mobile, featured" matches neither because of the comma, and "KEYWORDS: mobiles"
     * does not match mobile.
     */
    public static final String MOBILE_REG_EX = ".*\\s*KEYWORDS:((\\s*\\w+\\s+)*|\\s*)" + MOBILE_KEYWORD.toUpperCase(Locale.US) + 
                                                "((\\s+\\w+\\s*)*|\\s*)$";
    /**
     * Same rule with the singular label KEYWORD:, which the plural pattern does not accept.
     */
    public static final String MOBILE_REG_EX_ALT = ".*\\s*KEYWORD:((\\s*\\w+\\s+)*|\\s*)" + MOBILE_KEYWORD.toUpperCase(Locale.US) + 
                                                    "((\\s+\\w+\\s*)*|\\s*)$";

    public static final String FEATURED_REG_EX = ".*\\s*KEYWORDS:((\\s*\\w+\\s+)*|\\s*)" + FEATURED_KEYWORD.toUpperCase(Locale.US) + 
                                                  "((\\s+\\w+\\s*)*|\\s*)$";
    public static final String FEATURED_REG_EX_ALT = ".*\\s*KEYWORD:((\\s*\\w+\\s+)*|\\s*)" + FEATURED_KEYWORD.toUpperCase(Locale.US) + 
                                                      "((\\s+\\w+\\s*)*|\\s*)$";
    
    public static final String UNIKEY_REG_EX = ".*\\s*KEYWORDS:((\\s*\\w+\\s+)*|\\s*)" + UNIKEY_KEYWORD.toUpperCase(Locale.US) + 
                                                "((\\s+\\w+\\s*)*|\\s*)$";
    public static final String UNIKEY_REG_EX_ALT = ".*\\s*KEYWORD:((\\s*\\w+\\s+)*|\\s*)" + UNIKEY_KEYWORD.toUpperCase(Locale.US) + 
                                                    "((\\s+\\w+\\s*)*|\\s*)$";
    
    /**
     * Compiled once per PatternMatcher, so reusing one instance avoids recompiling all six
     * patterns.
     */
    private Pattern m_patternMobile = Pattern.compile(MOBILE_REG_EX, Pattern.CASE_INSENSITIVE);
    private Pattern m_patternMobileAlt = Pattern.compile(MOBILE_REG_EX_ALT, Pattern.CASE_INSENSITIVE);
    private Pattern m_patternFeatured = Pattern.compile(FEATURED_REG_EX, Pattern.CASE_INSENSITIVE);
    private Pattern m_patternFeaturedAlt = Pattern.compile(FEATURED_REG_EX_ALT, Pattern.CASE_INSENSITIVE);
    private Pattern m_patternUnikey = Pattern.compile(UNIKEY_REG_EX, Pattern.CASE_INSENSITIVE);
    private Pattern m_patternUnikeyAlt = Pattern.compile(UNIKEY_REG_EX_ALT, Pattern.CASE_INSENSITIVE);
    
    /**
     * @param description
     * @return Returns true if the description matches one of:
     *         . KEYWORDS: mobile
     *         . KEYWORD: mobile
     */
    public boolean isMobileApplication(String description)
    {
        return (patternMatches(description, m_patternMobile) || patternMatches(description, m_patternMobileAlt));
    }
    
    /**
     * @param description
     * @return Returns true if the description matches one of:
     *         . KEYWORDS: featured
     *         . KEYWORD: featured
     */
    public boolean isFeaturedApplication(String description)
    {
        return (patternMatches(description, m_patternFeatured) || patternMatches(description, m_patternFeaturedAlt));
    }
    
    /**
     * @param description
     * @return Returns true if the description matches one of:
     *         . KEYWORDS: unikey
     *         . KEYWORD: unikey
     */
    public boolean isUnikeyApplication(String description)
    {
        return (patternMatches(description, m_patternUnikey) || patternMatches(description, m_patternUnikeyAlt));
    }
    
    private boolean patternMatches(String candidate, Pattern pattern)
    {
        // matches() requires the whole candidate to fit the pattern, not just a part of it, and a
        // null candidate throws NullPointerException.
        Matcher m = pattern.matcher(candidate);
        return m.matches();
    }
    
    public static String getStrippedDescriptionString(final String description)
    {
        String strippedDescription = description;
        String lower = strippedDescription.toLowerCase();
        // Cuts at the first case-insensitive "keyword" anywhere, even inside another word, and
        // keeps the text before it unchanged, trailing spaces included. For example, "Mail client
        // KEYWORDS: mobile" gives "Mail client ". Without "keyword" the description is returned as
        // is.
        int keywordPos = lower.indexOf(KEYWORD);
        if (keywordPos != -1)
        {
            strippedDescription = strippedDescription.substring(0, keywordPos);
        }
        return strippedDescription;
    }
    
    /**
     * @param candidate
     * @return True if and only if the string is an email address.
     */
    public boolean isEmailAddress(String candidate)
    {
        // Applies the platform's EMAIL_ADDRESS pattern to the whole string, so any text around an
        // address makes it fail.
        return patternMatches(candidate, Patterns.EMAIL_ADDRESS);
    }
}
