package hub;

/**
 * The lock on the hub screen that a session casts to: while a hub screen is held, the Thinwire
 * driver renders to it instead of the device.
 */
public final class LockManager {

    public static final HubLock hubLock = new HubLock();

    private LockManager() {
    }

    public static final class HubLock {
        private volatile Object screen;

        public boolean isConnected() {
            return screen != null;
        }

        public Object getScreen() {
            return screen;
        }

        public void disconnect() {
            screen = null;
        }
    }
}
