package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;

/**
 * Sends one token request for the given URL and session, and returns the parsed response.
 */
public interface TokenRequestHandler
{
  AuthResponses.RequestTokenResponse2 handleRequest(AMUrl auth, AuthResponses.RequestTokenRequest req, AgSession session) throws AuthManException;
}
