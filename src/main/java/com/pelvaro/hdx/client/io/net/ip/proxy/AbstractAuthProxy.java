/*
 * Base for proxies that authenticate with user credentials. It keeps the configured username and
 * password, turning null into an empty string so later code can use them without null checks. It
 * also holds an Authenticator used to prompt and a count of prompted attempts. Subclasses supply
 * the table in which Credentials are stored, read and dropped, always keyed by the proxy target's
 * string form, so entries outlive a single instance.
 */
package com.pelvaro.hdx.client.io.net.ip.proxy;

import com.pelvaro.client.io.net.ip.Authenticator;
import com.pelvaro.client.io.net.ip.Credentials;
import com.pelvaro.client.io.net.ip.HostPort;

import java.util.Hashtable;

/**
 *
 * Proxy implementation base class for client-driven authentication
 * 
 */
abstract class AbstractAuthProxy extends AbstractProxy
{
    final Authenticator settings;
    final String username;
    final String password;

    /**
     * This count belongs to the instance, unlike the cache, and isExhausted is true once it
     * reaches 3.
     */
    private int attempts = 0;

    AbstractAuthProxy(HostPort target, Authenticator settings, final String username, final String password)
    {
        super(target);
        this.settings = settings;
        if (username == null)
        {
            this.username = "";
        }
        else
        {
            this.username = username;
        }
        if (password == null)
        {
            this.password = "";
        }
        else
        {
            this.password = password;
        }
    }

    void clearCachedState()
    {
        getCache().remove(this.target.toString());
    }

    Credentials getCachedState()
    {
        return (Credentials) getCache().get(this.target.toString());
    }

    protected abstract Hashtable getCache();

    int getAttempts()
    {
        return attempts;
    }

    boolean isExhausted()
    {
        return (getAttempts() >= 3);
    }

    void incrementAttempts()
    {
        ++attempts;
    }

    void cacheState(Credentials credentials)
    {
        getCache().put(this.target.toString(), credentials);
    }
}
