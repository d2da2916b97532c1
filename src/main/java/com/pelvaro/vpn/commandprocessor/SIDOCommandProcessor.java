/*
 * Single-input, dual-output processor: commands put on queue A are taken by a loop on the
 * two-thread exec pool, have their outports cleared and pass through process, and the result is
 * routed to next1 or next2 by its outports. A subclass either returns a result from process
 * directly or submits a Callable through processTask, whose result a drain loop on the task pool
 * routes the same way. Runnables given to processTask run on the task pool without routing.
 * shutDown interrupts both pools, which ends the loops.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SIDOCommandProcessor extends DualOutputPushStage implements PushStage {
    private final int                              QueueLength = 500;
    /**
     * 500 slots; putA waits while the queue is full.
     */
    protected Channel<Command>                     workQueueA  = new ChannelArrayBlockingQueue<Command>(QueueLength);
    /**
     * Two threads: one runs queue A's loop, and DIDOCommandProcessor uses the second for queue B.
     */
    ExecutorService                                exec;
    ExecutorService                                taskExecutor;
    /**
     * Wraps taskExecutor so finished Callables can be taken in completion order by the drain loop
     * started in activate.
     */
    private final CompletionService<Command>       taskCompletionService;
    
    public SIDOCommandProcessor() {
        exec = Executors.newFixedThreadPool(2);
        taskExecutor = Executors.newFixedThreadPool(5);
        taskCompletionService = new ExecutorCompletionService<Command>(taskExecutor);
    }
    
    /**
     * A supplied exec becomes the task pool, not the channel-loop pool, which is always a new
     * two-thread pool; a null ch keeps the default queue.
     */
    public SIDOCommandProcessor(Channel<Command> ch, ExecutorService exec) {
        this.exec = Executors.newFixedThreadPool(2);
        taskExecutor = Executors.newFixedThreadPool(5);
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
        // The drain loop holds one task-pool thread while the processor runs, leaving four of the
        // default five for tasks.
        if (taskExecutor != null) {
            taskExecutor.execute(new Runnable() {
                public void run() {
                    // a failed task is skipped; an interrupt ends the loop
                    while (true) {
                        try {
                            while (true) {
                                // take waits until some submitted Callable finishes; get then
                                // returns its result, or throws ExecutionException if the Callable
                                // threw.
                                Command cmd = taskCompletionService.take().get();
                                postProcess(cmd);
                            }
                        } catch (InterruptedException ie) {
                            return;
                        } catch (ExecutionException e) {
                        }
                    }
                }
            });
        }
    }
    
    /**
     * shutdownNow interrupts the loops waiting in take; a supplied task executor is shut down here
     * too.
     */
    public void shutDown() {
        exec.shutdownNow();
        if (taskExecutor != null) {
            taskExecutor.shutdownNow();
        }
    }
    
    @Override
    public void putA(Command c) {
        // If interrupted while the queue is full, the command is not queued and the caller gets no
        // exception.
        try {
            workQueueA.put(c);
        } catch (InterruptedException e) {
            // ignore this for now
        }
    }
    
    protected void processTask(Runnable command) {
        taskExecutor.execute(command);
    }
    
    /**
     * Results of this form come back through the completion service and postProcess, unlike the
     * Runnable form.
     */
    protected void processTask(Callable<Command> command) {
        taskCompletionService.submit(command);
    }
    
    /**
     * Default returns null, which postProcess ignores, so a plain instance forwards nothing.
     */
    protected Command process(Command data, int channelId) {
        // No-op here
        return null;
    }
    
    /**
     * Outport 1 wins when it is set and next1 exists; for example, outports 1 and 2 with next1
     * null go to next2. A command with no usable outport is neither forwarded nor released.
     */
    private void postProcess(Command cmd) throws InterruptedException {
        try {
            if (cmd != null) {
                if (next1() != null && cmd.isOutport(1)) {
                    next1().putA(cmd);
                }
                else if (next2() != null && cmd.isOutport(2)) {
                    next2().putA(cmd);
                }
            }
        } catch (InterruptedException ie) {
            throw ie;
        }
    }
    
    protected void processChannel(Channel<Command> channel) {
        try {
            while (true) {
                Command cmd = channel.take();
                // Outports are reset before process, so routing depends only on what process sets;
                // channel id is 1 for queue A and 2 for any other channel.
                cmd.clearOutports();
                postProcess(process(cmd, channel == workQueueA ? 1 : 2));
            }
        } catch (InterruptedException e) {
            // leave the processing loop
        }
    }
}
