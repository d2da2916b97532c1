/*
 * Groups a session's canvas, dialog manager and progress monitor into one holder whose references
 * are fixed at construction; only the progress monitor is private and read through a getter.
 */
package com.pelvaro.client.session;

import com.pelvaro.client.gui.DialogManager;
import com.pelvaro.client.gui.ICACanvas;
import com.pelvaro.client.gui.ProgressMonitor;

public final class Display {

    public final ICACanvas canvas;
    public final DialogManager dialogs;
    private final ProgressMonitor preferredProgress;

    public Display(ICACanvas canvas, DialogManager dialogs, ProgressMonitor preferredProgress) {
        this.canvas = canvas;
        this.dialogs = dialogs;
        this.preferredProgress = preferredProgress;
    }

    /**
     * Returns the monitor given to the constructor unchanged; no null check is made.
     */
    public ProgressMonitor getProgressMonitor() {
        return preferredProgress;
    }

}
