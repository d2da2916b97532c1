package input;

/**
 * Listeners of the session's input.
 */
public final class InputEvents {
    private InputEvents() {
    }

    /**
     * Told of each input value the cursor reports.
     */
    public interface InputSink {
        InputSink NO_OP = value -> {
        };

        void onInput(int value);
    }
}
