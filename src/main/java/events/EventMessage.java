package events;

/**
 * Marks the messages that the session event manager passes between processes and hands to its
 * registries, dispatchers and handlers.
 */
public interface EventMessage {
    Class<?> getType();
}
