/*
 * Declares an empty abstract base class with no members or behavior.
 */
package com.pelvaro.client.Receiver.repository.storage;

public abstract class AbstractStorage {
}
