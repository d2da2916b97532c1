package com.pelvaro.auth.impl;

/**
 * Manager for state persistence.
 * Operations on the interface perform actions related with restoring, capturing and wiping the state.
 */
public interface StatePersistenceManager
{
    /**
     * Fully reset state persisted by AuthMan.
     */
    public abstract void wipeState();

    /**
     * Restores the persisted AM state. If no state was saved before this is
     * gracefully handled only initializing the state to the default.
     */
    public abstract void restoreStateIfUninitialized();

    /**
     * Saves AM state, either fully or when the caches require it.
     */
    public abstract void saveStateIfRequired(boolean fullSave);
}
