/*
 * Source stage that runs a loop on its own single thread, calling produce and pushing each
 * non-null command to next1 when outport 1 is set, otherwise to next2 when outport 2 is set. The
 * base produce returns null, so subclasses supply the commands. The loop ends on shutDown, on a
 * thread interrupt, or when a downstream putA is interrupted.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Producer extends DualOutputPushStage implements PushSource, Runnable {
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * Cleared by shutDown; the loop checks it together with the interrupt flag before each
     * produce.
     */
    private boolean               active;
    
    public Producer() {
        active = true;
    }
    
    @Override
    public Command produce() {
        return null;
    }
    
    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted() && active) {
                Command cmd = produce();
                if (cmd != null) {
                    if (next1() != null && cmd.isOutport(1)) {
                        next1().putA(cmd);
                    }
                    else if (next2() != null && cmd.isOutport(2)) {
                        next2().putA(cmd);
                    }
                }
            }
        } catch (InterruptedException ie) {
            // leave the producing loop
        }
    }
    
    /**
     * Runs this object on the single-thread executor; once shutDown has run, the executor rejects
     * further work.
     */
    public void activate() {
        exec.execute(this);
    }
    
    public void shutDown() {
        active = false;
        exec.shutdownNow();
    }
    
}
