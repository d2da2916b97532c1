/*
 * requestReconnect clamps a delay read from the reconnect profile, posts a CountdownTask to the
 * handler and registers with SessionExitHandler. The task shows a dialog whose progress bar a
 * background thread advances every 100 ms. When the count ends or connect is pressed, reconnect
 * sets the profile on the engine, installs a new reconnector that carries the current cookie and
 * is marked as reconnecting, and launches. Both reconnect and the cancel button unregister from
 * SessionExitHandler.
 */
package com.pelvaro.hdx.client.gui.application;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvaro.client.module.td.AutoReconnector;
import com.pelvaro.hdx.client.R;
import com.pelvaro.hdx.client.SessionExitHandler;
import com.pelvaro.hdx.client.icaprofile.IcaProfile;
import com.pelvaro.hdx.client.icaprofile.IcaProfileHolder;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.util.LogFacade;

/**
 * The reconnector used without ACR: shows a countdown dialog and relaunches the session with the
 * stored reconnect profile when it runs out or the user presses connect.
 */
public final class AppAsyncReconnector implements AutoReconnector {
    private static final String TAG = "AppAsyncReconnector";
    /**
     * At 100 ms per tick there are 10 ticks for each second of countdown.
     */
    private static final int PROGRESSBAR_UPDATE_INTERVAL = 100;

    private final IcaSessionManager engine;
    private final IcaProfileHolder reconnectProfile;
    private final boolean reconnecting;
    private final Handler handler;
    private final Context context;
    /**
     * Set through setCookie and copied into the reconnector built for the next launch.
     */
    private byte[] cookie;
    private int acrTimeout;

    public AppAsyncReconnector(IcaSessionManager engine, Profile profile, Handler handler, Context context) {
        // A fresh reconnector has no cookie and is not reconnecting.
        this(engine, new IcaProfileHolder(profile), null, handler, context, false);
    }

    private AppAsyncReconnector(IcaSessionManager engine, IcaProfileHolder profile, byte[] cookie,
            Handler handler, Context context, boolean reconnecting) {
        this.engine = engine;
        this.reconnectProfile = profile;
        this.cookie = cookie;
        this.handler = handler;
        this.context = context;
        this.reconnecting = reconnecting;
    }

    @Override
    public IcaProfile getProfile() {
        return reconnectProfile;
    }

    @Override
    public byte[] getCookie() {
        return cookie;
    }

    @Override
    public void setCookie(byte[] newCookie) {
        cookie = newCookie;
    }

    @Override
    public boolean getReconnecting() {
        return reconnecting;
    }

    @Override
    public int getAcrTimeout() {
        return acrTimeout;
    }

    @Override
    public void setAcrTimeout(int acrTimeout) {
        this.acrTimeout = acrTimeout;
    }

    @Override
    public void cancelReconnect() {
        // Only unregisters; it does not touch a countdown that is already showing.
        SessionExitHandler.unregister(this, 0, context);
    }

    @Override
    public void requestReconnect() {
        // The profile value, with 10 given for both numeric arguments, is clamped to 5 through 30
        // seconds: 45 gives 30, 2 gives 5, and 12 stays 12.
        final int timeout = Math.max(Math.min(Profile.ProfileValues.getInt(reconnectProfile,
                Profile.ProfileValues.key("user", "WFClient", "TransportReconnectDelay"), 10, 10), 30), 5);
        // AsyncTask must be executed on the main thread, so this handler has to post there;
        // registration happens right away, before the task starts.
        handler.post(() -> new CountdownTask(timeout).execute((Void) null));
        SessionExitHandler.register(this);
    }

    private class CountdownTask extends AsyncTask<Void, Integer, Void> {
        private final int timeOut;
        private final int numIncrements;
        /**
         * Taken when the task object is created; the remaining seconds are measured from this
         * point.
         */
        private final long startTime = System.currentTimeMillis();
        private AlertDialog dialog;
        private TextView dlgMessage;
        private ProgressBar progressBar;
        private String message;

        CountdownTask(int timeout) {
            timeOut = timeout;
            // For example, a 10 s timeout gives 100 progress steps.
            numIncrements = timeout * (1000 / PROGRESSBAR_UPDATE_INTERVAL);
        }

        @Override
        protected void onPreExecute() {
            View view = LayoutInflater.from(context).inflate(R.layout.autoreconnect, null);
            dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(R.string.reconnectTitle);
            dialog.setView(view);
            dialog.setIcon(android.R.drawable.ic_dialog_info);
            // Back and outside touches cannot close the dialog; only the two buttons or the end of
            // the count do.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            progressBar = view.findViewById(R.id.reconnectProgressBar);
            progressBar.setMax(numIncrements);
            message = context.getString(R.string.reconnectMessage);
            dlgMessage = view.findViewById(R.id.reconnectMessage);
            dlgMessage.setText(String.format(message, timeOut));
            view.findViewById(R.id.connectButton).setOnClickListener(v -> {
                // cancel(true) interrupts the sleeping background thread, and a cancelled
                // AsyncTask skips onPostExecute, so reconnect runs only once, from here.
                cancel(true);
                dialog.dismiss();
                reconnect();
            });
            view.findViewById(R.id.cancelButton).setOnClickListener(v -> {
                dialog.dismiss();
                engine.resetSessionState();
                SessionExitHandler.unregister(AppAsyncReconnector.this, 0, context);
            });
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                for (int i = 1; i <= numIncrements; i++) {
                    // Sleeps for one tick and then publishes the tick number, from 1 through
                    // numIncrements.
                    Thread.sleep(PROGRESSBAR_UPDATE_INTERVAL);
                    publishProgress(i);
                }
            } catch (InterruptedException e) {
                // An interrupt ends the count early with no further progress.
                return null;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            // Uses elapsed wall time in whole seconds, not the tick count: with a 10 s timeout and
            // 3.4 s elapsed it shows 7; negative values leave the text unchanged.
            long remaining = timeOut - (System.currentTimeMillis() - startTime) / 1000;
            if (remaining >= 0) {
                dlgMessage.setText(String.format(message, remaining));
            }
            // The bar follows the tick number, up to numIncrements.
            progressBar.setProgress(params[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();
            reconnect();
        }

        private void reconnect() {
            try {
                System.gc();
                engine.setProfile(reconnectProfile);
                // The new reconnector is installed before launch, carrying the cookie and marked
                // as reconnecting.
                engine.setAutoReconnector(new AppAsyncReconnector(engine, reconnectProfile, cookie, handler, context, true));
                engine.launch();
            } catch (Exception e) {
                // Launch failures are logged rather than rethrown, and the finally block still
                // unregisters.
                LogFacade.logThrowable(TAG, "Reconnect failed", e);
            } finally {
                SessionExitHandler.unregister(AppAsyncReconnector.this, 0, context);
            }
        }
    }
}
