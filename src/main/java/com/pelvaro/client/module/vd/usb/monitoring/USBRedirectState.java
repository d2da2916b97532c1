/*
 * Lists the redirection states a USB device can be in, each optionally tied to a string resource
 * that getMeaning resolves through the application context.
 */
package com.pelvaro.client.module.vd.usb.monitoring;

import app.resources.ResourceIds;

import com.pelvaro.client.module.vd.usb.CtxUsbContext;

/**
 * CtxUsbDevice sends a state as its ordinal across Binder, so reordering or inserting constants
 * changes what both sides decode.
 */
public enum USBRedirectState {
    UNSET(ResourceIds.unsetStateText),
    ERROR, IGNORED, VETOED,
    ANNOUNCED(ResourceIds.announcedStateText),
    REJECTED, ACCEPTED(ResourceIds.acceptedStateText),
    STOPPED, GONE,
    CONNECTING(ResourceIds.connectingStateText),
    INUSE;

    // String resource id describing the state
    private int meaning;

    USBRedirectState(int meaning) {
        this.meaning = meaning;
    }

    /**
     * Constants built with this constructor keep meaning at its default of 0.
     */
    USBRedirectState() {

    }

    public String getMeaning() {
        return CtxUsbContext.getApplicationContext().getString(meaning);
    }
}
