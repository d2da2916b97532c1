/*
 * Holds the window-group records for a seamless session in a map keyed by group ID string, built
 * with the parent processor; reset empties the map so a new session starts with no groups.
 */
package com.pelvaro.client.module.vd.twi.twiWindowManager;

import com.pelvaro.client.module.vd.twi.TWIProcessor;

import java.util.HashMap;

public class TwiGroupManager {
    // Maps window group IDs to their group info
    private HashMap<String, TwiGroupInfo> groupStore = new HashMap<String, TwiGroupInfo>();
    private TWIProcessor processor;

    public TwiGroupManager(TWIProcessor processor) {
        this.processor = processor;
    }

    public void addNewWindow(String  groupID, long windowID) {

    }

    public void removeWindow(long groupID, long hostID) {

    }

    public void reset() {
        groupStore.clear();
    }

}
