/*
 * A Function1 with no added methods, returned by StorageFactory.newFlow.
 */
package app.storage;

import kotlin.jvm.functions.Function1;

public interface ValueRef extends Function1 {
}
