/*
 * Two-way router: each command is tagged outport 1 when the predicate holds and 2 otherwise, and
 * the inherited routing then sends it to next1 or next2.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

public class Splitter extends SIDOCommandProcessor {
	private final CommandPredicate pred;

	public Splitter(CommandPredicate p) {
		pred = p;
	}

	@Override
	protected Command process(Command data, int channelId) {
        data.clearOutports();
        if (pred.test(data)) {
            data.setOutport(1);
        }
        else {
            data.setOutport(2);
        }
        return data;
    }
}
