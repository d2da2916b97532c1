package com.pelvaro.client.Receiver.contracts;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Presenter that parses an opened service record file and adds its accounts, reporting to its
 * AccountView.
 */
public interface ServiceRecordPresenterContract {
    void parseServiceRecord(String fileName, Uri fileUri, ContentResolver contentResolver);
}
