package app.events;

/**
 * Told once the rapid scan feature turns out to be enabled.
 */
public interface BriroTiaEnabledEvent {
    void onEnabled();
}
