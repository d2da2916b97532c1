package pool;

/**
 * Tells whether the session window counts as visible in the activity's current lifecycle state.
 */
public interface VisibilitySupplier {
    Boolean get();
}
