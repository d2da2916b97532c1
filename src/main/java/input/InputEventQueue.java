package input;

/**
 * Runs the session's input and UI tasks one after another, in the order they are posted.
 */
public interface InputEventQueue {
    void post(Task task);

    interface Task {
        /**
         * @return true when the task did its work
         */
        boolean run();
    }
}
