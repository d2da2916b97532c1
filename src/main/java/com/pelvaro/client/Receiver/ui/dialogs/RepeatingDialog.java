/*
 * A dialog the user cannot cancel, which runs a timer action at once and then every periodMs
 * milliseconds on a background Timer. The timer runs until stopTimer or dismissDialog is called.
 * The negative button runs the caller's action and dismisses the dialog.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class RepeatingDialog extends BaseDialog{

    private class DismissAfterRunListener extends DialogButtonHandler
    {
        private final Runnable action;
        DismissAfterRunListener(WeakReference<BaseDialog> dlg, Runnable action)
        {
            super(dlg);
            this.action = action;
        }

        @Override
        public void onNegativeClick(DialogInterface dialog, int which) {
            super.onNegativeClick(dialog, which);
            action.run();
            dialog.dismiss();
        }
    }

    public RepeatingDialog(Context hostContext,LayoutInflater factory)
    {
        super(hostContext, factory);
        // Back and outside touches cannot close it; only the negative button or code can.
        setCancelable(false);
    }

    private Timer timer = null;
    int maxAttempts = 20;
    /**
     * Static, so one period is shared by all instances; 30000 ms runs the action twice a minute.
     */
    static int periodMs = 30000;

    private void startTimer(final Runnable action, Runnable timeout)
    {
        // Cancels any earlier timer so an instance never runs two schedules at once.
        stopTimer();

        // A daemon Timer thread, so the action runs off the UI thread and the timer does not keep
        // the JVM alive.
        timer = new Timer(true);
        // An initial delay of 0 runs the action straight away, then at a fixed rate.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                action.run();
            }
        },0,periodMs);

    }

    /**
     * Timer.cancel may be called more than once, so repeated calls are harmless; the field keeps
     * the cancelled timer.
     */
    public void stopTimer()
    {
        if(timer != null)
            timer.cancel();
    }

    public void show(String msg,String title, int resId, Runnable action, Runnable timerAction)
    {
        setIconUrl(msg);
        setButtonText(title);
        setIconResource(resId);
        showDialog(new DismissAfterRunListener(new WeakReference<BaseDialog>(this),action), false);
        // The timer starts only after the dialog is shown.
        startTimer(timerAction, action);
    }

    @Override
    public void dismissDialog(){
        stopTimer();
        super.dismissDialog();
    }
}
