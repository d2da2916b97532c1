package com.pelvaro.client.util;

/**
 * This interface is a marker interface for exceptions that have no details.
 * In JAVA, every Exception and Error has a message - String which we may at
 * times want to override.  But if we do not care about that specific message
 * then this interface lets you communicate this in a way that is meaningful
 * but can be recognized via introspection.
 *
 * Usage: this interface is implemented by exceptions that want to override the
 * 'default' message<br><br>
 *
 * To check whether the throables inherits from type Throwable and
 * as a part of that inherits type Object which contains the 'getMessage()'
 * virtual method:<br><br>
 *
 * if (t instanceof Throwable && NoDetails.class.isAssignableFrom(t.getClass()))
 * new String(t.getClass().getName());
 *
 * else t.getMessage();
 *
 * If the type has no details, we will say so, else we will disclose the user
 * supplied details through the message API.
 *
 */
public interface NoDetails
{

}
