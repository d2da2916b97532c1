package com.pelvaro.client.session;

import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer interface to forward notifications (the efferent side)
 */
class ObserverForwarder extends Observable implements Observer {
	@Override
	public void update(Observable o, Object arg) {
		// Without setChanged, notifyObservers does nothing.
		setChanged();
		notifyObservers();
	}
}
