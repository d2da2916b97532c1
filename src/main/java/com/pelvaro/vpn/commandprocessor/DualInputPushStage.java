/*
 * Stage with a second entry point; Adapter maps a PushStage's putA onto putB.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

interface DualInputPushStage extends PushStage {
	void putB(Command c) throws InterruptedException;
}
