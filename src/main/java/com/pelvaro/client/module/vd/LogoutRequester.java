package com.pelvaro.client.module.vd;

/**
 * A module that can log the session out on the stack's request.
 */
public interface LogoutRequester
{
    void logoutRequest();
}
