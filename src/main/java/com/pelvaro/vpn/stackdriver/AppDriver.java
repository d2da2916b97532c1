/*
 * Base for application-end drivers that ConnectionStack.start runs on the executor; write and run
 * do nothing here.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.commands.Command;

public abstract class AppDriver extends ProtocolDriver implements Runnable {

	public AppDriver(boolean enabled) {
		super(enabled);
	}

	public void write(Command cmd) {}

	public void run() {
	}

}
