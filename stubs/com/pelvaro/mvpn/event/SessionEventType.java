// Stand-in for the MicroVPN SDK's session event type (com.pelvaro.mvpn.event.SessionEventType; the first commit also
// names it by its shortened name com.pelvaro.mvpn.g.b_2), which the first commit switches over but does not ship:
// the events that the tunnel's dispatcher acts on.
package com.pelvaro.mvpn.event;

public enum SessionEventType {
    START_TUNNEL,
    SESSION_EXPIRY
}
