/*
 * Receives one of three app states reported by a status poll.
 */
package beacon.hub;

public interface AppStatusCallback {
  void onStopped();
  void onFailure();
  void onRunning();
}
