/*
 * Empty abstract base type, with no fields or methods, for storage classes to extend.
 */
package com.pelvaro.client.Receiver.repository.storage;

public abstract class BaseStorage2 {
}
