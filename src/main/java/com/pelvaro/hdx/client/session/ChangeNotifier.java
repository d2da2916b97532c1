package com.pelvaro.hdx.client.session;

import java.util.Observable;

// must be a class to have the {@link #setChanged} function be accessible
class ChangeNotifier extends Observable {

    /**
     * setChanged is required first; without it notifyObservers does nothing.
     */
    public void notifyChange() {
        setChanged();
        notifyObservers();
    }
}
