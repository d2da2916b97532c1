package com.pelvaro.client.Receiver.contracts;

import android.content.ContentResolver;
import android.net.Uri;

import com.pelvaro.client.Receiver.presenters.BasePresenter;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.ui.BaseView;

/**
 * Contract for parsing a service record and storing its account data.
 */
public interface ServiceRecordContract {

    /**
     * It represents the various UseCases that can be run from this screen
     */
    enum UseCases {
        PARSE_SERVICE_RECORD_POPULATE_DB,
    }

    /**
     * This interface has methods pertaining to Bucket of View/Activity
     */
    interface View extends BaseView<Presenter> {

        void showAppBusy(boolean busy);

        /**
         * Called after parsing with the AccountDocument that was stored.
         */
        void serviceRecordParsedAndDBPopulated(AccountDocument accountDocument);

    }

    /**
     * This interface has methods pertaining to Bucket of Presenter
     */
    interface Presenter extends BasePresenter {

        /**
         * The ContentResolver is passed in so the presenter can read the content at url.
         */
        void parseServiceRecordAndPopulateDB(String uuid, Uri url, ContentResolver contentResolver);
    }
}
