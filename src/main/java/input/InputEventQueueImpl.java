package input;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs posted tasks on one worker thread while the session is shown; tasks posted while it is
 * hidden wait and run, in order, once it is shown again.
 */
public class InputEventQueueImpl implements InputEventQueue {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final List<Task> held = new ArrayList<>();
    private boolean shown;

    @Override
    public synchronized void post(Task task) {
        if (shown) {
            worker.execute(task::run);
        } else {
            held.add(task);
        }
    }

    public synchronized void show() {
        shown = true;
        for (Task task : held) {
            worker.execute(task::run);
        }
        held.clear();
    }

    public synchronized void hide() {
        shown = false;
    }
}
