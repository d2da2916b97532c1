package com.pelvaro.client.httputilities;

import com.pelvaro.auth.exceptions.SecureStorageException;

import citrix.auth.api.SecureStorage2;

import java.util.Arrays;

/**
 * Provides a class that implements the AuthMan SecureStorage interface. This is
 * to be used for passing the web auth token to authman and is not intended to
 * store credentials. It provides secure storage in-memory for the duration of
 * an authentication request.
 */
public class InMemorySecureStorage implements SecureStorage2
{
    private static final byte[] NULL_BYTES = {};
    private byte[] m_data;

    /**
     * Parameterless constructor.
     */
    public InMemorySecureStorage()
    {
        // Do nothing
    }

    /**
     * Saves data.
     * 
     * @param data
     *            The byte array containing the data.
     */
    public void storeSecureData(byte[] data) throws SecureStorageException
    {
        if (data == null || data.length < 1)
        {
            m_data = NULL_BYTES;
        } else
        {
            m_data = Arrays.copyOf(data, data.length);
        }
    }

    /**
     * Load saved data.
     * 
     * @return The byte array containing the saved data.
     */
    public byte[] loadSecureData() throws SecureStorageException
    {
        return m_data;
    }

}
