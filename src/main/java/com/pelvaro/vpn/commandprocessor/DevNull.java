/*
 * Terminal stage that discards each command it receives without releasing it.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

class DevNull implements PushStage {

	@Override
	public void putA(Command cmd) {
	}

}
