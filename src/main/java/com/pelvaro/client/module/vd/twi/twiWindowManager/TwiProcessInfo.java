/*
 * Records one host process: its ID, plus the application description and extra flags when built
 * from a new-process message, and the host IDs of its windows, kept as a list with no duplicates.
 */
package com.pelvaro.client.module.vd.twi.twiWindowManager;

import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewProcessData;

import java.util.ArrayList;

public class TwiProcessInfo {
    private String appName;
    private long processID;
    private int extraFlags = 0;
    private ArrayList<Long> windowIDs;

    /**
     * Used when a window names a process before any process message arrives; appName stays null,
     * so TwiWindowInfo.getAppName falls back to the window name.
     */
    public TwiProcessInfo(long processID) {
        windowIDs = new ArrayList<>();
        this.processID = processID;
    }

    public TwiProcessInfo(TwiNewProcessData processData) {
        this.windowIDs = new ArrayList<>();
        this.processID = processData.processID;
        this.extraFlags = processData.extraFlags;
        this.appName = processData.moduleFileDesc;
    }

    public void addNewWindow(long windowID) {
        // A linear search keeps the list free of duplicates, so adding an ID already present
        // changes nothing.
        if((windowIDs.indexOf(windowID)) == -1){
            windowIDs.add(windowID);
        }
    }

    public String getAppName() {
        return appName;
    }

    public void removeWindow(long windowID) {
        if((windowIDs.indexOf(windowID)) != -1){
            windowIDs.remove(windowIDs.indexOf(windowID));
        }
    }
}
