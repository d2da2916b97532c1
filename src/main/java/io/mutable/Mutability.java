package io.mutable;

import com.android.dx.util.MutabilityException;

/**
 * Base class for classes that have mutable and immutable instance states.
 * The class keeps track of whether an instance is mutable, and allows
 * instances to check as to whether they are mutable or immutable prior
 * to performing an operation that is not allowed in the other state.
 */
public class Mutability {
    /** true if the instance is mutable, false if immutable */
    private boolean mutable;

    /**
     * Constructs an instance. It is mutable.
     */
    public Mutability() {
        this.mutable = true;
    }

    /**
     * Constructs an instance. It is mutable if {@code createMutable}
     * is true.
     *
     * @param createMutable whether this instance is to be mutable.
     */
    public Mutability(boolean createMutable) {
        this.mutable = createMutable;
    }

    /**
     * Gets whether the instance is immutable.
     *
     * @return {@code true} if immutable
     */
    public final boolean isImmutable() {
        return !mutable;
    }

    /**
     * Gets whether the instance is mutable.
     *
     * @return {@code true} if mutable
     */
    public final boolean isMutable() {
        return mutable;
    }

    /**
     * Sets the instance to be immutable. This is irreversible.
     */
    public void makeImmutable() {
        // Nothing in this class sets mutable back to true, so once this runs, checkMutable()
        // throws for good. The method is not final, so subclasses may extend it.
        mutable = false;
    }

    /**
     * Throws an exception if this instance is immutable.
     *
     * @throws MutabilityException thrown if instance is immutable
     */
    public final void checkMutable() {
        // Call this at the start of any mutator so a change after makeImmutable() fails instead of
        // altering a frozen instance.
        if (!mutable) {
            throw new MutabilityException("immutable instance");
        }
    }

    /**
     * Throws an exception if this instance is mutable.
     *
     * @throws MutabilityException thrown if instance is mutable
     */
    public final void checkImmutable() {
        // The reverse guard, for operations that are only valid once the instance has been frozen.
        if (mutable) {
            throw new MutabilityException("mutable instance");
        }
    }
}
