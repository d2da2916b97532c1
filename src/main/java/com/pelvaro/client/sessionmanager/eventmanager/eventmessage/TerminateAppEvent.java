package com.pelvaro.client.sessionmanager.eventmanager.eventmessage;

import com.pelvaro.client.sessionmanager.eventmanager.baseevent.BaseEvent;

/**
 * Event that asks the listeners registered for it to end the app.
 */
public class TerminateAppEvent extends BaseEvent {

    public TerminateAppEvent() {
        super(TerminateAppEvent.class.getName());
    }
}
