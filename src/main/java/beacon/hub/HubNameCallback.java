package beacon.hub;

import app.scan.BeaconConfig;

/**
 * a callback interface to pass the device details read from a hub.
 */
public interface HubNameCallback {
  /**
   * Receives whether the fetch succeeded and the parsed details; config is never null.
   */
  void onHubName(boolean connected, BeaconConfig config);
}
