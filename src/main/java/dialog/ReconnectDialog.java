/*
 * Wraps one non-cancelable AlertDialog built through ReconnectDialogBuilder. The builder collects
 * the error message and an optional listener, build creates the dialog at once, and show, update
 * and dismiss all act on that same dialog.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;

import app.resources.ResourceIds;

/**
 * The overlay shown while a session reconnects: the error as title, the status and the remaining
 * time as message, and a button to retry at once.
 */
public class ReconnectDialog {

    public interface ReconnectDialogListener {
        void onRetryRequested();
    }

    private final AlertDialog dialog;

    private ReconnectDialog(Activity activity, String errorMessage, ReconnectDialogListener listener) {
        // The empty message creates the message view, which update later fills in.
        // setCancelable(false) keeps back presses from closing the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(errorMessage)
                .setMessage("")
                .setCancelable(false);
        // Without a listener the dialog has no button at all and can only be closed through
        // dismiss.
        if (listener != null) {
            builder.setPositiveButton(ResourceIds.reconnectButtonLabel, (d, which) -> listener.onRetryRequested());
        }
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void update(String title, String message) {
        dialog.setTitle(title);
        dialog.setMessage(message);
    }

    /**
     * An empty remaining text leaves the message alone; otherwise it goes on a new line, so
     * "Reconnecting" and "10 s" become "Reconnecting\n10 s". A null remaining throws.
     */
    public void update(String title, String message, String remaining) {
        update(title, remaining.isEmpty() ? message : message + "\n" + remaining);
    }

    public static class ReconnectDialogBuilder {
        private final Activity activity;
        private String errorMessage;
        private ReconnectDialogListener listener;

        public ReconnectDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public ReconnectDialogBuilder setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public ReconnectDialogBuilder setListener(ReconnectDialogListener listener) {
            this.listener = listener;
            return this;
        }

        public ReconnectDialog build() {
            return new ReconnectDialog(activity, errorMessage, listener);
        }
    }
}
