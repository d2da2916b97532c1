/*
 * Runs one hub session. launch first fetches the hub's device details and derives the scheme, SSL
 * port, session token and server version from them. It then starts the session and, on success,
 * starts and binds a heartbeat service and shows an indefinite snackbar. The session ends through
 * stop, which is called from the snackbar's close action, from a swipe, or when countDown reaches
 * zero. It also ends when the heartbeat service reports that it has stopped. The launched flag
 * gates getBeacon, isViaQrCode, getHubAddress, countDown and refreshCountdown. The activity
 * reference and SSL info are static, so the latest session overwrites them for every caller.
 */
package com.pelvaro.client.pasdk.beacon;

import app.beacon.ssl.HeartbeatHttpClients;
import app.scan.BeaconConfig;
import app.scan.CustomSnackbar;
import beacon.hub.DeviceDetailsTask;
import beacon.hub.HubNameCallback;
import beacon.hub.SessionStartCallback;
import beacon.hub.SessionStartTask;
import beacon.hub.SessionStopCallback;
import beacon.hub.SessionStopTask;
import beaconservice.ServiceStopCallback;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.pelvaro.client.pasdk.beacon.heartbeat.HBService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;

import java.lang.ref.WeakReference;

import org.altbeacon.beacon.Beacon;

/**
 * Hub session launched from a beacon or a QR code.
 * While launched, a heartbeat service is bound and a snackbar offers to close the session.
 */
public class HubSession implements IHubSession {
    private final Beacon beacon;
    private final boolean viaQrCode;
    private final String hubAddress;
    private final Activity activity;
    private final HubSessionListener listener;
    private final CustomSnackbar snackbar;
    /**
     * Static weak reference, so getActivity can return the activity of the last constructed
     * session without keeping it alive. get returns null once the activity has been collected.
     */
    private static volatile WeakReference activityRef;
    private final LoggerFactory.Logger2 logger;
    /**
     * Starts at 6 for a beacon session. countDown subtracts from it and stops the session at zero
     * or below.
     */
    private int countdown;
    /**
     * Filled from the device details before the start task runs, and shown as the snackbar message
     * once the session is launched.
     */
    private String sessionToken = "";
    private boolean launched = false;
    /**
     * The default of 10 stays when the reported version can't be parsed. At 16 or more, the URL
     * from the start callback is used directly.
     */
    private int serverVersion = 10;
    private String sessionId = "";
    /**
     * Shared by all sessions and replaced on every successful device-details lookup.
     */
    private static HubDevice sslInfo;

    private String serviceUrl;
    private String launchUrl;

    /**
     * Used only by startAndBindHeartbeatService. On connect it polls serviceUrl, so serviceUrl
     * must be set before binding, and onStarted does that.
     */
    private ServiceConnection heartbeatConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // get a reference to hb service
            HBService.HeartbeatBinder heartBinder = (HBService.HeartbeatBinder)service;
            serviceBound = true;

            // start polling
            heartBinder.startPolling(serviceUrl);

            // set server stopping callback
            heartBinder.setCallback(new ServiceStopCallback() {
                // Runs when the heartbeat service reports that it stopped. The session is marked
                // not launched, but the stop task doesn't run and the listener isn't told.
                @Override public void onServiceStopped() {
                    logger.log("ServiceConnection.wfica is not running.");
                    stopHeartbeatService();
                    launched = false;
                    if (snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                }
            });
        }

        @Override public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Set on connect and cleared in stopHeartbeatService, so unbinding happens at most once per
     * connection and never before one.
     */
    private volatile boolean serviceBound = false;

