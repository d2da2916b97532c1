package session.bus;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide record of which listener ids asked for which event class; the dispatcher sends an
 * event of that class to each of them.
 */
public final class EventBus {
    private static final EventBus instance = new EventBus();

    private final Map<Class<?>, Set<Integer>> listenerIds = new HashMap<>();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return instance;
    }

    /**
     * Registers the listener id for events of the given class; an id is kept once per class.
     */
    public synchronized void postEvent(int listenerId, Class<?> eventClass) {
        listenerIds.computeIfAbsent(eventClass, k -> new LinkedHashSet<>()).add(listenerId);
    }

    /**
     * A copy, so the caller may iterate while other threads register.
     */
    public synchronized Set<Integer> getListenerIds(Class<?> eventClass) {
        return new LinkedHashSet<>(listenerIds.getOrDefault(eventClass, Collections.emptySet()));
    }
}
