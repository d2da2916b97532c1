package com.pelvaro.cck.jsse.keystore;

import android.content.Context;

import com.pelvaro.cck.CCK;

import java.io.File;

/**
 * The crypto kit's key store, kept under the app's files in a folder of the caller's name.
 */
public final class CitrixKeyChain {
    private CitrixKeyChain() {
    }

    /**
     * Makes the folder and points the kit's key store root at it; false when the kit refuses it.
     */
    public static boolean prepareForUse(Context context, String name) {
        File root = new File(context.getFilesDir(), name);
        if (!root.isDirectory() && !root.mkdirs()) {
            return false;
        }
        return CCK.setKeystoreRoot(root.getAbsolutePath());
    }
}
