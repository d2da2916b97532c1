package callbacks;

/**
 * Visits the registered callbacks of a broadcast, one at a time.
 */
public interface ProcessVisitor {
    /**
     * @return false to stop the broadcast
     */
    boolean visit(Object callback, Object cookie);
}
