/*
 * Timer job that, on each run, starts a new background status request to a fixed URL and hands the
 * outcome to the callback. A null URL makes every run do nothing. The shared client is reset once,
 * at construction, before any poll.
 */
package beacon.hub;

import java.util.TimerTask;

import app.beacon.ssl.HeartbeatHttpClients;

/**
 * Polls the beacon's web server for status.
 */
public class AppStatusPoller extends TimerTask {

  private final AppStatusCallback callback;
  private final String statusUrl;

  public AppStatusPoller(final AppStatusCallback callback, final String statusUrl) {
    this.callback = callback;
    this.statusUrl = statusUrl;
    HeartbeatHttpClients.resetClient();
  }

  @Override
  public void run() {
    if (statusUrl == null) {
      return;
    }
    new AppStatusTask(callback).execute(statusUrl);
  }
}
