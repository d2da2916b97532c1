package com.pelvaro.client.Receiver.contracts;

/**
 * Presenter of the secondary token re-request screen: submits the given URL and reports the
 * outcome to its ConfigView.
 */
public interface ReviewPresenterContract {
    void submitReview(String url);
}
