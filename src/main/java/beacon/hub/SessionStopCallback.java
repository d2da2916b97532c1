/*
 * Receives whether a request to stop a hub session succeeded.
 */
package beacon.hub;

public interface SessionStopCallback {
  void onStopped();
  void onStopFailed();
}
