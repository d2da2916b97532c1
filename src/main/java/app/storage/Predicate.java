/*
 * A Function1 that also offers a boolean matches test on a value.
 */
package app.storage;

import kotlin.jvm.functions.Function1;

public interface Predicate extends Function1 {
    boolean matches(Object value);
}
