/*
 * IOException whose message comes from the EngineStrings resource bundle: errorKey is looked up
 * there and formatted with MessageFormat when arguments are present. Both printStackTrace
 * overloads print a title line and then the stored cause's trace, a fresh Exception when none was
 * given.
 */
package com.pelvaro.hdx.client.util;

import com.pelvaro.hdx.client.EngineStrings;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class LocalizedIOException extends IOException
{
    private String errorKey;
    private Object[] objectArray;
    private Throwable reason;

    /**
     * Doubles every apostrophe, e.g. it's becomes it''s, so the text can pass through
     * MessageFormat again; str must be non-null.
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
     * A null errorKey makes ResourceBundle.getString throw NullPointerException, and a key absent
     * from the bundle throws MissingResourceException.
     */
    public String getLocalizedMessage()
    {
        ResourceBundle bundle = EngineStrings.getBundle();
        String message = bundle.getString(this.errorKey);
        if (this.objectArray != null)
        {
            return MessageFormat.format(message, this.objectArray);
        }
        return message;
    }

    public String getMessage()
    {
        // The constructor gives IOException no message, so this is null and getMessage returns the
        // localized text.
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

    public String getUserLocalizedMessage()
    {
        return escapeSingleQuotes(getLocalizedMessage());
    }

    public void printStackTrace(PrintStream out)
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
     * IOException's no-argument constructor runs implicitly, leaving its message null; params may
     * be null to skip formatting.
     */
    public LocalizedIOException(String errorKey, Throwable exception, Object[] params)
    {
        this.errorKey = errorKey;
        this.reason = exception == null ? new Exception() : exception;
        this.objectArray = params;
    }
}
