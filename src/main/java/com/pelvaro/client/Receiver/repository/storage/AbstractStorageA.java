/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.pelvaro.client.Receiver.repository.storage;

public abstract class AbstractStorageA
{
}
