/*
 * Provides the gateway logon session (AgSession) for the current request context, reusing one from
 * the token caches when one exists. The public entry points skip DIRECT routes and check the cache
 * first. On a miss they run a task under the caches' LogonMutex host, and the task checks the
 * cache again before logging on. A logon first handles any zombie session for that gateway and
 * then calls Gateway.logOn. The new session is kept only if the caches accept it under the epoch
 * read before logon; otherwise it is destroyed and a cancellation or temporary failure is thrown.
 */
package com.pelvaro.auth.impl;

import static com.pelvaro.auth.impl.AuthUtils.*;

import com.pelvaro.auth.Route;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.SystemException;
import com.pelvaro.auth.exceptions.TemporaryFailureException;

import lombok.SneakyThrows;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Mini-service providing means to create a logon session to a gateway
 * and to retrieve such a session from the cache (if one exists).
 */
public class SessionCreator
{
    private final InternalRequestParams context;

    public SessionCreator(InternalRequestParams context)
    {
        this.context = context;
    }

    private AgSession logOnToGateway(Gateway gw, HttpRequestBase requestBase) throws CancelledByUserException, SystemException, TemporaryFailureException
    {
        logWarnFormatted("SessionCreator.logOnToGateway_Serialized gateway=%s", gw);
        // The epoch is read before the logon so the add below can detect a cache reset that
        // happens during it.
        long epoch = getTokenCaches().getEpoch();

        AgSession agSession = tryLogOnToGateway(gw, requestBase);
        try
        {
            TokenCaches.TableAddResult result = getTokenCaches().addAgSession(agSession, epoch);
            // Any result other than success means the session is not cached. An epoch change
            // becomes a user cancellation, and any other refusal becomes a temporary failure.
            if (result != TokenCaches.TableAddResult.TABLE_ADD_SUCCESS)
            {
                logError("Generated session was not added to the cache");
                if (result == TokenCaches.TableAddResult.TABLE_ADD_FAILURE_EPOCH_CHANGED)
                {
                    logError("The epoch changed while a gateway logon was being performed; acting as if cancelled by the user");
                    throw AuthManException.cancelledByUser("Gateway logon and auth man logoff happened concurrently");
                }
                throw AuthManException.temporaryFailure("The generated AG session could not be added to the caches");
            }

            logErrorFormatted("SessionCreator.logOnToGateway_Serialized Generated AG session=(%s)", agSession);
            assertTrue(agSession != null, "SessionCreator.logOnToGateway_Serialized cannot generate an empty session");
        }
        catch (AuthManException ex)
        {
            // The new session is destroyed on any failure in this block, so it does not stay
            // logged on while absent from the caches.
            logError("Destroying generated session");
            getLogoffHelper().destroySession(agSession);
            throw ex;
        }

        return agSession;
    }

    /**
     * Logs off any pending AG session for the given gateway.
     */
    private void logoffZombieSessions(Gateway gw)
    {
        logError("== LOGGING OFF ABANDONED GATEWAY SESSIONS ==");
        TokenCaches ts = getTokenCaches();
        // Expired zombie entries are purged first, so only a live entry for this gateway is picked
        // up.
        ts.purgeExpiredZombieSessions();
        AgSession abandonedSession = ts.getZombieAgSession(gw);
        if (abandonedSession == null)
        {
            logTrace("logoffZombieSessions found no abandoned sessions for the gateway");
            // no abandoned session found
            return;
        }

        logDebugFormatted("logoffZombieSessions attempting to log off abandoned / zombie AG session %s ", abandonedSession);
        try
        {
            // The session is removed from the abandoned table only if applyTo succeeds. On failure
            // it stays in the table and is retried at the next logon.
            abandonedSession.applyTo(context.getContext());
            ts.removeAbandonedAgSession(abandonedSession);
        }
        catch (AuthManException logoffEx)
        {
            // Considered best effort
        }
    }

    /** Retrieves the existing gateway session from the cache or creates a new one and stores it in the cache */
    private AgSession retrieveCachedSessionOrLogOnToGateway(Gateway gw, HttpRequestBase requestBase) throws CancelledByUserException, SystemException, TemporaryFailureException
    {
        logWarnFormatted("SessionCreator.retrieveCachedSessionOrLogOnToGateway_Serialized gateway=%s", gw);

        // Runs inside the logon mutex. Another task may have cached a session while this one
        // waited, and that session is reused.
        AgSession agSession = getTokenCaches().getAgSessionByGateway(gw);
        if (agSession != null)
        {
            logError("Found suitable cached session - no need to logon");
        }
        else
        {
            agSession = logOnToGateway(gw, requestBase);
        }

        assertTrue(agSession != null, "SessionCreator.retrieveCachedSessionOrLogOnToGateway_Serialized must return a non-empty session");

        logErrorFormatted("agSession=%s", agSession);
        return agSession;
    }

    /**
     * Checks if logon is allowed in the state provided by the context object,
     * throwing if it is not.
     */
    @SneakyThrows
    private void checkLogonAllowed()
    {
        // Logon is refused unless caching is enabled in the request params.
        if (!context.getParams().isCacheEnabled())
        {
            throw AuthManException.logonNotAllowed();
        }
    }

