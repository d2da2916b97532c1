/*
 * Static volatile flags shared across threads. reset clears all four, setRequested and complete
 * drive the finish request, and isPending is true only between a request and its completion.
 */
package finish;

/**
 * Process-wide state of the running session's finish request, and of the UDT transport choice.
 */
public final class FinishRequestState {
    private static volatile boolean requested;
    private static volatile boolean complete;
    private static volatile boolean udtEnabled;
    private static volatile boolean udtPreferred;

    private FinishRequestState() {
    }

    public static void reset() {
        requested = false;
        complete = false;
        udtEnabled = false;
        udtPreferred = false;
    }

    public static void setRequested(boolean value) {
        requested = value;
    }

    public static boolean isFinishRequested() {
        return requested;
    }

    public static boolean isPending() {
        return requested && !complete;
    }

    public static void complete() {
        complete = true;
    }

    public static boolean isFinishComplete() {
        return complete;
    }

    /**
     * The UDT flags are only set to true here; reset is the only way to clear them.
     */
    public static void setUdtEnabled() {
        udtEnabled = true;
    }

    public static void setUdtPreferred() {
        udtPreferred = true;
    }
}
