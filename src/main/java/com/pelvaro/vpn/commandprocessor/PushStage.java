/*
 * Single entry point into a stage; putA may block and can be interrupted.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

public interface PushStage {
	void putA(Command cmd) throws InterruptedException;
}
