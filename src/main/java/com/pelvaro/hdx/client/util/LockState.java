/*
 * Holds a process-wide locked flag. throwIfLocked ignores that flag and asks LockManager whether
 * to throw.
 */
package com.pelvaro.hdx.client.util;

import lock.LockManager;

public class LockState {
    private static boolean locked;

    public static boolean isLocked() {
        return locked;
    }
    public static void setLocked(boolean locked) {
        LockState.locked = locked;
    }

    public static void throwIfLocked() {
        if (LockManager.Companion.shouldThrow()) {
            LockManager.Companion.throwError();
            throw null;
        }
    }

}
