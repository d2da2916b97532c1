package com.pelvaro.auth.impl;

import java.io.Serializable;

/**
 * The family of tokens and sessions that were obtained with one set of credentials; purging a family removes them all. Ids come from one counter per type,
 * which the persisted state saves and restores.
 */
public final class CredsFamily implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final CredsFamily DEFAULT = new CredsFamily(0);

    private static long last = 0;

    private final long value;

    private CredsFamily(long value) {
        this.value = value;
    }

    public static synchronized CredsFamily create() {
        return new CredsFamily(++last);
    }

    public static synchronized CredsFamily createNew() {
        return new CredsFamily(++last);
    }

    /**
     * The family of everything that belongs to no other family.
     */
    public static CredsFamily getDefault() {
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
        return other instanceof CredsFamily && ((CredsFamily) other).value == value;
    }

    @Override
    public int hashCode() {
        return (int) (value ^ (value >>> 32));
    }

    @Override
    public String toString() {
        return "CredsFamily(" + value + ")";
    }
}
