/*
 * Takes a memoized value and a Function0 that computes one, and returns an Object.
 */
package app.storage;

import kotlin.jvm.functions.Function0;

public interface Computer {
    Object apply(Object memoized, Function0 compute);
}
