package com.pelvaro.client.gui.logondialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvaro.Receiver.R;

import java.util.Timer;
import java.util.TimerTask;

/***
 * Manages the TUI progress dialog. Callers can call isShowing to see if it is currently visible
 */
public class LogonDialogManager implements LogonDialogHost
{
    /**
     * Six seconds of silence from the server after an update closes the dialog and keeps it closed
     * for the rest of the connection.
     */
    private static final int LOGONDIALOG_TIMEOUT = 6000; // 6 seconds
    private static final String HIDE_LOGON_DIALOG_TIMER_NAME = "HideLogonDialogTimer";
    private static final String TUI_TAG = "TUI";

    //timer to measure how long till we need to close the logon dialog
    private Timer m_hideDialogTimer;

    private Bitmap m_icon;
    private Activity m_activity;
    private Handler m_handler;
    /*
     * progress Download dialog
     */
    private AlertDialog m_logonDialog;
    private ProgressBar m_progressBar;
    private View m_dialogView;

    /**
     * Set to true when a user hits cancel on the dialog. This is so we do not
     * get anymore progress bar updates when the logon dialog is cancelled.
     */
    private boolean m_bUserCancelled;
    /*
     * Listener notified when the progress download dialog is closed or cancelled
     */
    private OnDismissListener m_closeListener;
    private OnCancelListener m_cancelListener;

    /**
     * If the server quickly goes from sending first message (that only thing
     * that opens a dialog), and then doesnt send any more messages, but doesnt
     * close the logondialog we need to close it. This flag is to make sure that
     * we dont re-open it.
     */
    private boolean m_bDialogHasBeenHidden;

    public void onLogonDialogMessage(final String appname,
            final String message, final int progressDialogPosition)
    {
        // All state changes are posted to the handler so they run on the thread that created the
        // manager, which also owns the dialog.
        m_handler.post(new Runnable() {
            public void run()
            {

                /*
                 * MUST Monitor for null messages, and close the dialog when
                 * received.
                 */
                if (m_bDialogHasBeenHidden || m_bUserCancelled)
                {
                    return;
                }

                // A zero or negative position is ignored entirely, so it neither opens nor closes
                // the dialog.
                if (progressDialogPosition <= 0)
                {
                    return;
                }

                if ((message != null) && (!message.equals("")))
                {
                    if (m_logonDialog == null)
                    {
                        /*
                         * first message recieved, open dialog
                         */
                        Log.d(TUI_TAG, "Received TUI message, creating dialog");

                        // The first non-empty message only creates the dialog; its text and
                        // position are not applied, and the hide timer starts only with the second
                        // message.
                        createLogonDialog(appname);
                    }
                    else
                    {
                        updateLogonDialog(message, progressDialogPosition);
                    }
                }
                else
                {
                    // A null or empty message means the server has finished its logon messages.
                    Log.d(TUI_TAG, "Received last TUI message, closing dialog");

                    closeLogonDialog();
                }
            }
        });
    }

    /**
     * reset the dialog state, so the new one shows
     */
    public void onDriverStart()
    {
        m_handler.post(new Runnable() {
            public void run()
            {
                Log.d(TUI_TAG,
                        "DriverStart resetting logon dialog state");

                // Both flags are cleared here so a new session can show the dialog again after an
                // earlier cancel or timeout.
                m_bUserCancelled = false;
                m_bDialogHasBeenHidden = false;
            }
        });
    }

    public void onDriverShutdown()
    {
        m_handler.post(new Runnable() {
            public void run()
            {
                Log.d(TUI_TAG, "onDriverShutdown");

                closeLogonDialog();

                // reset state variables.

                // next connection we will want to see the dialog. so reset the
                // cancel
                // flag.
                m_bUserCancelled = false;
                m_bDialogHasBeenHidden = false;
            }
        });
    }

    /**
     * Update dialog with a new message and reset the hide dialog timer.
     * 
     * @param message
     *            New message to be displayed
     * @param progressDialogPosition
     *            - from 0 - 100
     */
    private void updateLogonDialog(String message, int progressDialogPosition)
    {
        Log.v(TUI_TAG, "Message: "
                + (message == null ? "null" : message)
                + " progress bar position = "
                + progressDialogPosition);

        /*
         * if we have a logon dialog already then procede to update it with new
         * text, if no logon dialog then we must have been cancelled.
         */
        if (m_logonDialog != null)
        {
            // Only the progress bar changes; the message text is logged but never shown.
            m_progressBar.setProgress(progressDialogPosition);

            // Every update restarts the timer, so the dialog stays up while messages arrive less
            // than six seconds apart.
            startHideDialogTimer(LOGONDIALOG_TIMEOUT);
        }
    }

