package com.pelvaro.client.MimeHandler.asynctasks;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * An encapsulation of the parameters used in-bound for the Ica file loading async task
 */
public class IcaFileLoadParams {
    /**
     * contentString takes precedence over icaFile when both are set.
     */
    public boolean smartcardServiceDetected;
    public Uri contentString;
    public String icaFile;
    public ContentResolver contentResolver;
}
