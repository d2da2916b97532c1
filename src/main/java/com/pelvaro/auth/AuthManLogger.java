/*
 * Single-method callback that receives debug messages as strings.
 */
package com.pelvaro.auth;

public abstract interface AuthManLogger
{
  public abstract void d(String msg);
}
