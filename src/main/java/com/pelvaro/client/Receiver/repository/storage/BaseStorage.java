/*
 * An empty abstract base class that declares no fields or methods.
 */
package com.pelvaro.client.Receiver.repository.storage;

public abstract class BaseStorage
{
}
