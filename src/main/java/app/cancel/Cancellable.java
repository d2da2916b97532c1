/*
 * Contract for an operation that can be cancelled, reporting a boolean outcome.
 */
package app.cancel;

public interface Cancellable {
   boolean cancel();
}
