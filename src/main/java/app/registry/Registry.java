/*
 * Stores one static Listener, which each setListener call replaces.
 */
package app.registry;

public abstract class Registry {
    private static Listener listener;

    public interface Listener {
    }

    public static void setListener(Listener newListener) {
        listener = newListener;
    }
}
