/*
 * An exception whose text can come from a localization key. getMessage returns the plain message
 * when one was given. Otherwise it looks up errorKey in LocalizedStrings and, when parameters
 * exist, formats the text with MessageFormat. Every constructor reaches the four-argument one,
 * which replaces a null reason with a new Exception. That is why printStackTrace prints a title
 * line followed by the reason's trace.
 */
package com.pelvaro.client.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;

import com.pelvaro.client.LocalizedStrings;

/**
 * An exception class which allows specification of a localization key whose
 * localized string is used as the message.
 */
public class LocalizableException extends Exception
    implements LocalizedError, ExceptionDetails
  {
  String                errorKey;
  Throwable            reason;
  Object[]            objectArray;

  protected LocalizableException( final Exception e )
    {
    this( e.getMessage(), e );
    }

  /**
   * Takes a String and returns a String that properly escapes single quotes. <br>
   * The approach is simple: each instance of "'" must be doubled in a String
   * used for message-formatting.
   *
   * @return String with every single quote doubled.
   */
  protected static String escapeSingleQuotes( final String orig )
    {
    final StringBuffer sb = new StringBuffer( orig );
    // i counts the original characters while index walks the growing buffer and skips each
    // inserted quote. For example, it's becomes it''s.
    int   i = sb.length();
    int index = 0;
    while( i > 0 )
      {
      if( sb.charAt( index ) == '\'' )
        {
        sb.insert( index, '\'' );
        index += 2;
        }
      else
        {
        index++;
        }
      i--;
      }

    return sb.toString();
    }

  public String getErrorKey()
    {
    return errorKey;
    }

  public Throwable getException()
    {
    return( reason );
    }

  @Override
  public String getLocalizedMessage()
    {
    final String  msg = LocalizedStrings.getInstance().getString( errorKey );
    String        out;

    // Without parameters the looked-up text is returned as is, so its quotes and braces are not
    // processed.
    if ( objectArray != null )
      {
      out = MessageFormat.format( msg, objectArray );
      }
    else
      {
      out = msg;
      }

    return out;
    }

  @Override
  public String getMessage()
    {
    final String message = super.getMessage();

    // A null message, as with JavaLibraryNotFoundException, falls back to the localized lookup.
    return ( message == null ) ? getLocalizedMessage() : message;
    }

  public Object[] getObjectArray()
    {
    return objectArray;
    }

  protected String getStackTraceTitleLine()
    {
    return this.getClass().getName() + ": " + this.getMessage();
    }

  public String getUserLocalizedMessage()
    {
    // Doubles the quotes so the result can itself serve as a MessageFormat pattern.
    return escapeSingleQuotes( getLocalizedMessage() );
    }

  public void printStackTrace( final PrintStream ps )
    {
    synchronized( ps )
      {
      if ( reason != null )
        {
        ps.println( getStackTraceTitleLine() );
        reason.printStackTrace( ps );
        }
      else
        {
        super.printStackTrace( ps );
        }
      }
    }

  /**
   * The string goes to the message slot, not errorKey, so getMessage returns it as given.
   */
  public LocalizableException( final String errorKey )
    {
    this( errorKey, null, null, null );
    }

  public LocalizableException( final String message, final Throwable reason )
    {
    this( message, reason, null, null );
    }

  public LocalizableException( final String message, final Throwable reason,
                                 final String errorKey )
    {
    this( message, reason, errorKey, null );
    }

  public LocalizableException( final String message, final Throwable reason,
                                 final String errorKey, final Object[] errorParams )
    {
    super( message );
    this.errorKey = errorKey;
    this.reason = ( reason == null )
                    ? new Exception() : reason;
    this.objectArray = errorParams;
    }

  public void printStackTrace( final PrintWriter pw )
    {
    synchronized( pw )
      {
      if ( reason != null )
        {
        pw.println( getStackTraceTitleLine() );
        reason.printStackTrace( pw );
        }
      else
        {
        super.printStackTrace( pw );
        }
      }
    }
  }
