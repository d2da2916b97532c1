/*
 * Single-input, single-output processor: a loop on the two-thread exec pool takes commands from
 * queue A, clears their outports and passes them to process. A non-null result with outport 1 set
 * goes to next1, and any other non-null result is released. Callables given to processTask run on
 * the ten-thread task pool, and a drain loop started by activate sends their results along the
 * same route. shutDown interrupts both pools to end the loops.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SISOCommandProcessor extends SingleOutputPushStage implements PushStage {
    /**
     * Protected so DISOCommandProcessor sizes its second queue the same, 500.
     */
    protected final int                            QueueLength = 500;
    protected Channel<Command>                     workQueueA  = new ChannelArrayBlockingQueue<Command>(QueueLength);
    protected ExecutorService                      exec;
    protected ExecutorService                      taskExecutor;
    private final CompletionService<Command>       taskCompletionService;
    
    public SISOCommandProcessor() {
        exec = Executors.newFixedThreadPool(2);
        taskExecutor = Executors.newFixedThreadPool(10);
        taskCompletionService = new ExecutorCompletionService<Command>(taskExecutor);
    }
    
    /**
     * A supplied exec replaces the ten-thread task pool; the two-thread channel-loop pool is
     * always created.
     */
    public SISOCommandProcessor(Channel<Command> ch, ExecutorService exec) {
        this.exec = Executors.newFixedThreadPool(2);
        taskExecutor = Executors.newFixedThreadPool(10);
        if (ch != null) {
            this.workQueueA = ch;
        }
        if (exec != null) {
            taskExecutor = exec;
        }
        taskCompletionService = new ExecutorCompletionService<Command>(taskExecutor);
    }
    
    public void activate() {
        exec.execute(new Runnable() {
            public void run() {
                processChannel(workQueueA);
            }
        });
        // The drain loop holds one task thread, leaving nine of the default ten for submitted
        // work.
        if (taskExecutor != null) {
            taskExecutor.execute(new Runnable() {
                public void run() {
                    try {
                        while (true) {
                            Command cmd = taskCompletionService.take().get();
                            postProcess(cmd);
                        }
                    } catch (InterruptedException ie) {
                        // shutdown
                    } catch (ExecutionException ee) {
                        // a failed task ends the loop
                    }
                }
            });
        }
    }
    
    public void shutDown() {
        exec.shutdownNow();
        if (taskExecutor != null) {
            taskExecutor.shutdownNow();
        }
    }
    
    /**
     * Unlike the dual-output class, an interrupt while the queue is full is passed on to the
     * caller.
     */
    @Override
    public void putA(Command c) throws InterruptedException {
        try {
            workQueueA.put(c);
        } catch (InterruptedException ie) {
            throw ie;
        }
    }
    
    protected void processTask(Runnable command) {
        taskExecutor.execute(command);
    }
    
    protected void processTask(Callable<Command> command) {
        taskCompletionService.submit(command);
    }
    
    protected Command process(Command data, int channelId) {
        // No-op here
        return null;
    }
    
    /**
     * Commands not forwarded are released here, for example outport 1 set with next1 null, or only
     * outport 2 set; a forward that is interrupted is dropped without release.
     */
    protected void postProcess(Command cmd) {
        try {
            if (cmd != null && next1() != null && cmd.isOutport(1)) {
                next1().putA(cmd);
            }
            else if (cmd != null) {
                cmd.release();
            }
        } catch (InterruptedException e) {
            // no op
        }
    }
    
    /**
     * Channel id is 1 for queue A and 2 for any other channel, which DISOCommandProcessor uses for
     * queue B.
     */
    protected void processChannel(Channel<Command> channel) {
        try {
            while (true) {
                Command cmd = channel.take();
                cmd.clearOutports();
                postProcess(process(cmd, channel == workQueueA ? 1 : 2));
            }
        } catch (InterruptedException e) {
            // leave the processing loop
        }
    }
}
