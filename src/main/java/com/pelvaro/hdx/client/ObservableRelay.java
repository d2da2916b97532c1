/*
 * Relays any update from an Observable it watches to its own observers, marking itself changed
 * first and dropping the update argument.
 */
package com.pelvaro.hdx.client;

import java.util.Observable;
import java.util.Observer;

public class ObservableRelay extends Observable implements Observer {

    @Override
    public void update(Observable o, Object arg) {
        setChanged();
        notifyObservers();
    }
}
