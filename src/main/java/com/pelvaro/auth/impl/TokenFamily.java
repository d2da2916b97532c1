package com.pelvaro.auth.impl;

import java.io.Serializable;

/**
 * The family of a primary token and the secondary tokens obtained with it. Ids come from one counter per type,
 * which the persisted state saves and restores.
 */
public final class TokenFamily implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final TokenFamily DEFAULT = new TokenFamily(0);

    private static long last = 0;

    private final long value;

    private TokenFamily(long value) {
        this.value = value;
    }

    public static synchronized TokenFamily createNew() {
        return new TokenFamily(++last);
    }

    /**
     * The family of everything that belongs to no other family.
     */
    public static TokenFamily getDefault() {
        return DEFAULT;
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
        return other instanceof TokenFamily && ((TokenFamily) other).value == value;
    }

    @Override
    public int hashCode() {
        return (int) (value ^ (value >>> 32));
    }

    @Override
    public String toString() {
        return "TokenFamily(" + value + ")";
    }
}
