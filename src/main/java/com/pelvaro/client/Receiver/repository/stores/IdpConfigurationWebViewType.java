/*
 * Maps the web-view setting strings used in configuration to enum constants, falling back to
 * CUSTOM_TAB.
 */
package com.pelvaro.client.Receiver.repository.stores;

/**
 * Enum for Web view types
 */
public enum IdpConfigurationWebViewType
{
    CUSTOM_TAB("customTabs"),
    WEB_VIEW("webview");
    
    public static final IdpConfigurationWebViewType DEFAULT = CUSTOM_TAB;
    
    private String value;

    private IdpConfigurationWebViewType(String value)
    {
        this.value = value;
    }

    /**
     * Matching is case-insensitive, so "WebView" gives WEB_VIEW. Unknown text gives DEFAULT, and
     * so does null, because equalsIgnoreCase returns false for null.
     */
    public static IdpConfigurationWebViewType fromValue(String value)
    {
        IdpConfigurationWebViewType returnValue = DEFAULT;

        for (IdpConfigurationWebViewType webViewType : IdpConfigurationWebViewType.values())
        {
            if (webViewType.getValue().equalsIgnoreCase(value))
            {
                returnValue = webViewType;
                break;
            }
        }
        return returnValue;
    }

    public String getValue()
    {
        return value;
    }
}
