package beaconservice;

/**
 * Told when the heartbeat finds the hub's session app no longer running.
 */
public interface ServiceStopCallback {
    void onServiceStopped();
}
