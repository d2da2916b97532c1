package com.pelvaro.client.Receiver.contracts;

import android.net.Uri;

/**
 * Receives the exported log file, or null when the export failed.
 */
public interface FileSelectionListener {
    void onFileSelected(Uri uri);
}
