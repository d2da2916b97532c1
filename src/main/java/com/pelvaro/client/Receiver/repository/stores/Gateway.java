/*
 * Holds the connection details for one gateway. The URL and auth type are fixed by the
 * constructor; the session token, edition, rewrite mode, store URL and enabled flag can be changed
 * afterwards. One constructor reads AMGatewayParams: it takes the URL from the logon point,
 * converts the authentication type and keeps the params object. The other takes a URL and an
 * auth-type string and leaves params null. copy rebuilds through whichever constructor the source
 * used, then copies the mutable fields across. CitrixServerStore reads the session token to build
 * its roaming URL.
 */
package com.pelvaro.client.Receiver.repository.stores;

import com.pelvaro.client.Receiver.config.AuthType;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.AMParams.AMGatewayParams;

import java.net.URL;

public class Gateway
{
    private boolean enabled = false;
    private final URL url;
    private final AuthType authType;
    private String sessionToken;
    private EditionType edition;
    private RewriteMode rewriteMode;
    private String storeUrl;
    private AMGatewayParams params;

    public Gateway(AMGatewayParams params)
    {
        this.url = params.getLogonPointUrl().getUrl();
        this.authType = AMParams.toAuthType(params.getAuthenticationType());
        this.params = params;
    }

    public Gateway(URL url, String authType)
    {
        this.url = url;
        this.authType = AMParams.authTypeFromString(authType);
    }

    /**
     * The copy holds the same params object as the source, not a duplicate. Without params, the
     * auth type is rebuilt by converting it to a string and back.
     */
    public static Gateway copy(Gateway in)
    {
        Gateway out;
        if (in.getParams() != null)
        {
            out = new Gateway(in.getParams());
        }
        else
        {
            out = new Gateway(in.getUrl(), AMParams.authTypeToString(in.getAuthType()));
        }
        out.enabled = in.enabled;
        out.sessionToken = in.sessionToken;
        out.edition = in.edition;
        out.rewriteMode = in.rewriteMode;
        out.storeUrl = in.storeUrl;
        return out;
    }

    public AuthType getAuthType()
    {
        return authType;
    }

    public String getSessionToken()
    {
        return sessionToken;
    }

    public AMGatewayParams getParams()
    {
        return params;
    }

    public URL getUrl()
    {
        return url;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setSessionToken(String sessionToken)
    {
        this.sessionToken = sessionToken;
    }

    /**
     * fromString calls equals on its argument, so a null edition throws NullPointerException. The
     * same holds for setRewriteMode.
     */
    public void setEdition(String edition)
    {
        this.edition = EditionType.fromString(edition);
    }

    /**
     * Only the text "true", in any letter case, changes the flag. Null, empty or any other text
     * leaves it unchanged, so this method can never set it back to false.
     */
    public void setEnabled(String enabled)
    {
        if (enabled != null && !enabled.isEmpty())
        {
            if (enabled.equalsIgnoreCase("true"))
            {
                this.enabled = true;
            }
        }
    }

    public void setStoreUrl(String storeUrl)
    {
        this.storeUrl = storeUrl;
    }

    public void setRewriteMode(String rewriteMode)
    {
        this.rewriteMode = RewriteMode.fromString(rewriteMode);
    }

    /**
     * Prints only the URL and auth type; the session token is left out.
     */
    @Override
    public String toString()
    {
        return "Gateway{"
                + "mUrl=" + url
                + ", mAuthType=" + authType
                + '}';
    }

    /**
     * Each of these two enums has a single constant, and its fromString returns that constant for
     * any non-null string.
     */
    private enum EditionType
    {
        ENTERPRISE;

        public static EditionType fromString(String str)
        {
            EditionType result = ENTERPRISE;
            if (str.equals(result.name()))
                return result;
            return result;
        }
    }

    private enum RewriteMode
    {
        NONE;

        public static RewriteMode fromString(String str)
        {
            RewriteMode result = NONE;
            if (str.equals(result.name()))
                return result;
            return result;
        }
    }
}
