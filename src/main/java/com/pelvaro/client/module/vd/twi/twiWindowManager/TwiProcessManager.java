/*
 * Indexes host processes by process ID and tracks which window IDs belong to each. Records come
 * either from new-process messages or are made on demand when a window names a process not seen
 * yet. Windows are attached and detached through the process's record, and deleting a process
 * drops its record and window list together.
 */
package com.pelvaro.client.module.vd.twi.twiWindowManager;

import com.pelvaro.client.module.vd.twi.TWIProcessor;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiDeleteProcessData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewProcessData;

import java.util.HashMap;

public class TwiProcessManager {
    // Maps process IDs to their process info
    private HashMap<Long, TwiProcessInfo> processStore = new HashMap<Long, TwiProcessInfo>();
    private TWIProcessor processor;

    public TwiProcessManager(TWIProcessor processor) {
        this.processor = processor;
    }

    /**
     * A raw, package-visible view of the live map; TwiWindowInfo.getAppName reads it to find a
     * window's application name.
     */
    HashMap getProcessStore() {
        return processStore;
    }

    public void addNewWindow(long processID, long windowID){
        if(!processStore.containsKey(processID)){
            //Create Process Info if missing and attach window to information
            TwiProcessInfo processInfo = new TwiProcessInfo(processID);
            processStore.put(processID, processInfo);
        }
        processStore.get(processID).addNewWindow(windowID);
    }

    public void createProcess(TwiNewProcessData processData){
        long processID = processData.processID;
        TwiProcessInfo proInfo = new TwiProcessInfo(processData);
        // put replaces any record already held for this ID, including one made by addNewWindow,
        // together with its window list.
        processStore.put(processID, proInfo);
    }

    public void deleteProcess(TwiDeleteProcessData processData){
        long processID = processData.processID;
        if(processStore.containsKey(processID)){
            processStore.remove(processID);
        }
    }

    public void removeWindow(long processID, long hostID) {
        if(processStore.containsKey(processID)){
            processStore.get(processID).removeWindow(hostID);
        }
    }

    public void reset() {
        processStore.clear();
    }
}
