/*
 * Yes-or-no test on a command; Splitter uses it to choose output 1 or 2.
 */
package com.pelvaro.vpn.commandprocessor;

import com.pelvaro.vpn.commands.Command;

public interface CommandPredicate {
	boolean test(Command c);

}
