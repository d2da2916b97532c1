/*
 * A final class whose only member is a private constructor, so it cannot be instantiated.
 */
package com.pelvaro.sdk.securestorage;

public final class SecureStorageConstants
{
    /*
     * Private constructor
     */
    private SecureStorageConstants()
    {
        //Empty
    }
}
