/*
 * Carries a proxy error whose text is built only when asked for, from the localized string bundle.
 * It holds a resource key for the error text (kept by LocalizedIOException), optional format
 * arguments and an optional overview key. The constructors differ only in which of cause, overview
 * key and arguments they supply, and getLocalizedMessage combines whichever are present.
 */
package com.pelvaro.client.io.net.ip.proxy;

import com.pelvaro.client.LocalizedStrings;
import com.pelvaro.client.util.LocalizedIOException;
import com.pelvaro.client.util.ErrorMarker;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ProxyException extends LocalizedIOException implements ErrorMarker {

    public ProxyException(String pattern, Throwable t, String overviewKey) {
        super(pattern, t, null);
        this.initCause(t);
        this.overViewKey = overviewKey;
    }

    public ProxyException(String pattern, String overviewKey) {
        super(pattern, null, null);

        this.overViewKey = overviewKey;
    }

    public ProxyException(String pattern, Throwable t, Object[] errorArgs) {
        super(pattern, t, errorArgs);
        this.initCause(t);
        this.overViewKey = null;
    }

    public ProxyException(String pattern, Throwable t, String overviewKey, Object[] errorArgs) {
        super(pattern, t, errorArgs);
        this.initCause(t);
        this.overViewKey = overviewKey;
    }

    public ProxyException(String pattern, String overviewKey, Object[] errorArgs) {
        super(pattern, null, errorArgs);

        this.overViewKey = overviewKey;
    }

    public ProxyException(String pattern, Object[] errorArgs) {
        super(pattern, null, errorArgs);
        this.overViewKey = null;
    }


    public String getLocalizedMessage() {

        {
            ResourceBundle rb = LocalizedStrings.getBundle();
            // Both keys are looked up with ResourceBundle.getString, which throws
            // MissingResourceException when a key is absent.
            String overView = (overViewKey != null) ? rb.getString(overViewKey) : null;
            String errorKey = rb.getString(super.getErrorKey());
            // An overview goes above the error text, separated by a blank line. For example,
            // "Proxy down" and "Host {0}" with args {"a"} give "Proxy down\n\nHost a".
            errorKey = (overView != null) ? overView + "\n\n" + errorKey : errorKey;
            Object[] objects = super.getObjectArray();
            return (objects != null) ? MessageFormat.format(errorKey, objects) : errorKey;
        }
    }

    /**
     * Stays null for constructors given no overview key, so the message is then the error text
     * alone.
     */
    String overViewKey;
}
