/*
 * One-method interface that supplies a boolean on each call.
 */
package com.pelvaro.client.util;

public interface CtxBooleanSupplier {
    boolean getAsBoolean();
}
