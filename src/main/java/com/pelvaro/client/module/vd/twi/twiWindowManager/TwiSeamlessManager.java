/*
 * Routes seamless-window events from the host to three stores, all built in the constructor from
 * the same processor: a window manager with per-window state, a process manager mapping processes
 * to their windows, and a group manager. On creation the window manager is updated first, and the
 * process and group IDs are then read back from it to index the new host ID. On deletion those IDs
 * are read before the window is removed. reset clears all three stores.
 */
package com.pelvaro.client.module.vd.twi.twiWindowManager;

import com.pelvaro.client.module.vd.twi.TWIProcessor;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiChangeWindowData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiDeleteProcessData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewProcessData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewWindowData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewWindowDataV2;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiWindowRegion;
import com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver;
import com.pelvaro.util.LogFacade;

public class TwiSeamlessManager {
    private TwiWindowManager windowManager;
    private TWIProcessor processor;
    /**
     * Package-visible so TwiWindowInfo can reach the process map through the processor's seamless
     * manager.
     */
    TwiProcessManager processManager;
    TwiGroupManager groupManager;

    public void createWindow(TwiNewWindowData TwiCreateNewWindow, boolean isMenu){
        LogFacade.logVerbose("Ctxpopupwindow", "seamlessManager createWindow: " + TwiCreateNewWindow.hostID);

        windowManager.createWindow(TwiCreateNewWindow, isMenu);
        long hostId = TwiCreateNewWindow.hostID;
        // Read back from the window manager after createWindow, so these IDs come from the record
        // it has just stored.
        long processId = windowManager.getProcessID(hostId);
        String groupId = windowManager.getGroupID(hostId);
        processManager.addNewWindow(processId, hostId);
        groupManager.addNewWindow(groupId, hostId);
    }

    public void createWindow(TwiNewWindowDataV2 TwiCreateNewWindow, boolean isMenu){
        LogFacade.logVerbose("Ctxpopupwindow", "seamlessManager createWindow: " + TwiCreateNewWindow.hostID);

        windowManager.createWindow(TwiCreateNewWindow, isMenu);
        long hostId = TwiCreateNewWindow.hostID;
        // This path registers the window with the process manager only, then tries to focus it by
        // name.
        long processId = getWindowManager().getProcessID(hostId);
        processManager.addNewWindow(processId, hostId);
        // Narrowing hostId to int keeps only its low 32 bits.
        setFocusOnSpecificApp(TwiCreateNewWindow.windowName, (int)hostId);
    }

    public TwiSeamlessManager(TWIProcessor parentProcessor){
        processor = parentProcessor;
        windowManager = new TwiWindowManager(parentProcessor);
        processManager = new TwiProcessManager(parentProcessor);
        groupManager = new TwiGroupManager(parentProcessor);
    }
    private boolean setFocus(String windowName, String initProg, int hostID) {
        // Case-insensitive match in either direction: focus is sent when either upper-cased name
        // contains the other.
        if ((initProg.toUpperCase().contains(windowName.toUpperCase()) || windowName.toUpperCase().contains(initProg.toUpperCase()))) {
            processor.sendC2HFocus(hostID);
            return true;
        }
        return false;
    }
    private void setFocusOnSpecificApp(String windowName_, int hostID) {
        focusAppWindow(windowName_, hostID, null);
    }

    /**
     * Focuses the window when its title resembles the initial program name, or windowDisplayName
     * when one is given. Example: "#Report_2" loses the '#' and the "_2" and becomes "Report"; the
     * title "Doc - Report Viewer" becomes "Report Viewer"; "REPORT VIEWER" contains "REPORT", so
     * focus is sent on the first try.
     */
    void focusAppWindow(String windowName_, int hostID, String windowDisplayName){
        // A null met anywhere in the body, such as a missing initial program name, is caught below
        // and ends the attempt without focusing.
        try {
                if (windowDisplayName == null) {
                    ICA30WinstationDriver wd = (ICA30WinstationDriver) processor.getWd();
                    windowDisplayName = wd.getgInitProg();
                }
                if (windowName_ != null) {
                    String initProg = windowDisplayName;
                   //strip a leading '#' from the initial program name
                    if(initProg.startsWith("#")){
                        initProg = initProg.substring(1);
                    }
                    // Drops a trailing number, optionally preceded by a space, underscore or
                    // hyphen, or a trailing parenthesised number such as " (3)".
                    initProg = initProg.replaceAll("([\\s_-]?\\d+$)|(\\s?\\(\\d+\\)$)", "").trim();
                    // The greedy match removes everything up to the last "- ", so "a - b - c"
                    // becomes "c".
                    String windowName = windowName_.replaceAll("^.*-\\s", "").trim();
                    // nothing to match against
                    if (windowName.equals("")) {
                        return;
                    }
                    boolean isEnough = setFocus(windowName, initProg, hostID);
                    // Fallback retries with only the last space-separated word of the title: for
                    // initial program "ViewerApp" and title "Report Viewer" the first test fails,
                    // and "Viewer" then matches.
                    if (!isEnough) {
                        String[] windowNames= windowName.split(" ");
                        windowName = windowNames[windowNames.length-1];
                        setFocus(windowName, initProg, hostID);
                    }
                }
        } catch (NullPointerException ex) {
            // do nothing
        }
    }

    public void changeWindow(TwiChangeWindowData TwiChangeWindow){
        LogFacade.logVerbose("Ctxpopupwindow", "seamlessManager changeWindow: " + TwiChangeWindow.getHostID());

        windowManager.changeWindow(TwiChangeWindow);
    }

    public void changeWindowRegion(TwiWindowRegion ChangeRegion){
        windowManager.changeWindowRegion(ChangeRegion);
    }

    public void createProcess(TwiNewProcessData newProcessData){
        processManager.createProcess(newProcessData);
    }

    public void deleteProcess(TwiDeleteProcessData deleteProcessData){
        processManager.deleteProcess(deleteProcessData);
    }

    public void deleteWindow(long hostID){
        LogFacade.logVerbose("Ctxpopupwindow", "seamlessManager delete: " + hostID);

        // Both IDs are read before windowManager.deleteWindow runs, while the window is still
        // registered there.
        long processID = windowManager.getProcessID(hostID);
        String groupID = windowManager.getGroupID(hostID);

        processManager.removeWindow(processID, hostID);
        groupManager.removeWindow(processID, hostID);
        windowManager.deleteWindow(hostID);
    }

    public TwiWindowManager getWindowManager() {
        return windowManager;
    }

    public void reset() {
        windowManager.reset();
        processManager.reset();
        groupManager.reset();
    }

    /**
     * Only the window manager is swapped; the process and group stores keep their entries.
     */
    public void setWindowManager(TwiWindowManager windowManager) {
        this.windowManager = windowManager;
    }
}
