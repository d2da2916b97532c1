package com.pelvaro.client.Receiver.contracts;

import android.net.Uri;

import com.pelvaro.client.Receiver.presenters.BasePresenter;

/**
 * Contract for the review flow, where a low rating leads to an email with logs.
 */
public interface ReceiverReviewContract {

    /**
     * It represents the various UseCases that can be run from this screen
     */
    enum UseCases {
        LOG_DOWNLOADER,
    }

    interface View {

        /**
         * The Uri points to the logs gathered by downloadLogs.
         */
        void sendEmailWithLogsForLowRating(Uri uri);
    }

    interface Presenter extends BasePresenter {


        void downloadLogs(String logFileName);
    }
}