    public HubSession(boolean viaQrCode, Beacon beacon, String hubAddress, Activity activity,
        HubSessionListener listener, String message,
        FloatingActionButton hubIconImageView, LoggerFactory.Logger2 logger) {
        this.beacon = beacon;
        this.viaQrCode = viaQrCode;
        this.hubAddress = hubAddress;
        this.activity = activity;
        this.listener = listener;
        this.logger = logger;

        // The snackbar attaches to the parent of the hub button and stays until dismissed. Both
        // its close action and a swipe stop the session as user-initiated. A programmatic dismiss
        // from stop is not a swipe event, so it doesn't call stop again.
        snackbar = CustomSnackbar.create((ViewGroup) hubIconImageView.getParent(),
            BaseTransientBottomBar.LENGTH_INDEFINITE)
            .setActionText(message)
            .setCloseAction(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    stop(true);
                }
            })
            .addCallback(new BaseTransientBottomBar.BaseCallback<CustomSnackbar>() {
                @Override
                public void onDismissed(CustomSnackbar transientBottomBar, int event) {
                    super.onDismissed(transientBottomBar, event);
                    if (event == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_SWIPE) {
                        stop(true);
                    }
                }
            });
        activityRef = new WeakReference(activity);
    }

    public static Activity getActivity() {
        return (Activity) activityRef.get();
    }

    public static HubDevice getSslInfo() {
        return sslInfo;
    }

    public int getCountdown() {
        return countdown;
    }

    /**
     * Non-null only for a launched session that started from a beacon.
     */
    @Override public Beacon getBeacon() {
        if (!isLaunched()) {
            return null;
        }
        if (isViaQrCode()) {
            return null;
        }
        return beacon;
    }

    /**
     * Reports false before launch and after stop, even for a QR-code session.
     */
    @Override public boolean isViaQrCode() {
        return isLaunched() && viaQrCode;
    }

    /**
     * On a launched QR-code session this throws, because resetCountdown rejects QR sessions.
     */
    @Override public void refreshCountdown() {
        if (!isLaunched()) {
            return;
        }
        resetCountdown();
    }

    @Override public boolean isLaunched() {
        return launched;
    }

    @Override public void launch(final String userToken) {
        countdown = 6;
        // One-slot array that lets the device-details callback pass the built app URL to the start
        // callback, which captured the array before it was filled.
        final String[] urls = new String[1];
        // default callback used in AsyncTask
        final SessionStartTask task = new SessionStartTask(new SessionStartCallback() {
            @Override public void onStartFailed(ConnectEvent connectEvent) {
                logger.log("session failed to launch.");
                listener.onConnectResult(false, connectEvent);
            }

            @Override public void onStarted(String sessionId, String url) {
                logger.log("session launched.");
                HubSession.this.sessionId = sessionId;
                listener.onConnectResult(true, ConnectEvent.HUB_LAUNCHED);
                // launched becomes true only after the listener hears of success, so a listener
                // that reads isLaunched inside onConnectResult still sees false.
                launched = true;
                // Example: prefix "1.6" becomes 16, and the start callback's URL is used both for
                // polling and for stopping. Prefix "1.5" becomes 15, so polling uses the app URL
                // and stopping uses that URL plus "/run".
                if (serverVersion >= 16) {
                    serviceUrl = url;
                    launchUrl = serviceUrl;
                } else {
                    serviceUrl = urls[0];
                    launchUrl = serviceUrl + "/run";
                }
                // serviceUrl is set just above, before binding, because the connection polls it.
                startAndBindHeartbeatService();

                // Shown once per launch; a snackbar that is still visible is left as it is.
                if (!snackbar.isShown()) {
                    snackbar.setMessageText(sessionToken);
                    snackbar.show();
                }
            }
        });

        // get Hub device name task
        DeviceDetailsTask nameTask = new DeviceDetailsTask(new HubNameCallback() {
            @Override public void onHubName(boolean isSuccess, BeaconConfig beaconConfig) {
                if (!isSuccess) {
                    listener.onConnectResult(false, ConnectEvent.CANNOT_GET_SSL_INFO);
                    logger.logWithPriority(Log.ERROR, "can't get ssl information from pi");
                    return;
                }
                sslInfo = HubDevice.of(beaconConfig);
                // A limit of "0" means plain http, and no SSL port is set. Any other value must be
                // a port number.
                if (!beaconConfig.limit.equals("0")) {
                    try {
                        // check ssl port range
                        int port = Integer.parseInt(beaconConfig.limit);
                        // Only 1 to 65535 is accepted, and 1 is replaced by 55556. For example,
                        // limit "443" sets port 443, while "70000" or "abc" ends with
                        // ILLEGAL_SSL_PORT and no session starts.
                        if (port < 1 || port > 65535) {
                            logger.logWithPriority(Log.ERROR,
                                "illegal ssl port:" + beaconConfig.limit);
                            listener.onConnectResult(false, ConnectEvent.ILLEGAL_SSL_PORT);
                            return;
                        }
                        if (port == 1) {
                            logger.log("compatible with old server");
                            port = 55556;
                        }
                        HeartbeatHttpClients.setSslPort(port);
                    } catch (NumberFormatException e) {
                        logger.logWithPriority(Log.ERROR, "illegal ssl port");
                        listener.onConnectResult(false, ConnectEvent.ILLEGAL_SSL_PORT);
                        return;
                    }
                }
                String protocol = beaconConfig.limit.equals("0") ? "http" + "://" : "https" + "://";
                urls[0] = protocol + hubAddress + "/" + "apps/com.pelvaro.Receiver";
                sessionToken = beaconConfig.invalidName;
                try {
                    // Dots are removed before parsing, so "1.6" becomes 16. On failure the
                    // previous serverVersion stays.
                    serverVersion = Integer.parseInt(beaconConfig.prefix.replace(".", ""));
                } catch (NumberFormatException ignored) {
                }
                // Reached only after every check above passed, since each failure returns without
                // launching.
                task.execute(urls[0], userToken);
            }
        }, logger);

        // get server name and then start app.
        nameTask.execute(hubAddress);
    }

    @Override public void stop(boolean userInitiated) {
        // Runs before the launched check, so every call releases a bound heartbeat.
        // stopHeartbeatService itself does nothing when nothing is bound.
        stopHeartbeatService();
        if (!isLaunched()) {
            logger.log("stopSession.session is not launched.");
            return;
        }
        // Cleared before the async stop, so a repeated stop (from a swipe or from the countdown)
        // returns at the check above.
        launched = false;

        final SessionStopTask task = new SessionStopTask(new SessionStopCallback() {
            @Override public void onStopFailed() {
                logger.log("failed to stop session");
            }

            @Override public void onStopped() {
                logger.log("session is stopped");
            }
        });
        // Sends the stop request to launchUrl with the id from onStarted. Its result is only
        // logged and changes no local state.
        task.execute(launchUrl, sessionId);

        // The listener is told at once, without waiting for the stop task.
        listener.onSessionStopped(userInitiated);

        if (snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    @Override public void countDown(int count) {
        if (!isLaunched()) {
            return;
        }
        reduceCountdown(count);
        logger.log("beacon countdown count=" + getCountdown());

        if (getCountdown() <= 0) {
            logger.logWithPriority(Log.WARN, "close session for beacon out of region.");
            stop(false);
        }
    }

    private void reduceCountdown(int count) {
        if (isViaQrCode()) {
            // countDown only checks launched, so calling it on a launched QR-code session throws
            // here.
            throw new RuntimeException("The session is launched through QR code");
        }
        // Example: countdown 6 minus a count of 2 gives 4. Three such calls reach 0, and countDown
        // then stops the session.
        countdown -= count;
    }

    private void resetCountdown() {
        if (isViaQrCode()) {
            throw new RuntimeException("The session is launched through QR code");
        }
        countdown = 6;
    }

    private void stopHeartbeatService() {
        if (!serviceBound) {
            return;
        }
        // Unbinds before stopping the service, and clears the flag so a second call returns early.
        activity.unbindService(heartbeatConnection);
        serviceBound = false;
        activity.stopService(new Intent(activity, HBService.class));
    }

    @Override public String getHubAddress() {
        if (!isLaunched()) {
            return null;
        }
        return hubAddress;
    }

    private void startAndBindHeartbeatService() {
        Intent intent = new Intent(activity, HBService.class);
        try {
            // When the start returns null, or a SecurityException is thrown, the service is not
            // bound and no heartbeat polling runs.
            ComponentName name = activity.startForegroundService(intent);
            if (name != null) {
                logger.log("StartAndBindHBService. Heartbeat service created.");
            } else {
                logger.logWithPriority(Log.ERROR,
                    "StartAndBindHBService can not start heartbeat service.");
                return;
            }
            activity.bindService(intent, heartbeatConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException ignored) {
            logger.logWithPriority(Log.ERROR,
                "StartAndBindHBService SecurityException in starting heartbeat.");
        }
    }
}
