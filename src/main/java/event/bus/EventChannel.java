package event.bus;

import app.result.LaunchResult;

/**
 * The declared event class is descriptive only, because post does not check the event's type.
 */
public abstract class EventChannel {
    /**
     * Event for an added policy store
     */
    public static final EventKey STORE_CACHED = EventKey.of(String.class).name("manage_policy_store_added").build();

    /**
     * Event for a session launch
     */
    public static final EventKey SESSION = EventKey.of(LaunchResult.class).name("session_launch").build();
}
