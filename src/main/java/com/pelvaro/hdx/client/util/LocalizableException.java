/*
 * Exception whose text comes either from a plain message or from a key looked up in the
 * EngineStrings resource bundle, formatted with MessageFormat when arguments are given. getMessage
 * prefers the plain message, and both printStackTrace overloads print a title line followed by the
 * stored cause's trace, which is a fresh Exception when no cause was passed.
 */
package com.pelvaro.hdx.client.util;

import com.pelvaro.hdx.client.EngineStrings;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class LocalizableException extends Exception
{
    private String errorKey;
    private Object[] objectArray;
    private Throwable reason;

    /**
     * Uses the wrapped exception's message as the plain message and the exception as the cause,
     * leaving the bundle key null.
     */
    protected LocalizableException(Exception ex)
    {
        this(ex.getMessage(), (Throwable) ex);
    }

    /**
     * Doubles every apostrophe so the text survives MessageFormat, e.g. don't becomes don''t;
     * index skips the inserted copy while len counts only original characters, and str must be
     * non-null.
     */
    protected static String escapeSingleQuotes(String str)
    {
        StringBuffer sb = new StringBuffer(str);
        int index = 0;
        int len = sb.length();
        while (len > 0)
        {
            if (sb.charAt(index) == '\'')
            {
                sb.insert(index, '\'');
                index++;
            }
            index++;
            len--;
        }
        return sb.toString();
    }

    public String getErrorKey()
    {
        return this.errorKey;
    }

    public Throwable getException()
    {
        return this.reason;
    }

    /**
     * Returns null without a key; a key missing from the bundle makes getString throw
     * MissingResourceException.
     */
    public String getLocalizedMessage()
    {
        ResourceBundle bundle = EngineStrings.getBundle();
        if (this.errorKey == null)
        {
            return null;
        }
        String message = bundle.getString(this.errorKey);
        if (this.objectArray != null)
        {
            return MessageFormat.format(message, this.objectArray);
        }
        return message;
    }

    public String getMessage()
    {
        String sysMessage = super.getMessage();
        if (sysMessage == null)
        {
            return getLocalizedMessage();
        }
        return sysMessage;
    }

    public Object[] getObjectArray()
    {
        return this.objectArray;
    }

    protected String getStackTraceTitleLine()
    {
        return getClass().getName() + ": " + getMessage();
    }

    /**
     * Needs a non-null localized message, so it only works when a bundle key was set.
     */
    public String getUserLocalizedMessage()
    {
        return escapeSingleQuotes(getLocalizedMessage());
    }

    public void printStackTrace(PrintStream out)
    {
        // Locking the stream keeps the title line and the cause's trace together when other
        // threads print to it.
        synchronized (out)
        {
            if (this.reason != null)
            {
                out.println(getStackTraceTitleLine());
                this.reason.printStackTrace(out);
                return;
            }
            super.printStackTrace(out);
        }
    }

    public void printStackTrace(PrintWriter out)
    {
        synchronized (out)
        {
            if (this.reason != null)
            {
                out.println(getStackTraceTitleLine());
                this.reason.printStackTrace(out);
            }
            else
            {
                super.printStackTrace(out);
            }
        }
    }

    /**
     * The argument becomes the plain message and no bundle key is set, so getMessage returns
     * errorKey itself and getLocalizedMessage returns null.
     */
    public LocalizableException(String errorKey)
    {
        this(errorKey, null, null, null);
    }

    public LocalizableException(String errorKey, Throwable exception)
    {
        this(errorKey, exception, null, null);
    }

    public LocalizableException(String errorKey, Throwable exception, String readableMessage)
    {
        this(errorKey, exception, readableMessage, null);
    }

    /**
     * errorKey goes to the superclass message, while readableMessage becomes the bundle key that
     * getErrorKey and getLocalizedMessage use.
     */
    public LocalizableException(String errorKey, Throwable exception, String readableMessage, Object[] params)
    {
        super(errorKey);
        this.errorKey = readableMessage;
        this.reason = exception == null ? new Exception() : exception;
        this.objectArray = params;
    }
}
