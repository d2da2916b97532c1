/*
 * A supplier whose single method may fail with an IOException instead of returning.
 */
package com.pelvaro.hdx.client.io.net.ip;

import java.io.IOException;

public interface ThrowingSupplier<T> {
    T getOrThrow() throws IOException;
}
