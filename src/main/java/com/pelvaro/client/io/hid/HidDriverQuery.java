/*
 * Each event work item queries this at processing time to reach the input driver that is current
 * at that moment.
 */
package com.pelvaro.client.io.hid;

public interface HidDriverQuery {
    InputDriverFilter getActiveInputDriver();
}
