// Stand-in for the smart-card library's hotplug registry (package hotplug, not on Maven Central): where the
// virtual reader driver listens for its virtual reader being plugged in or out. Those events come from the
// library's native platform layer, which is not rebuilt; the registry keeps its listeners. Used by
// com/galrinex/android/pcsc/ifdh/virtual/VirtualIFDHandlerInitialization.
package hotplug;

import java.util.concurrent.CopyOnWriteArrayList;

public final class HotplugRegistry {
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private HotplugRegistry() {
    }

    public static void register(Listener listener) {
        LISTENERS.addIfAbsent(listener);
    }

    public interface Listener {
        void handleAttached();

        void handleDetached();
    }
}
