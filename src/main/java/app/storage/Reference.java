/*
 * A Function0 that can also report whether it has completed.
 */
package app.storage;

import kotlin.jvm.functions.Function0;

public interface Reference extends Function0 {
    boolean isCompleted();
}