    /*
     * NOTE: most cases we probably want to call closeLogonDialog() which
     * notifies the listeners of the logon dialog close event. This one closes
     * the dialog without alerting the listeners.
     */
    private void coreCloseLogonDialog()
    {
        if (m_logonDialog != null)
        {
            m_logonDialog.dismiss();
            // Clearing the reference lets a later message create a new dialog and makes isShowing
            // return false.
            m_logonDialog = null;
            m_progressBar = null;
        }
    }

    /*
     * Close the Dialog, ensuring we notify listeners of the closing of the
     * dialog.
     */
    private void closeLogonDialog()
    {
        coreCloseLogonDialog();

        if (m_closeListener != null)
        {
            // The dialog reference is already null here, so listeners always receive null as the
            // dialog argument.
            m_closeListener.onDismiss(m_logonDialog);
        }
    }

    /**
     * Close and cancel the logon dialog window
     */
    private void cancelLogonDialog()
    {
        coreCloseLogonDialog();

        if (m_cancelListener != null)
        {
            // As with closing, the listener receives null because the reference was cleared just
            // before.
            m_cancelListener.onCancel(m_logonDialog);
        }
    }

    /**
     * Create the logon dialog window
     * 
     * @param appname
     *            name of the published application being brought up.
     */
    private void createLogonDialog(String appname)
    {
        LayoutInflater li = (LayoutInflater) m_activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_dialogView = li.inflate(R.layout.logondialog, null);

        m_progressBar = (ProgressBar) m_dialogView
                .findViewById(R.id.logonProgressBar);
        ImageView icon = (ImageView) m_dialogView.findViewById(R.id.appicon);
        TextView appNameView = (TextView) m_dialogView
                .findViewById(R.id.appName);

        if (m_icon != null)
        {
            icon.setImageBitmap(m_icon);
        }
        else
        {
            // hide icon if we dont know the icon.
            icon.setVisibility(View.GONE);
        }

        final String title = m_activity
                .getString(R.string.logonTitleFormat);

        if (appname == null)
        {
            final String tempAppName = m_activity
                    .getString(R.string.logonYourApplication);
            appNameView.setText(String
                    .format(title, tempAppName));

        }
        else
        {
            appNameView.setText(String
                    .format(title, appname));
        }

        final Builder builder = new Builder(m_activity);

        m_logonDialog = builder.create();
        m_logonDialog.setView(m_dialogView);
        // Only the cancel action (for example the back key) dismisses it; touches outside are
        // ignored.
        m_logonDialog.setCanceledOnTouchOutside(false);// need to touch cancel
                                                       // button

        m_logonDialog.setOnCancelListener(new OnCancelListener() {

            public void onCancel(DialogInterface dialog)
            {
                Log.d(TUI_TAG, "Cancelling dialog");

                // Close Dialog
                m_bUserCancelled = true;

                cancelLogonDialog();
            }
        });

        m_logonDialog.show();
    }

    /**
     * Construct the logon dialog manager
     * 
     * @param activity
     *            Activity launching it
     * @param icon
     *            Bitmap - of the icon for the applicaiton being launched
     * @param closeListener
     * @param cancelListener
     */
    public LogonDialogManager(Activity activity, Bitmap icon,
            OnDismissListener closeListener, OnCancelListener cancelListener)
    {
        m_activity = activity;
        m_handler = new Handler();
        m_icon = icon;
        m_closeListener = closeListener;
        m_cancelListener = cancelListener;
    }

    public boolean isShowing()
    {
        return (m_logonDialog != null && m_logonDialog.isShowing());
    }

    /**
     * Start a single shot timer to check if the dialog should be hidden at any
     * point in the future
     * 
     * @param timeout
     *            The time in milliseconds to check on the timer
     */
    private void startHideDialogTimer(int timeout)
    {
        if (m_hideDialogTimer != null)
        {
            m_hideDialogTimer.cancel();
        }
        // A fresh Timer is needed each time because a cancelled Timer cannot schedule again; it is
        // not a daemon thread.
        m_hideDialogTimer = new Timer(HIDE_LOGON_DIALOG_TIMER_NAME, false);
        m_hideDialogTimer.schedule(new HideDialogTask(), timeout);
    }

    private class HideDialogTask extends TimerTask
    {
        public void run()
        {
            // The timer thread must not touch the dialog, so the close is handed to the handler
            // thread.
            m_handler.post(new Runnable() {
                public void run()
                {
                    Log.d(TUI_TAG, "HideDialogTask closing the dialog as we have not heard from server for some time now");
                    closeLogonDialog();
                    // The flag is set after closing so later messages in this connection do not
                    // reopen the dialog.
                    m_bDialogHasBeenHidden = true;
                }
            });
        }
    }

}
