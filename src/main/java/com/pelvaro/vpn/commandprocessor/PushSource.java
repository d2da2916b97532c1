/*
 * Source of commands; Producer's loop calls produce and skips null results.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

interface PushSource {
	Command produce();
}
