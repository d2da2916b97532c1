/*
 * Logs error conditions in two ways. createError logs an error and returns an AssertionError for
 * the caller to throw. reportError logs a warning and throws only after
 * setAssertionsEnabled(true).
 */
package com.pelvaro.hdx.client;

import com.pelvaro.util.LogFacade;

public class ErrorReporter
{
  /**
   * Starts false, so reportError just logs until assertions are switched on.
   */
  private static boolean assertionsEnabled = false;

  public static AssertionError createError(String message, long logText)
  {
    LogFacade.logError("ErrorCondition", message);
    return new AssertionError(message);
  }

  public static AssertionError createAssertionError(String message)
  {
    return createError(message, 512L);
  }

  public static void reportError(String message, long logLine)
  {
    LogFacade.logWarningSimple("ErrorCondition", message);
    if (assertionsEnabled)
      throw new AssertionError(message);
  }

  public static void setAssertionsEnabled(boolean assertionsEnabled)
  {
    ErrorReporter.assertionsEnabled = assertionsEnabled;
  }
}
