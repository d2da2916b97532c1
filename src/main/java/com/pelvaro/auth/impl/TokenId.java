package com.pelvaro.auth.impl;

import java.io.Serializable;

/**
 * The unique id of a token. Ids come from one counter per type,
 * which the persisted state saves and restores.
 */
public final class TokenId implements Serializable {
    private static final long serialVersionUID = 1L;

    private static long last = 0;

    private final long value;

    private TokenId(long value) {
        this.value = value;
    }

    public static synchronized TokenId create() {
        return new TokenId(++last);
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
        return other instanceof TokenId && ((TokenId) other).value == value;
    }

    @Override
    public int hashCode() {
        return (int) (value ^ (value >>> 32));
    }

    @Override
    public String toString() {
        return "TokenId(" + value + ")";
    }
}
