/*
 * Callback that receives a rotation value when the orientation changes.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

public interface OrientationListener {
    void onOrientationChanged(int rotation);
}
