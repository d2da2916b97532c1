/*
 * Sets up the feedback screen: the presenter asks for support help by log file name or sends
 * feedback ideas, and the view shows busy state or an error dialog, or composes an email. Unlike
 * the presenter, this View extends no base type.
 */
package com.pelvaro.client.Receiver.contracts;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.presenters.BasePresenter;

public interface FeedbackContract {

    /**
     * It represents the various UseCases that can be run from this screen
     */
    enum UseCases {
        LOG_DOWNLOADER,
    }

    interface View {

        void showAppBusy(boolean busy);

        void showErrorDialog(@NonNull ErrorType errorType);

        void sendEmailForFeedbackIdeas();

        void sendEmailForHelpFromSupport(Uri logsUri);
    }

    interface Presenter extends BasePresenter {

        void requestHelpFromSupport(String fileName);

        void sendFeedbackIdeas();
    }
}
