/*
 * Bounded Channel backed by an ArrayBlockingQueue: put waits while the queue is full, take waits
 * while it is empty, and an interrupt reaches the caller as InterruptedException.
 */
package com.pelvaro.vpn.commandprocessor;

import java.util.concurrent.ArrayBlockingQueue;

class ChannelArrayBlockingQueue<T> implements Channel<T> {
	ArrayBlockingQueue<T> queue;
	
	//Creates a fixed sized channel
	public ChannelArrayBlockingQueue(int size){
		queue = new ArrayBlockingQueue<T>(size);
		
	}
	
	@Override
	public void put(T in) throws InterruptedException {
		try {
			queue.put(in);
		} catch (InterruptedException e) {
			// rethrow the error 
			throw e;
		}
		return;
		
	}

	@Override
	public T take() throws InterruptedException {
		try {
			return queue.take();
		} catch (InterruptedException e) {
			// rethrow the error 
			throw e;
		}
	}
}
