/*
 * Supplies LocationTracker instances; the default factory builds a new one per call.
 */
package network.location;

public interface LocationTrackerFactory {

	LocationTracker createTracker();
}
