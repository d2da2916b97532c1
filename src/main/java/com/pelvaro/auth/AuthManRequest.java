/*
 * A prepared request whose execute returns the HTTP response or throws AuthManException.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;

import org.apache.http.HttpResponse;

public abstract interface AuthManRequest
{
  public abstract HttpResponse execute()
    throws AuthManException;
}
