/*
 * A Function0 with no added methods, returned by StorageFactory.newPublisher.
 */
package app.storage;

import kotlin.jvm.functions.Function0;

public interface Tag extends Function0 {
}
