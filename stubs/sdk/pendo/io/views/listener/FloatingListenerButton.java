// Stand-in for the Pendo SDK's capture button (sdk.pendo.io.views.listener.FloatingListenerButton, not on Maven
// Central): the button is not rebuilt; it keeps the capture's progress dialog and closes it. Used by z8/a_2.
package sdk.pendo.io.views.listener;

import sdk.pendo.io.h8.b_2;

public final class FloatingListenerButton {
    private static b_2 progressDialog;

    private FloatingListenerButton() {
    }

    public static synchronized b_2 getProgressDialog() {
        return progressDialog;
    }

    public static synchronized void clearDialogFragment() {
        if (progressDialog != null)
            progressDialog.dismissAllowingStateLoss();
        progressDialog = null;
    }
}
