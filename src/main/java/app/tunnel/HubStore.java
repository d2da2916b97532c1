package app.tunnel;

/**
 * Base of the tunnel's event handlers, each a singleton that TunnelEventDispatcher hands one kind of event.
 */
public abstract class HubStore {
}