    /** Context-less version of retrieveCachedSessionOrLogOnToGateway */
    @SneakyThrows
    public AgSession retrieveCachedSessionOrLogOnToGateway(Gateway gw)
    {
        logError("retrieveCachedSessionOrLogOnToGateway waiting to enter serialized logon block");
        // The logon runs as a task on the caches' mutex host, and its result is read back from the
        // task after runTask returns.
        LogonMutex host = getTokenCaches().getHost();

        class LogonTask implements LogonMutex.AuthManRunnable
        {
            public AgSession session;
            public final Gateway gateway;

            public LogonTask(Gateway gateway_)
            {
                gateway = gateway_;
            }

            @Override
            public InternalRequestParams getParams()
            {
                return context;
            }

            @Override
            public void run() throws CancelledByUserException, SystemException, TemporaryFailureException
            {
                // Uses no originating request.
                session = retrieveCachedSessionOrLogOnToGateway(gateway, null);
            }
        }

        LogonTask task = new LogonTask(gw);
        host.runTask(task);

        return task.session;
    }

    @SneakyThrows
    private AgSession tryLogOnToGateway(Gateway gw, HttpRequestBase requestBase) throws SystemException
    {
        logWarnFormatted("SessionCreator.tryLogOnToGateway gateway=%s", gw);


        // Check if we have any pending zombie sessions and dispose them
        logoffZombieSessions(gw);

        logError("== PERFORMING GATEWAY LOGON ==");
        
        // Network availability is passed to Gateway.logOn as its interactive flag.
        boolean isInteractive = context.getCacheManager().isNetworkAvailable();
        GatewaySessionInfo gatewaySessionInfo = gw.logOn(context, requestBase, isInteractive);
        AgSession agSession = new AgSession(context.getStoreName(), gw, gatewaySessionInfo);
        return agSession;
    }

    AuthorizationDestroyer getLogoffHelper()
    {
        return new AuthorizationDestroyer(context.getContext());
    }

    TokenCaches getTokenCaches()
    {
        return context.getTokenCaches();
    }

    
    /**
     * Retrieves or creates an AgSession if required to communicate with the gateway for any auth man request.
     * 
     * Used for TokenOperation based requests, we just wrap on the existing one.
     */
    public AgSession retrieveOrCreateAgSessionIfNeededForTokenOperation(TokenOperation tokenOperation)
    {
        logInfo("SessionCreator.retrieveOrCreateAgSessionIfNeededForTokenOperation");

        // The session is attached to the operation only when one exists. For DIRECT routes the
        // operation is left unchanged and null is returned.
        AgSession agSession = retrieveOrCreateAgSessionIfNeeded();
        if (agSession != null)
        {
            tokenOperation.setAgSession(agSession);
        }
        return agSession;
    }

    
    /**
     * Retrieves or creates an AgSession if required to communicate with the gateway.
     * 
     * Performs a gateway logon if it is necessary.
     */
    public AgSession retrieveOrCreateAgSessionIfNeeded()
    {
        return retrieveOrCreateAgSessionIfNeededToAccessUrl(null);
    }
    
    /**
     * Retrieves an AgSession from the cache or creates and adds it to the cache if needed.
     */
    @SneakyThrows
    public AgSession retrieveOrCreateAgSessionIfNeededToAccessUrl(final HttpRequestBase requestBase)
    {
        logWarnFormatted("SessionCreator.retrieveOrCreateAgSessionIfNeededToAccessUrl StoreId='%s'", context.getStoreName());
        try
        {
            AgSession agSession = null;

            Route route = context.getRoute();
            // A DIRECT route needs no gateway session, so null is returned.
            if (route.getConnectivity() == Route.Connectivity.DIRECT)
            {
                logError("No session needed");
            }
            else
            {
                // The first cache lookup is made without the mutex, so a cached session is
                // returned without waiting.
                agSession = getTokenCaches().getAgSessionByGateway(route.getGateway());
                if (agSession != null)
                {
                    logError("Found cached session");
                }
                else
                {
                    logError("Log on required (cached session not found)");

                    checkLogonAllowed();

    
                    // All we need to do now is logon to the gateway.
                    LogonMutex host = getTokenCaches().getHost();

                    class SessionLogonTask implements LogonMutex.AuthManRunnable
                    {
                        public AgSession session = null;
                        HttpRequestBase request = null;

                        @Override
                        public InternalRequestParams getParams()
                        {
                            return context;
                        }

                        @Override
                        public void run() throws CancelledByUserException, SystemException, TemporaryFailureException
                        {
                            // The route is read again inside the mutex because it may have
                            // switched to DIRECT while this task waited.
                            Route route = context.getRoute();


                            if (route.getConnectivity() == Route.Connectivity.DIRECT)
                            {
                                logError("Now CONNECTIVITY_DIRECT - no need to logon to the gateway");
                            }
                            else
                            {
                                session = retrieveCachedSessionOrLogOnToGateway(route.getGateway(), request);
                            }
                        }
                    }

                    SessionLogonTask task = new SessionLogonTask();
                    // The request must be set before runTask so that the logon can use it.
                    task.request = requestBase;
                    host.runTask(task);

                    agSession = task.session;
                }
            }

            logErrorFormatted("agSession=(%s)", agSession);
            return agSession;
        }
        catch (AuthManException ex)
        {
            // Context is added to the exception before it is rethrown unchanged.
            ex.addInfo("During retrieveOrCreateAgSessionIfNeededToAccessStore StoreId='%s'", context.getStoreName());
            throw ex;
        }
    }
}
