/*
 * Routes a session event to the matching singleton handler. START_TUNNEL and SESSION_EXPIRY each
 * go to their own handler, and every other type is ignored after the debug log.
 */
package app.tunnel;

import app.mam.AppLogger;

import com.pelvaro.mvpn.event.SessionEventType;

public abstract class TunnelEventDispatcher {

  public static void dispatchEvent2(SessionEventType sessionEvent, TunnelEventData eventData) {
    // sessionEvent must not be null, because name() here and the switch below both throw
    // NullPointerException on null.
    AppLogger.logger.debug5("Within dispatchEvent(): " + sessionEvent.name());
    switch (sessionEvent) {
      case START_TUNNEL:
        StartTunnelHandler startTunnelHandler = StartTunnelHandler.getInstance();
        startTunnelHandler.handleStartTunnel(eventData);
        break;
      case SESSION_EXPIRY:
        final SessionExpiredHandler sessionExpiredHandler = SessionExpiredHandler.getInstance();
        sessionExpiredHandler.handleSessionExpired(eventData);
        break;
      default:
        break;
    }
  }

}
