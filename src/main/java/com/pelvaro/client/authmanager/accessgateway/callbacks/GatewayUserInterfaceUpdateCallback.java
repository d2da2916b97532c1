package com.pelvaro.client.authmanager.accessgateway.callbacks;

/**
 * This interface updates the GUI elements of the screen displayed
 * to the user during gateway authentication.
 */
public interface GatewayUserInterfaceUpdateCallback
{
   /**
    * Shows a message about what the app is doing.
    * @param message
    */
   public void showMessage(String message);
}
