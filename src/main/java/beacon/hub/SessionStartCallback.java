/*
 * Receives either a started hub's name and URL, or the failure event.
 */
package beacon.hub;

import com.pelvaro.client.pasdk.beacon.IHubSession;

public interface SessionStartCallback {
  void onStarted(String hubName, String hubUrl);
  void onStartFailed(IHubSession.ConnectEvent event);
}
