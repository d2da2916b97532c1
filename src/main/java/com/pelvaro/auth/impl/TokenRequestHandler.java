/*
 * Declares a callback that sends a token request to the given URL within a session and returns the
 * parsed response.
 */
package com.pelvaro.auth.impl;

import authservice.RequestTokenRequest;
import authservice.RequestTokenResponse2;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;

public interface TokenRequestHandler
{
  RequestTokenResponse2 handleRequest(AMUrl auth, RequestTokenRequest req, AgSession session) throws AuthManException;
}
