/*
 * Two-input, two-output processor: the inherited queue A and its own 500-slot queue B feed the
 * same process and routing, with channel id 1 for A and 2 for B. activate starts one loop per
 * queue, which together fill the inherited two-thread exec pool.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

import java.util.concurrent.ExecutorService;

public class DIDOCommandProcessor extends SIDOCommandProcessor implements DualInputPushStage {
    private final int QueueLength = 500;
    protected Channel<Command> workQueueB = new ChannelArrayBlockingQueue<Command>(QueueLength);
    
    public DIDOCommandProcessor() {
    }
    
    /**
     * A non-null ch needs at least two entries: ch[0] becomes queue A and ch[1] queue B.
     */
    public DIDOCommandProcessor(Channel<Command> ch[], ExecutorService exec) {
        super((ch != null) ? ch[0] : null, exec);
        if (ch != null) {
            this.workQueueB = ch[1];
        }
    }
    
    @Override
    public void activate() {
        super.activate();
        exec.execute(new Runnable() {
            public void run() {
                processChannel(workQueueB);
            }
            
        });
    }
    
    @Override
    public void shutDown() {
        super.shutDown();
    }
    
    @Override
    public void putB(Command c) {
        try {
            workQueueB.put(c);
        } catch (InterruptedException e) {
            // ignore this for now
        }
    }
    
}
