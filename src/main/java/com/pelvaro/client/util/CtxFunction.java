/*
 * One-method interface that maps a TFrom value to a TTo value.
 */
package com.pelvaro.client.util;

public interface CtxFunction<TFrom, TTo> {
    TTo apply(TFrom from);
}
