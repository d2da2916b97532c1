/*
 * A single shared SimpleLock whose lock and unlock do nothing, so code guarded by it runs without
 * any mutual exclusion.
 */
package app.storage;

import kotlin.reflect.jvm.internal.impl.storage.SimpleLock;

public final class NoOpLock implements SimpleLock {
    public static final NoOpLock instance = new NoOpLock();

    private NoOpLock() {
    }

    @Override
    public void lock() {
    }

    @Override
    public void unlock() {
    }
}
