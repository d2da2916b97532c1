/*
 * Single-method contract through which an implementer is told to exit.
 */
package com.pelvaro.client.pnagent;

public interface ExitListener {

	void exit();

}
