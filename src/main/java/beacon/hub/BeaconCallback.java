package beacon.hub;

import org.altbeacon.beacon.Beacon;

/**
 * A callback interface to pass a beacon.
 */
public interface BeaconCallback {

  /**
   * Receives a beacon.
   * @param beacon the beacon
   */
  void onBeacon(Beacon beacon);
}
