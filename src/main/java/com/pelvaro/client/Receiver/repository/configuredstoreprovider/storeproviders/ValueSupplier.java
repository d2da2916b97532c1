/*
 * Declares a single-method source that returns an untyped value on demand.
 */
package com.pelvaro.client.Receiver.repository.configuredstoreprovider.storeproviders;

public interface ValueSupplier
{
    Object get();
}
