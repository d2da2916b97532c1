package com.pelvaro.client.Receiver.ui.activities;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.ProtocolHandlerContract;
import com.pelvaro.client.Receiver.contracts.ProtocolHandlerView;
import com.pelvaro.client.Receiver.ui.dialogs.ErrorDialog;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.util.concurrent.Executors;

import app.factory.ComponentFactory;
import app.hdx.launch.HdxLauncher;

/**
 * Opens the app's links from a browser: "citrixapp://open/..." links add or switch to a store
 * (NativeStoreDetection); the other links ask for HDX detection or launch an app, whose ICA file
 * is fetched off the main thread and then launched.
 */
public class ProtocolHandlerActivity extends AppCompatActivity implements ProtocolHandlerView {
    private static final String TAG = "ProtocolHandlerActivity";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ProtocolHandlerContract presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        if (data == null) {
            finish();
            return;
        }
        String url = data.toString();
        presenter = ComponentFactory.createSecondaryTokenPresenter(this);
        if (url.startsWith("citrixapp://open/")) {
            presenter.showProtocolPrompt(this, url);
            return;
        }
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                presenter.handleProtocolUrl(url);
            } catch (Exception e) {
                AppLogger.error(TAG, "handleProtocolUrl failed", e);
                mainHandler.post(() -> showErrorType(ErrorType.ERROR_DETECTION_CANNOT_DETECT_SERVER));
            }
        });
    }

    @Override
    public void finishProtocolHandling() {
        mainHandler.post(this::finish);
    }

    /**
     * Launches the ICA file that the store handed back for the link.
     */
    @Override
    public void handleProtocolAction(String ica, String storeHost) {
        mainHandler.post(() -> {
            if (ica == null) {
                showErrorType(ErrorType.ERROR_DETECTION_CANNOT_DETECT_SERVER);
                return;
            }
            HdxLauncher.getInstance().launchFromIca(this, ica, storeHost);
            finish();
        });
    }

    @Override
    public void showErrorType(ErrorType errorType) {
        new ErrorDialog(this, getLayoutInflater()).showErrorForType(errorType);
    }
}
