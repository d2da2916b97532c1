package beacon.hub;

/**
 * a callback interface to pass hub name.
 */
public interface DeviceNameCallback {
  /**
   * When connected is false, hubName is always passed as null.
   */
  void onDeviceName(boolean connected, String hubName);
}
