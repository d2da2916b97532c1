/*
 * Signals a login to observers; setChanged must come first or notifyObservers skips them.
 */
package com.pelvaro.client.session;

import java.util.Observable;

class LoggedInObservable extends Observable
{
   public void loggedIn()
   {
      setChanged();
      notifyObservers();
   }
}
