/*
 * Declares an object that can be told to terminate and returns a result code.
 */
package com.pelvaro.client.gui;

public interface Terminatable {
	public int terminateNow();
}
