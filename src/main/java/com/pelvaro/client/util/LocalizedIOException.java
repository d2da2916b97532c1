package com.pelvaro.client.util;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;

import com.pelvaro.client.LocalizedStrings;

/**
 * IOException counterpart of LocalizableException. It has no message of its own, so getMessage
 * always returns the localized key text.
 */
public class LocalizedIOException extends IOException
    implements LocalizedError, ExceptionDetails
  {
  String               errorKey;
  Throwable            reason;
  Object[]             objectArray;

  /**
   * Only the error key is stored here. The superclass message stays null, which forces getMessage
   * to fall back to localization.
   */
  public LocalizedIOException( final String errKey, final Throwable reason,
                               final Object[] params )
    {
    errorKey = errKey;
    // A missing cause becomes a new Exception, so getException never returns null.
    this.reason = ( reason == null )
                    ? new Exception() : reason;
    this.objectArray = params;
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
    // Each quote is doubled in place. For example, "a'b" becomes "a''b". The counter i tracks the
    // original length, so inserted quotes are never scanned again.
    final StringBuffer sb = new StringBuffer( orig );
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
    return( errorKey );
    }

  public Throwable getException()
    {
    return( reason );
    }

  /**
   * This method looks up the string related to the errorKey
   * and formats it with the object array, if any.
   */
  public String getLocalizedMessage()
    {
    final String  msg = LocalizedStrings.getInstance().getString( errorKey );
    String        out;

    if ( objectArray != null )
      {
      // Parameters are substituted only when an array was supplied. Without one, quotes in the
      // text are not processed.
      out = MessageFormat.format( msg, objectArray );
      }
    else
      {
      out = msg;
      }

    return( out );
    }

  @Override
  public String getMessage()
    {
    final String message = super.getMessage();

    return( ( message == null ) ? getLocalizedMessage() : message );
    }

  public Object[] getObjectArray()
    {
    return( objectArray );
    }

  protected String getStackTraceTitleLine()
    {
    return( this.getClass().getName() + ": " + this.getMessage() );
    }

  public String getUserLocalizedMessage()
    {
    // Quotes are doubled so the text can be passed through MessageFormat again without losing
    // apostrophes.
    return( escapeSingleQuotes( getLocalizedMessage() ) );
    }

  public void printStackTrace( final PrintStream ps )
    {
    synchronized( ps )
      {
      // The title line is printed first, then the cause's trace, under one lock so that other
      // writers cannot interleave.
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
