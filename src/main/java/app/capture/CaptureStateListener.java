/*
 * Callback pair signalling that a capture has started or stopped.
 */
package app.capture;

public interface CaptureStateListener {
    void onCaptureStarted();

    void onCaptureStopped();
}
