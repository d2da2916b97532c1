/*
 * Proxy error built on LocalizedIOException. It holds a resource-bundle error key, an optional
 * overview key and optional MessageFormat parameters. Text is looked up only in
 * getLocalizedMessage, where the overview, if any, goes before the message and the parameters are
 * then filled in.
 */
package com.pelvaro.hdx.client.io.net.ip.proxy;

import com.pelvaro.hdx.client.EngineStrings;
import com.pelvaro.hdx.client.util.LocalizedIOException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 *
 * Similar in concept to the ConnectException class except that it is thrown
 * when a proxy has encountered an error.
 *
 */
public class ProxyException extends LocalizedIOException
{
    /**
     * Key of the overview text placed before the error message, or null.
     */
    private String overViewKey;

    /**
     * A null third argument is ambiguous with the Object[] overload, so callers cast it, as in
     * (String) null, to pick this constructor.
     */
    public ProxyException(final String potentialUserMessage, final Throwable cause, final String overViewKey)
    {
        super(potentialUserMessage, cause, null);
        initCause(cause);
        this.overViewKey = overViewKey;
    }

    public ProxyException(final String potentialUserMessage, final Throwable cause, final String overViewKey, final Object[] parameters)
    {
        super(potentialUserMessage, cause, parameters);
        initCause(cause);
        this.overViewKey = overViewKey;
    }

    public ProxyException(final String errorKey, final String overViewKey)
    {
        super(errorKey, null, null);
        this.overViewKey = overViewKey;
    }

    public ProxyException(final String errorKey, final String overViewKey, final Object[] parameters)
    {
        super(errorKey, null, parameters);
        this.overViewKey = overViewKey;
    }

    public ProxyException(final String potentialUserMessage, final Throwable cause, final Object[] parameters)
    {
        super(potentialUserMessage, cause, parameters);
        initCause(cause);
        this.overViewKey = null;
    }

    public ProxyException(final String potentialUserMessage, final Object[] parameters)
    {
        super(potentialUserMessage, null, parameters);
        this.overViewKey = null;
    }

    @Override
    public String getLocalizedMessage()
    {
        final ResourceBundle message = EngineStrings.getBundle();

        final String overviewString;
        if( overViewKey != null )
            overviewString = message.getString(overViewKey);
        else
            overviewString = null;

        // ResourceBundle.getString throws MissingResourceException when either key is absent from
        // the bundle.
        String localizedMessage = message.getString(super.getErrorKey());

        // For example, overview text O and message M give O, a blank line, then M.
        if( overviewString != null )
            localizedMessage = overviewString + "\n\n"  + localizedMessage;

        // Insert parameters if any.
        Object[] objectArray = getObjectArray();
        // MessageFormat parses the whole combined text, so braces and apostrophes in the overview
        // are format syntax too; {0} receives the first parameter.
        if( objectArray != null )
            return MessageFormat.format(localizedMessage, objectArray);
        else
            return localizedMessage;
    }
}
