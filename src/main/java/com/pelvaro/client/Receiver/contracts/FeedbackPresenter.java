package com.pelvaro.client.Receiver.contracts;

/**
 * The feedback screen's presenter: collects the app logs into the given folder and hands the view
 * a URI to send.
 */
public interface FeedbackPresenter {
    void collectLogs(String directory);
}
