/*
 * Terminal stage: commands wait in a 100-slot channel, and one loop on the exec pool takes each
 * and hands it to process, which by default releases it and returns nothing. processTask lets
 * subclasses run extra work on the task pool.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Sink implements PushStage {
	
	protected final int QueueLength = 100;
	protected Channel<Command> workQueueA = new ChannelArrayBlockingQueue<Command>(QueueLength);
	protected ExecutorService exec;
	protected ExecutorService taskExecutor;
	
	/**
	 * A supplied exec replaces the five-thread task pool; the channel-loop pool is always new.
	 */
	public Sink(Channel<Command> ch, ExecutorService exec) {

		this.exec = Executors.newFixedThreadPool(2);
		taskExecutor = Executors.newFixedThreadPool(5);
		if ( ch != null ) {
			this.workQueueA = ch;
		}
		if ( exec != null ) {
			taskExecutor = exec;
		}
	}


	@Override
	public void putA(Command cmd) throws InterruptedException {
		try {
			workQueueA.put(cmd);
		} catch (InterruptedException ie) {
			throw ie;
		}
	}	

	public void activate() {
		exec.execute(new Runnable() {
			public void run() {
				processChannel(workQueueA);
			}

		});
	}

	protected void processTask(Runnable command) {
		taskExecutor.execute(command);
	}
	
	protected Command process(Command data, Channel<Command> ch) {
		if ( data != null )
			data.release();
		return null;
	}
	
	/**
	 * Unlike the processor classes, outports are not cleared and the value returned by process is
	 * ignored.
	 */
	protected void processChannel(Channel<Command> channel) {
		try {
			while (true) {
		    	Command cmd = channel.take();
				process(cmd, channel);
			}
		} catch (InterruptedException e) {
			// leave the processing loop
		}
	}	

	/**
	 * Interrupts the loop waiting in take, and also shuts down a supplied task executor.
	 */
	public void shutDown() {
		exec.shutdownNow();
		taskExecutor.shutdownNow();
	}
}
