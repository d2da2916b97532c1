/*
 * Relays any update from an observed Observable to its own observers, dropping the data argument.
 */
package com.pelvaro.client;

import java.util.Observable;
import java.util.Observer;

public class ObserverForwarder extends Observable implements Observer {
    @Override
    public void update(Observable observable, Object data) {
        setChanged();
        notifyObservers();
    }
}
