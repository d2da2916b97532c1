/*
 * One-method interface that returns a value of type T on each call.
 */
package com.pelvaro.client.util;

public interface CtxSupplier<T> {
    T get();
}
