package com.pelvaro.client.asyncProtocolGenerator;

/**
 * Base for a unit of work run on the protocol thread; a false return from processWorkItem keeps it
 * queued for another try.
 */
public abstract class AsyncWorkItem {

	/**
     * Notifies the work item to do its processing in the protocol thread.
     * @return true to indicate that work item has completed processing.
     * A return of false indicates that the work item is not yet completed
     * and it would be tried to process again.
     */
    public abstract boolean processWorkItem();
}
