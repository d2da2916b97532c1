/*
 * Two-input, single-output processor built on SISOCommandProcessor: commands given to putB go to a
 * second 500-slot queue whose loop calls process with channel id 2, and results follow the
 * single-output routing.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

import java.util.concurrent.ExecutorService;

public class DISOCommandProcessor extends SISOCommandProcessor implements DualInputPushStage {
	protected Channel<Command> workQueueB = new ChannelArrayBlockingQueue<Command>(QueueLength);

	public DISOCommandProcessor() {
	}

	/**
	 * A non-null ch needs two entries: ch[0] feeds queue A and ch[1] queue B.
	 */
	public DISOCommandProcessor(Channel<Command> ch[], ExecutorService exec) {
		super((ch != null) ? ch[0] : null, exec);
		if ( ch != null ) {
		    workQueueB = ch[1];
		}
	}

	@Override
	public void putB(Command c) {
		try {
			workQueueB.put(c);
		} catch (InterruptedException e) {
			// ignore this for now
		}
	}

	@Override
	public void activate() {
		super.activate();
		exec.execute(new Runnable() {

			@Override
			public void run() {
				processChannel(workQueueB);
			}});
	}

	@Override
	public void shutDown() {
		super.shutDown();
	}	
}
