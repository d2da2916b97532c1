package app.keyevents;

/**
 * Told when the key that a {@link app.input.KeyDispatcher} listens for is pressed.
 */
public interface KeyEventSource {
    void onEvent();
}
