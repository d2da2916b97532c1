/*
 * Named queue constants, so publishers and subscribers agree on one queue name.
 */
package app.eventbus;

public class QueueNames {
    public static final EventQueue fetchTrackerAuthorizationQueue = EventQueue.builder(Integer.class).setName("fetch_tracker_authorization").build();
}
