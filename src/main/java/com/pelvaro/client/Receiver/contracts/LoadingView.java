/*
 * View contract that shows and hides the splash screen and takes ErrorListener calls.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.ui.ErrorListener;

public interface LoadingView extends ErrorListener {
    void showSplashScreen();

    void hideSplashScreen();
}
