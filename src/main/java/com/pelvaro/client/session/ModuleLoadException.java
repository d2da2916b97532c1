/*
 * Wraps any object that made a module load fail, and derives the exception message from it. When
 * that object is a Throwable, the stack-trace printers show its trace in place of this one's.
 */
package com.pelvaro.client.session;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exception thrown if a required Module cannot be loaded.
 */
final class ModuleLoadException extends Exception
  {
  final Object  obj;

  /**
   * A null object gives a null message, a Throwable gives its own message, and anything else gives
   * its toString. For example, a String passes through unchanged.
   */
  private static String messageOf( Object obj )
    {
    String msg;
    if ( obj == null )
      {
      msg = null;
      }
    else if ( obj instanceof Throwable )
      {
      msg = ( (Throwable) obj ).getMessage();
      }
    else
      {
      msg = obj.toString();
      }

    return msg;
    }

  ModuleLoadException( final Object obj )
    {
    super( messageOf( obj ) );
    this.obj = obj;
    }

  @Override
  public void printStackTrace( final PrintStream ps )
    {
    synchronized( ps )
      {
      // Only the class name is printed as the title, then the wrapped trace. Any other object
      // falls back to the normal trace.
      if ( obj instanceof Throwable )
        {
        ps.println( this.getClass().getName() );
        ( (Throwable) obj ).printStackTrace( ps );
        }
      else
        {
        super.printStackTrace( ps );
        }
      }
    }

  @Override
  public void printStackTrace( final PrintWriter pw )
    {
    synchronized( pw )
      {
      if ( obj instanceof Throwable )
        {
        pw.println( this.getClass().getName() );
        ( (Throwable) obj ).printStackTrace( pw );
        }
      else
        {
        super.printStackTrace( pw );
        }
      }
    }
  }
