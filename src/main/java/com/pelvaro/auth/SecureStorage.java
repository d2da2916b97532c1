package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.SecureStorageException;

/** Interface for secured storage.
 */

public interface SecureStorage
{
	/** Loads a block of previously saved bytes from secured storage. Each "save" to secure storage saves
	 *  a block of bytes; and the <code>load</code> method returns that block of bytes.
	 *
	 * @return the saved byte array, or null if no byte array has been saved.
	 */
	byte[] load() throws SecureStorageException;
	
	/**
	 * Persists an array of bytes to the secured storage for later retrieval.
	 *
	 * @param data the data to be saved.
	 */
	void save(byte[] data) throws SecureStorageException;

}
