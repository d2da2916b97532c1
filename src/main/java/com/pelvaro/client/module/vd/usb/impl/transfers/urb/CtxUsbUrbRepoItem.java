/*
 * Groups what one transfer context needs: a single-thread executor for queued work, a reaper
 * thread set from outside, a shared termination flag, and a synchronized list of URB requests that
 * can be looked up by handle.
 */
package com.pelvaro.client.module.vd.usb.impl.transfers.urb;

import com.pelvaro.client.module.vd.usb.thread.CtxUsbThreadFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class CtxUsbUrbRepoItem {
    private Thread reaperThreadForTransfer;
    private ExecutorService transferQueueExecutor;
    private AtomicBoolean shouldTerminate;
    /**
     * Iterating over this list requires holding its lock, which getUrbReqByUrbId does.
     */
    private List<CtxUrbReq> urbReqs = Collections.synchronizedList(new ArrayList<CtxUrbReq>());

    public CtxUsbUrbRepoItem(){
        // With a pool of one thread, submitted tasks run one at a time in the order they were
        // submitted.
        this.transferQueueExecutor = Executors.newFixedThreadPool(1,new CtxUsbThreadFactory());
        this.shouldTerminate = new AtomicBoolean(false);
    }

    /**
     * This is null until setReaperThreadForTransfer is called.
     */
    public Thread getReaperThreadForTransfer() {
        return reaperThreadForTransfer;
    }

    public AtomicBoolean getShouldTerminate() {
        return shouldTerminate;
    }

    public ExecutorService getTransferQueueExecutor() {
        return transferQueueExecutor;
    }

    public CtxUrbReq getUrbReqByUrbId(int urbHandle)
    {
        // The scan is linear and runs under the list lock; it returns the first request whose
        // handle matches, or null.
        synchronized (urbReqs) {
            for(CtxUrbReq req : urbReqs)
            {
                if(req.getUrbHandle() == urbHandle) return req;
            }
        }
        return null;
    }

    /**
     * Returns the live shared list, not a copy.
     */
    public List<CtxUrbReq> getUrbReqs() {
        return urbReqs;
    }


    public void setReaperThreadForTransfer(Thread reaperThreadForTransfer) {
        this.reaperThreadForTransfer = reaperThreadForTransfer;
    }
}
