/*
 * Lets callers poll whether an operation has been cancelled.
 */
package citrix.auth.api;

public interface CancellationToken {
    boolean isCancelled();
}
