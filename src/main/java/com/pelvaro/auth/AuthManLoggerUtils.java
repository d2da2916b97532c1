/*
 * Public entry point that installs a logger by handing it to Utils.setLogger.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.impl.Utils;

public class AuthManLoggerUtils
{
  public static void setLogger(AuthManLogger logger)
  {
    Utils.setLogger(logger);
  }
}
