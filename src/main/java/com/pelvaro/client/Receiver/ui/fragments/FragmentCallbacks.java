/*
 * Declares the two callbacks a fragment's host implements to handle dismissal and retry requests.
 */
package com.pelvaro.client.Receiver.ui.fragments;

public interface FragmentCallbacks {
    public void onDismissRequested();
    public void onRetry();
}
