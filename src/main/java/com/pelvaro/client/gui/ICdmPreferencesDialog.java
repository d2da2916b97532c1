package com.pelvaro.client.gui;

import android.app.Activity;
import android.support.annotation.NonNull;

import java.util.concurrent.CountDownLatch;

public interface ICdmPreferencesDialog {

    /**
     * show the CDM preferences dialog
     * @param activity activity to show the dialog on
     * @param latch latch handed to the dialog
     */
     void showCdmPrefDialog(@NonNull Activity activity, @NonNull CountDownLatch latch);
}
