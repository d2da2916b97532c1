/*
 * Saves the token caches and session cookies as Java-serialized PersistedState bytes in the secure
 * storage provided by the config, and restores them from there. Each public operation does nothing
 * unless AuthEnvironment.isOverridden() is true. Each is synchronized on the instance, and restore
 * or save wipes the storage when an AuthManException occurs. Capture and restore hold the token
 * caches lock, so the cookies and caches are read or replaced together.
 */
package com.pelvaro.auth.impl;

import static com.pelvaro.auth.impl.AuthUtils.*;

import com.pelvaro.auth.AuthEnvironment;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.SystemException;

import citrix.auth.api.SecureStorage2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

public class StatePersistenceManagerImpl implements StatePersistenceManager
{

    /**
     * Once set, later restore calls on this instance do nothing.
     */
    private volatile boolean restored = false;

    private AuthManComponents context;

    public StatePersistenceManagerImpl(AuthManComponents context)
    {
        this.context = context;
    }

    public static PersistedState deserializeState(byte[] state) throws SystemException
    {
        ByteArrayInputStream bis = new ByteArrayInputStream(state);
        try
        {
            ObjectInputStream oi = new ObjectInputStream(bis);
            PersistedState obj = (PersistedState) oi.readObject();
            if (obj != null)
            {
                // Archives without an abandoned-session table get an empty one, so the loop below
                // can iterate both tables.
                if (obj.abandonedAgSessionTable == null)
                {
                    logTrace("PersistedState.deserializeState. The abandonedAgSessionTable was null assuming this is an older archive format.");
                    obj.abandonedAgSessionTable = new AbandonedAgSessionTable();
                }
            }
            // Each restored session in both tables gets applyLegacyProtocolDefault applied.
            for(AgSession session: obj.agSessionTable.getSessions())
            {
                session.applyLegacyProtocolDefault();
            }
            for(AgSession session: obj.abandonedAgSessionTable.getSessions())
            {
                session.applyLegacyProtocolDefault();
            }
            return obj;
        }
        catch (IOException e)
        {
            throw AuthManException.systemError(e, "Failed to read AM state from stream");
        }
        catch (ClassNotFoundException e)
        {
            throw AuthManException.systemError(e, "Failed to read AM state from stream due to ClassNotFoundException: " + e.getMessage());
        }
    }

    private void restoreState(PersistedState state)
    {
        TokenCaches tokenCaches = context.getTokenCaches();

        synchronized (tokenCaches.getLock())
        {
            // All session cookies are replaced, not merged, while the caches lock is held.
            context.getSessionCache().replaceAllCookies(Arrays.asList(state.cookies));

            tokenCaches.restoreState(state);
        }
    }

    public static byte[] serializeState(PersistedState state) throws SystemException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try
        {
            ObjectOutputStream oo = new ObjectOutputStream(bos);
            oo.writeObject(state);
        }
        catch (IOException e)
        {
            throw AuthManException.systemError(e, "Failed to write AM state to stream");
        }

        byte[] stateBytes = bos.toByteArray();
        return stateBytes;
    }


    @Override
    public synchronized void wipeState()
    {
        logError("StatePersistenceManagerImpl.wipeState called");
        if (!AuthEnvironment.isOverridden())
        {
            logError("The persistence feature is not enabled.");
            return;
        }

        try
        {
            // Storing null is how persisted state is cleared. A failure is only logged.
            getSecureStorage().storeSecureData(null);
        }
        catch (AuthManException e)
        {
            logDebugFormatted("StatePersistenceManagerImpl.wipeState FAILED due to exception: %s", e);
        }
        logError("StatePersistenceManagerImpl.wipeState finished");
    }

    @Override
    public synchronized void restoreStateIfUninitialized()
    {
        logError("StatePersistenceManagerImpl.restoreStateIfUninitialized called");
        if (!AuthEnvironment.isOverridden())
        {
            logError("The persistence feature is not enabled.");
            return;
        }

        if (restored)
        {
            logError("StatePersistenceManagerImpl.restoreStateIfUninitialized has already been called so not doing anything.");
            return;
        }

        try
        {
            // The flag is set before loading, so a failing load is not retried by later calls on
            // this instance.
            restored = true;

            byte[] state = getSecureStorage().loadSecureData();
            // Null means nothing was saved, and the in-memory state is left as it is.
            if (state != null)
            {
                PersistedState attmpState = deserializeState(state);
                restoreState(attmpState);
            }
        }
        catch (AuthManException e)
        {
            logDebugFormatted("StatePersistenceManagerImpl.restoreStateIfUninitialized FAILED due to exception: %s", e);
            // Stored state that cannot be read or restored is wiped so that it is not loaded
            // again.
            wipeState();
        }
        logError("StatePersistenceManagerImpl.restoreStateIfUninitialized finished");
    }

    @Override
    public synchronized void saveStateIfRequired(boolean fullSave)
    {
        logError("StatePersistenceManagerImpl.saveStateIfRequired called");
        
        if (!AuthEnvironment.isOverridden())
        {
            logError("The persistence feature is not enabled.");
            return;
        }

        try
        {
            TokenCaches tokenCaches = context.getTokenCaches();
     
            //Only save if it's required by the TokenCache
            if( fullSave == true || !tokenCaches.isUpToDate())
            {
	            // A save happens when fullSave is requested or when the token caches report they
	            // are not up to date; otherwise nothing is written.
	            byte[] state = captureState();
	            getSecureStorage().storeSecureData(state);
            }
            
        }
        catch (AuthManException e)
        {
            logDebugFormatted("StatePersistenceManagerImpl.saveStateIfRequired FAILED due to exception: %s", e);
            // A failed save wipes storage rather than leaving older state behind.
            wipeState();
        }
        logError("StatePersistenceManagerImpl.saveStateIfRequired finished");
    }

    protected SecureStorage2 getSecureStorage() throws SystemException
    {
        SecureStorage2 secureStorage = context.getConfig().getSecureStorage();
        // Throws when the config supplies no storage. The public operations catch this and log it.
        if (secureStorage == null)
        {
            throw AuthManException.systemError("StatePersistenceManagerImpl Could not get SecureStorage object from client dependencies!");
        }
        return secureStorage;
    }

    public byte[] captureState() throws SystemException
    {
        TokenCaches tokenCaches = context.getTokenCaches();

        PersistedState state = new PersistedState();

        // Cookies and caches are captured and serialized under the caches lock so that they form
        // one consistent snapshot.
        synchronized (tokenCaches.getLock())
        {
            state.cookies = SerializableCookie.wrapCookies(context.getSessionCache().getCookies());

            tokenCaches.saveState(state);

            byte[] result = serializeState(state);

            return result;
        }
    }

}
