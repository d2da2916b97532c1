package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

//Top level class thats calls the function to deliver command
public abstract class StageAdapter {
	/**
	 * Delivers a command; it may block.
	 */
	public abstract void send(Command c) throws InterruptedException;
}
