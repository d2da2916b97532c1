package com.pelvaro.client.gui;

import com.pelvaro.client.CtxActionListener;

// denotes an instance that can monitor progress and have updates sent to it
public interface ProgressMonitor {
    public static final String CANCEL_COMMAND = "CANCEL";
    
    /**
     * Implementations receive progress updates and report cancellation to listeners through
     * CANCEL_COMMAND.
     */
    public void showMonitor();
    public void dismissProgress();
    public void addListener( CtxActionListener listener );
    
    public void dispose();
    
    public void reset();
    public void updateProgress( int progressCompleted, String message );
    public void updateProgressLabel( String message );
    public void setCancelEnabled( boolean enabled );
}
