package com.pelvaro.auth;

/** Interface for a simple object that can be cancelled and queried as to it's cancelled status. It may be cancel queued work that has
 * not yet started or it may trigger a broad network cancellation (i.e. close a socket). It may be implemented directly or
 * by client objects or it may be a wrapper around another canceller (e.g. one that starts work in a thread while further
 * ensuring that the work if cancelled before the thread dispatch is actually made). */

public interface OperationCanceller
{
	/** Report whether this Object has been Cancelled. It is a primary assumption of the implementing code that this object
	 *  is itself thread-safe.
	 *
	 * @return true if work associated with the Object should be abandoned
	 */
	boolean isCancelled();
}
