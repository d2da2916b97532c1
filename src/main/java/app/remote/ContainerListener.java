package app.remote;

/**
 * A session held in a process container, registered with the session manager client.
 */
public interface ContainerListener {
}
