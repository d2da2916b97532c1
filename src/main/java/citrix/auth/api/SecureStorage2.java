package citrix.auth.api;

import com.pelvaro.auth.exceptions.SecureStorageException;

/**
 * Persists one opaque byte blob. Each store replaces what the next load returns.
 */
public interface SecureStorage2 {

    /**
     * Returns the securely stored data.
     *
     * @return the stored data
     */
    byte[] loadSecureData() throws SecureStorageException;

    /**
     * Persists the provided {@code data} securely.
     *
     * @param data
     *            the data to be stored.
     * @throws SecureStorageException
     *             if the data cannot be stored.
     */
    void storeSecureData(byte[] data) throws SecureStorageException;

}
