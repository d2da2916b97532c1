/*
 * Single-method interface that yields a boolean value on demand.
 */
package com.pelvaro.hdx.client.util;

public interface BooleanSource {
    boolean getAsBoolean();
}
