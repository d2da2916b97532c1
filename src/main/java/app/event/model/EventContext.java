package app.event.model;

/**
 * Additional data that may be attached to an {@link Event2}.
 */
public abstract class EventContext {

    /**
     * Payload and header come back as separate byte arrays, next to a text label.
     */
    public abstract byte[] getPayloadBytes();

    public abstract byte[] getHeaderBytes();

    public abstract String getLabel();

}
