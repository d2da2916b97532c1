/*
 * Hand-off between pipeline stages; both calls may block and can be interrupted.
 */
package com.pelvaro.vpn.commandprocessor;

public interface Channel<T> {
	void put(T in) throws InterruptedException;
	T take() throws InterruptedException;
}
