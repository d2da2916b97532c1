/*
 * Keeps one SessionInfoEvent per error code in a static concurrent map, wrapping each in a
 * SessionInfoRegistry. register stores the first event seen for a code. After that it merges the
 * non-null fields of later events into the stored event.
 */
package com.pelvaro.client.sessionmanager.eventmanager.eventmessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionInfoRegistry {

    private final SessionInfoEvent event;
    private static Map registry = new ConcurrentHashMap();

    private SessionInfoRegistry(SessionInfoEvent e) {
        this.event = e;
    }

    public static void register(SessionInfoEvent e) {
        SessionInfoRegistry old = (SessionInfoRegistry) registry.get(e.getErrorCode());
        if (old == null) {
            registry.put(e.getErrorCode(), new SessionInfoRegistry(e));
        } else {
            if (e.getCommandType() != null) {
                old.getEvent().setCommandType(e.getCommandType());
            }
            if (e.getSessionToken() != null) {
                old.getEvent().setSessionToken(e.getSessionToken());
            }
            if (e.getSessionId() != null) {
                old.getEvent().setSessionId(e.getSessionId());
            }
        }
    }

    public static Map getRegistry() {
        return registry;
    }

    public SessionInfoEvent getEvent() {
        return event;
    }
}
