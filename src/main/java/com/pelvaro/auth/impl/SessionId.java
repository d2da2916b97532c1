package com.pelvaro.auth.impl;

import java.io.Serializable;

/**
 * The unique id of a gateway session. Ids come from one counter per type,
 * which the persisted state saves and restores.
 */
public final class SessionId implements Serializable {
    private static final long serialVersionUID = 1L;

    private static long last = 0;

    private final long value;

    private SessionId(long value) {
        this.value = value;
    }

    public static synchronized SessionId create() {
        return new SessionId(++last);
    }

    /**
     * The counter's value, for the persisted state.
     */
    public static synchronized long snapshot() {
        return last;
    }

    public static synchronized void restore(long snapshot) {
        last = snapshot;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SessionId && ((SessionId) other).value == value;
    }

    @Override
    public int hashCode() {
        return (int) (value ^ (value >>> 32));
    }

    @Override
    public String toString() {
        return "SessionId(" + value + ")";
    }
}
