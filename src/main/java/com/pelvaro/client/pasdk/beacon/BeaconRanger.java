/*
 * Ranges beacons in one fixed region through AltBeacon and launches hub sessions, started either
 * from ranging results or from a scanned QR code. The constructor configures and binds the
 * BeaconManager, and onBeaconServiceConnect then registers a RangeListener and starts ranging.
 * Each ranging cycle feeds BeaconList and then either keeps the running session alive or picks one
 * or several ranged beacons to start. Starting a session records pendingSession and asks the
 * HubViewCallback for the resource via onResult. setTitle2 then builds and launches the
 * HubSession, while setActionText drops the pending request. The flags stopNotifying,
 * autoLaunchForbidden and pendingSession block new launches while a session is being prepared or
 * has just stopped.
 */
package com.pelvaro.client.pasdk.beacon;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.resources4.LayoutIds;
import app.resources4.StringIds;
import app.resources4.ViewIds;
import beacon.hub.BeaconCallback;
import beacon.hub.DeviceNameCallback;
import beacon.hub.HubNameTask;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Implements BeaconConsumer so the BeaconManager can bind to it and report when its service
 * connects, and HubView so the HubViewCallback can drive downloads, QR results and teardown
 * through it.
 */
public class BeaconRanger implements BeaconConsumer, HubView {
    private static final String TAG = "BeaconRanger";
    private final BeaconManager beaconManager;
    private final Activity activity;
    private final BeaconGestureHandler gestureHandler;
    /**
     * Null until the first download completes in setTitle2; later requests replace it, so it
     * always refers to the newest session.
     */
    private volatile IHubSession hubSession;
    /**
     * Static, so setAutoLaunchEnabled changes the behavior of every instance; when true, every
     * ranged beacon may launch a session, and when false only favorites reported by BeaconList do.
     */
    private volatile static boolean autoLaunchEnabled;
    private PowerManager.WakeLock wakeLock;
    private boolean destroyed = false;
    private boolean fakeScan;
    private HubViewCallback icaDownloader;
    private RangeListener rangeListener;
    /**
     * Non-null from a start request until setTitle2 or setActionText consumes it; while it is set,
     * startSession, prepareQRSession and the favorite callback refuse to start another session.
     */
    private SessionInfo2 pendingSession;
    /**
     * Both thresholds are static and read on every ranging cycle, so setRssiThresholds takes
     * effect on the next cycle without re-creating the ranger.
     */
    private volatile static int rssiThreshold;
    private volatile static int nearRssiThreshold;
    private FloatingActionButton fab;
    private LoggerFactory.Logger2 logger = LoggerFactory.createLogger(Log.INFO, "BeaconRanger");

    /**
     * @param activity         host activity
     * @param proximity        iBeacon proximity threshold
     * @param nearbyProximity  Range nearby iBeacon proximity threshold
     * @param autoLaunchEnable Auto launch a session to a ranged beacon.
     */
    BeaconRanger(final Activity activity, int proximity, int nearbyProximity, boolean autoLaunchEnable) {
        Log.i(TAG, "BeaconRanger.in");
        this.activity = activity;
        rssiThreshold = proximity;
        nearRssiThreshold = nearbyProximity;
        autoLaunchEnabled = autoLaunchEnable;
        // Favorites are loaded once here from the preference key favorite_hub; a missing key
        // yields an empty set, so no hub counts as a favorite.
        BeaconList.setFavoriteHubs(PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("favorite_hub", new HashSet<String>()));
        beaconManager = BeaconManager.getInstanceForApplication(activity);

        // Add beacon parser for the iBeacon layout
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
        // While in background mode the scanner waits 15 s between scans, and 2 s in the
        // foreground; setHandFree switches between the two modes.
        beaconManager.setBackgroundBetweenScanPeriod(15000L);
        beaconManager.setForegroundBetweenScanPeriod(2000L);

        // Binding is asynchronous: rangeListener stays null until onBeaconServiceConnect runs, so
        // code paths that call rangeListener before then would fail.
        beaconManager.bind(this);
        gestureHandler = new BeaconGestureHandler(activity, this);

        // fake scan indicator
        fakeScan = false;

        // The partial wake lock stays held until dismiss releases it.
        acquireWakeLock();

        ViewGroup contentView = activity.findViewById(android.R.id.content);

        // A fab left by an earlier instance is reused, so building the ranger again does not add a
        // second button.
        View fabView = contentView.findViewById(ViewIds.fabRoot);
        if (null == fabView) {
            Log.i(TAG, "fabView doesn't exist.");
            // Because a root is supplied, View.inflate attaches the layout and returns the content
            // view itself, and the lookup below then searches within it.
            fabView = View.inflate(activity, LayoutIds.fabLayout, (ViewGroup) contentView);
        } else {
            Log.i(TAG, "fabView already exists.");
        }

        fab = fabView.findViewById(ViewIds.scanFab);
        if (null != fab) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "start to scan qr code.");
                    IntentIntegrator intentIntegrator = new IntentIntegrator(activity);
                    // The scan result comes back to the host activity's activity-result callback
                    // under request code 6002, and setMessage then handles the decoded text.
                    intentIntegrator.setRequestCode(6002);
                    intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                    intentIntegrator.setCaptureActivity(ScannerActivity.class);
                    intentIntegrator.setCameraId(0);
                    intentIntegrator.setBeepEnabled(false);
                    intentIntegrator.setBarcodeImageEnabled(true);
                    intentIntegrator.setOrientationLocked(true);
                    intentIntegrator.initiateScan();
                }
            });
        }

        // Permission and battery-optimization requests are made every time a ranger is built.
        HubUtil.requestLocationPermission(activity);
        HubUtil.requestIgnoreBatteryOptimizations(activity);
    }

    /**
     * prepare QR code session. Once ICA is downloaded, session is launched
     *
     * @param hubIp hub ip address
     * @param ica   resource title
     */
    private void prepareQRSession(String hubIp, String ica) {
        // A scan of the hub that already has a launched session is ignored, while a different hub
        // closes the current session without force and continues.
        if (hasActiveSession()) {
            // de-duplicate session for same hub.
            if (hubIp.equals(hubSession.getHubAddress())) {
                return;
            } else {
                closeSession(false);
            }
        }

        // Only one download may be in flight, so a scan made during another preparation is dropped
        // rather than queued.
        if (null != pendingSession) {
            // if a session is being prepared, skip this session start request.
            return;
        }
        pendingSession = new SessionInfo2(hubIp, ica);
        // Asks the downloader for the resource; setTitle2 later reads pendingSession to build the
        // session, and setActionText clears it on failure.
        icaDownloader.onResult(false, ica);

        Log.i(TAG, "prepareQRSession for address=" + hubIp + ";resTitle=" + ica);
    }

    static void setAutoLaunchEnabled(boolean autoLaunchEnable) {
        autoLaunchEnabled = autoLaunchEnable;
    }

    private void showConnectError(IHubSession.ConnectEvent event) {
        // Events without a case, and successful connects, show nothing.
        switch (event) {
            case CANNOT_START_APP:
                toastResource(StringIds.stringCannotStartApp);
                break;
            case CANNOT_GET_SSL_INFO:
                toastResource(StringIds.stringCannotGetSslInfo);
                break;
            case ILLEGAL_SSL_PORT:
                toastResource(StringIds.stringIllegalSslPort);
                break;
            case InitSSLContextFailed:
                toastResource(StringIds.stringInitSslContextFailed);
                break;
            case ICAFormatInvalid:
                toastResource(StringIds.stringIcaFormatInvalid);
                break;
            case IOExceptionWhenStart:
                toastResource(StringIds.stringIoExceptionWhenStart);
                break;
            case SSLCertNotTrusted:
                toastResource(StringIds.stringSslCertNotTrusted);
                break;
            case SSLConnectionFailed:
                toastResource(StringIds.stringSslConnectionFailed);
                break;
            default:
                break;
        }
    }

    private void toastResource(final int resId) {
        // Toasts are posted to the UI thread so these helpers can be called from ranging, timer
        // and network callbacks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void toastMessage(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * change proximity settings
     *
     * @param proximity       rssi threshold for ranged beacons
     * @param nearbyProximity rssi threshold for nearby beacons
     */
    static void setRssiThresholds(int proximity, int nearbyProximity) {
        rssiThreshold = proximity;
        nearRssiThreshold = nearbyProximity;
    }

    /**
     * Forbid auto launch now and schedule a timer to allow it again.
     *
     * @param afterMills delay in milliseconds
     */
    private void scheduleScanResume(Long afterMills) {
        // Reads rangeListener once into a local; if ranging has not connected yet, nothing is
        // forbidden or scheduled.
        final RangeListener listener = rangeListener;
        if (null != listener) {
            listener.forbidAutoLaunch();
            // A new Timer is created for each call; after the delay, for example 15000 ms after a
            // clean stop, auto launch is allowed again.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    rangeListener.allowAutoLaunch();
                }
            }, afterMills);
        }
    }

    private void acquireWakeLock() {
        Log.i(TAG, "wake lock permission is granted?" + (activity.checkSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED));

        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (null != pm) {
            // If the power service is unavailable, wakeLock stays null and the acquire call below
            // fails.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "paSDK:wsh_Tag");
        }
        wakeLock.acquire();
    }

    private void startSession(Beacon beacon, String ip) {
        try {
            // Any launched session is closed first, even when the checks below then abort the new
            // start.
            if (hasActiveSession()) {
                closeSession(false);
            }

            if (null == icaDownloader) {
                throw new SessionRoamException("ica downloader null");
            }
            if (null != pendingSession) {
                throw new SessionRoamException("ica is being downloaded");
            }

            // getStatus().first holds the store URL and .second holds the list of resource titles;
            // the value No_Store is treated as not logged in.
            String resxUrl = (String) icaDownloader.getStatus().first;
            List ICAs = (List) icaDownloader.getStatus().second;
            if ("No_Store".equals(resxUrl)) {
                Log.i(TAG, "please log in first.");
                throw new SessionRoamException("please log in first");
            } else if (ICAs.isEmpty()) {
                Log.i(TAG, "no resource");
                throw new SessionRoamException("no resource");
            } else {
                // Uses the title saved in preferences for this store URL, falling back to the
                // first title in the list.
                String ica = PreferenceManager.getDefaultSharedPreferences(activity).getString(BeaconPreference.buildPreferenceKey(resxUrl), (String) ICAs.get(0));
                pendingSession = new SessionInfo2(beacon, ip, ica);
                icaDownloader.onResult(false, ica);
            }
        } catch (SessionRoamException ex) {
            // Every failure path resumes ranging notifications, which handleSingleBeacon suspended
            // before calling here; the beacon-picker path did the same in handleMultipleBeacons.
            rangeListener.resumeNotifying();
        }
    }

    /**
     * Stops the current hub session, if any.
     */
    void closeSession(boolean force) {
        // Does nothing when no session was ever created; the force flag is passed through
        // unchanged, and the two-finger swipe passes true.
        if (null != hubSession) {
            hubSession.stop(force);
        }
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        activity.unbindService(serviceConnection);
    }

    @Override
    public void setTitle2(String ica) {
        Log.i(TAG, "onICAFileDownloaded");
        // After dismiss, or once the activity is gone, the download result is ignored and no
        // session is created.
        if (null == activity || activity.isDestroyed() || destroyed) return;
        IHubSession.HubSessionListener sessionListener = new IHubSession.HubSessionListener() {
            @Override
            public void onSessionStopped(boolean okay) {
                // Only a successful stop blocks auto launch, for 15 s, so the hub that was just
                // left does not relaunch at once.
                if (okay) {
                    // block auto launch for 15 sec.
                    scheduleScanResume(15000L);
                }
            }

            @Override
            public void onConnectResult(boolean okay, IHubSession.ConnectEvent event) {
                if (!okay) {
                    showConnectError(event);
                }
                // Beacon-started sessions resume notifications once the connect result arrives,
                // whether it succeeded or failed; QR-started sessions never suspended them.
                if (!hubSession.isViaQrCode()) {
                    rangeListener.resumeNotifying();
                }
            }
        };
        // Requires pendingSession to be non-null; it supplies the address, beacon and title
        // captured when the download was requested.
        hubSession = new HubSession(pendingSession.fromQrCode, pendingSession.beacon, pendingSession.address, activity, sessionListener, pendingSession.title, fab, logger);
        // Cleared before launch, so new start requests are accepted again as soon as this session
        // exists.
        pendingSession = null;
        hubSession.launch(ica);
    }

    @Override
    public void dismiss() {
        Log.i(TAG, "onDestroy");
        // The destroyed flag makes repeat calls no-ops; it is set last, after the wake lock,
        // session and BeaconManager binding have been released.
        if (destroyed) return;
        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (hasActiveSession()) {
            closeSession(false);
        }
        beaconManager.unbind(this);
        beaconManager.removeRangeNotifier(rangeListener);
        destroyed = true;
    }

    @Override
    public void onBeaconServiceConnect() {
        Log.i(TAG, "onBeaconServiceConnect.in");
        // A fresh listener is built on each service connection, so its suspend and forbid flags
        // start cleared.
        rangeListener = new RangeListener();
        beaconManager.addRangeNotifier(rangeListener);

        try {
            // Only the first identifier is fixed; the null second and third identifiers match any
            // value, so every hub with this UUID is ranged.
            Region region = new Region("CTXHBRegion", Identifier.parse("43697472-6978-4875-3A29-6511BF3F3690"), null, null);
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            Log.e(TAG, "startRangingBeaconsInRegion.RemoteException");
        }
    }

    @Override
    public void setActionText(String reason) {
        Log.e(TAG, "ICA file download failure.reason:" + reason);
        toastResource(StringIds.stringIcaDownloadFailed);
        // Only beacon-started requests had suspended notifications, so only they resume;
        // pendingSession is cleared afterwards, so it must be non-null on entry.
        if (!pendingSession.fromQrCode) {
            rangeListener.resumeNotifying();
        }
        pendingSession = null;
    }

    @Override
    public void setListener(HubViewCallback callback) {
        // Also stored in CallbackHolder, so code outside this class can reach the same callback.
        icaDownloader = callback;
        CallbackHolder.setCallback(icaDownloader);
    }

    @Override
    public void setMessage(String content) {
        if (null == content) {
            // A null scan result is treated as a cancelled scan and only shows a toast.
            toastResource(StringIds.stringCancel);
        } else {
            // The hub address is taken from the second field of the QR text and must pass the IPv4
            // or FQDN check; otherwise the scan is ignored without feedback.
            String ip = HubUtil.getSecondField(content);
            Log.i(TAG, "onQRCodeScan.content=" + content + ";ipAddress=" + ip);
            if (null == ip || ip.isEmpty()) {
                return;
            }

            if (!HubUtil.isValidIpv4(ip) && !HubUtil.isValidFqdn(ip)) {
                return;
            }

            if (null == icaDownloader) {
                return;
            }
            String resxUrl = (String) icaDownloader.getStatus().first;
            List ICAs = (List) icaDownloader.getStatus().second;
            if ("No_Store".equals(resxUrl)) {
                Log.i(TAG, "please log in first.");
                return;
            } else if (ICAs.isEmpty()) {
                Log.i(TAG, "no resource");
                return;
            } else {
                // The title is chosen the same way as in startSession: the saved choice for this
                // store URL, or else the first resource.
                String title = PreferenceManager.getDefaultSharedPreferences(activity).getString(BeaconPreference.buildPreferenceKey(resxUrl), (String) ICAs.get(0));
                prepareQRSession(ip, title);
            }
        }
    }

    @Override
    public Context getApplicationContext() {
        return activity;
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int mode) {
        return activity.bindService(intent, serviceConnection, mode);
    }

    @Override
    public void setHandFree(boolean fakeScan) {
        // fakeScan also changes how empty ranging results are handled and makes the beacon picker
        // post a notification; the scanner mode switches only while the manager is bound.
        this.fakeScan = fakeScan;
        if (beaconManager.isBound(this)) {
            beaconManager.setBackgroundMode(fakeScan);
        }
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Handle touch screen motion events
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureHandler.handleTouchEvent(event);
    }

    /**
     * @return true if session is launched.
     */
    boolean hasActiveSession() {
        // A session that exists but has not launched, or has stopped, does not count, so it
        // neither blocks new launches nor takes part in countdowns.
        return null != hubSession && hubSession.isLaunched();
    }

    /**
     * The two constructors set fromQrCode, which later decides whether notifications resume and
     * whether ranging results affect the session.
     */
    private class SessionInfo2 {
        String address;
        boolean fromQrCode;
        Beacon beacon;
        private String title;

        SessionInfo2(Beacon beacon, String address, String title) {
            this.beacon = beacon;
            this.address = address;
            this.fromQrCode = false;
            this.title = title;
        }

        SessionInfo2(String address, String title) {
            // QR sessions have no beacon, so ranging never refreshes or counts down their session.
            this.beacon = null;
            this.address = address;
            this.fromQrCode = true;
            this.title = title;
        }

    }

    private class RangeListener implements RangeNotifier {
        /**
         * BeaconList calls this for a ranged favorite hub; it acts only while auto launch is off,
         * because with it on didRangeBeaconsInRegion already launches from every ranged beacon.
         */
        final BeaconCallback beaconCallback = new BeaconCallback() {
            @Override
            public void onBeacon(final Beacon beacon) {
                // notify when user disable auto launch
                if (autoLaunchEnabled) return;

                // session exists
                if (hasActiveSession()) return;

                // session is being downloaded
                if (null != pendingSession) return;

                // Wrapping the beacon in a one-element set sends it down the single-beacon path of
                // handleBeaconsFound.
                Set<Beacon> rangedBeacons = new HashSet<>();
                rangedBeacons.add(beacon);
                handleBeaconsFound(rangedBeacons);
            }
        };
        /**
         * When true, whole ranging cycles are ignored; it is set while a session start or a picker
         * is in progress, and cleared by the completion and cancel paths.
         */
        volatile boolean stopNotifying = false;
        volatile boolean autoLaunchForbidden = false;
        /**
         * Counts name replies in handleMultipleBeacons, successful or not, so the picker opens
         * only after every lookup has answered.
         */
        volatile int multiBeaconCount = 0;
        // accessed in didRangeBeaconsInRegion method exclusively.
        final Set rangedBeacons = new HashSet();
        /**
         * nearBeacons holds beacons above the near threshold, which decide whether the running
         * session's hub is still close.
         */
        Set nearBeacons = new HashSet();
        final Set pendingBeacons = new HashSet();
        /**
         * Time of the last cycle that was acted on; fake-scan mode uses it to ignore brief empty
         * results.
         */
        long lastScanTime = 0L;

        private boolean containsSameBeacon(Collection<Beacon> rangedBeacons, Beacon targetBeacon) {
            if (rangedBeacons.size() <= 0) return false;
            // Besides exact equality, a ranged beacon matches when it has the target's third
            // identifier and a second identifier of 0: for a target with id3 7, a ranged beacon
            // with id2 0 and id3 7 matches whatever the target's id2 is.
            if (rangedBeacons.contains(targetBeacon)) return true;

            // Also match a ranged beacon that shares the target's getId3() identifier
            // and whose getId2() identifier is 0
            for (Beacon beacon : rangedBeacons) {
                if (beacon.getId3().equals(targetBeacon.getId3())) {
                    if (beacon.getId2().toInt() == 0) return true;
                }
            }
            return false;
        }

        /**
         * Pause notifying, query the names of the ranged beacons and let the user pick one.
         */
        private void handleMultipleBeacons(final Collection rangedBeacons) {
            Log.i(TAG, "more than one available beacon found.count=" + rangedBeacons.size());
            // Resets the reply counter, so a new batch never counts replies left over from an
            // earlier one.
            multiBeaconCount = 0;

            final ConcurrentHashMap namesMap = new ConcurrentHashMap();
            // Ranging stays suspended until a session starts or the user cancels, so the shared
            // rangedBeacons set is not cleared while replies are still arriving.
            suspendNotifying();

            for (final Beacon beacon : (Collection<Beacon>) rangedBeacons) {
                final String ip = HubUtil.getBeaconIp(beacon);
                Log.i(TAG, "handleMultiBeaconsFound.ip=" + ip);

                new HubNameTask(new DeviceNameCallback() {
                    @Override
                    public void onDeviceName(boolean okay, String name) {
                        multiBeaconCount++;
                        Log.i(TAG, "handleMultiBeaconsFound.GetNameTask.success?" + okay + ";name=" + name + ";count=" + multiBeaconCount);
                        if (okay) {
                            namesMap.put(beacon, name);
                        }
                        // For three beacons where two lookups succeed, the third reply makes the
                        // count 3, and a picker with two names opens; if no lookup succeeds,
                        // notifications resume instead.
                        if (multiBeaconCount == rangedBeacons.size()) {
                            Log.i(TAG, "namesMap=" + namesMap);
                            if (namesMap.size() != 0) {
                                showBeaconPicker(namesMap);
                            } else {
                                resumeNotifying();
                            }
                        }
                    }
                }).execute(ip);
            }
        }

        private void handleSingleBeacon(Beacon beacon) {
            Log.i(TAG, "One available beacon found: ;ip=" + HubUtil.getBeaconIp(beacon));

            // Notifications stay suspended until startSession fails or the session's connect
            // result arrives.
            suspendNotifying(); // stop monitoring for a while
            startSession(beacon, HubUtil.getBeaconIp(beacon));
        }

        private void handleBeaconsFound(Set rangedBeacons) {
            // session auto launch is disabled
            if (autoLaunchForbidden) {
                Log.i(TAG, "auto launch forbidden");
                return;
            }

            // HubViewCallback wasn't set up yet
            if (null == icaDownloader) {
                Log.e(TAG, "No ica downloader.");
                return;
            }

            // don't start session when HDX Session is already running.
            if (HubUtil.isProcessRunning(activity, "com.pelvaro.Receiver:wfica")) {
                Log.i(TAG, "HDX session is already running on this device.");
                toastMessage(activity.getString(StringIds.stringHdxAlreadyRunning));
                return;
            }

            // Callers never pass an empty set, so the else branch always receives two or more
            // beacons.
            if (rangedBeacons.size() == 1) {
                Beacon beacon = (Beacon) rangedBeacons.iterator().next();
                handleSingleBeacon(beacon);
            } else {
                handleMultipleBeacons(rangedBeacons);
            }
        }

        private void showBeaconPicker(Map namesMap) {
            // The array order fixes the mapping between dialog rows and beacons: the row index i
            // in onClick selects beacons[i].
            final Beacon[] beacons = (Beacon[]) (namesMap.keySet().toArray(new Beacon[namesMap.size()]));
            String[] items2 = new String[namesMap.size()];
            for (int i = 0; i < beacons.length; i++) {
                items2[i] = (String) namesMap.get(beacons[i]);
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(StringIds.stringSelectHub)
                    .setItems(items2, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Beacon beacon = beacons[i];
                            startSession(beacon, HubUtil.getBeaconIp(beacon));
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(StringIds.stringCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            resumeNotifying();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            resumeNotifying();
                        }
                    });

            // The dialog is shown in both modes; in fake-scan mode a notification is posted first.
            if (!fakeScan) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        builder.show();
                    }
                });
            } else {
                HubUtil.sendNotification(activity, activity.getString(StringIds.stringNotificationMessage), 2, true);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        builder.show();
                    }
                });
            }
        }

        /**
         * Called with the result of each ranging cycle.
         */
        @Override
        public void didRangeBeaconsInRegion(Collection beacons, Region region) {
            Log.i(TAG, "didRangeBeaconInRegion.in" + ".beacons size=" + beacons.size()
                    + ";stopNotifying=" + stopNotifying + ";pending beacons=" + pendingBeacons.size());
            // While suspended, results are dropped entirely, including session countdowns and
            // BeaconList updates.
            if (stopNotifying) return;
            // The sets are reused across cycles, so they are cleared before BeaconList refills
            // them.
            rangedBeacons.clear();
            nearBeacons.clear();

            if (beacons.size() > 0) {
                lastScanTime = System.currentTimeMillis();
                BeaconList.updateHubList(beacons, rangedBeacons, nearBeacons, pendingBeacons, rssiThreshold, nearRssiThreshold, beaconCallback);
                // QR sessions ignore ranging. A beacon session whose hub is still among the near
                // beacons refreshes its countdown; otherwise a non-empty cycle counts down by 2,
                // and an empty cycle, further below, counts down by 1.
                if (hasActiveSession()) {
                    if (hubSession.isViaQrCode()) {
                        return;
                    } else if (containsSameBeacon(nearBeacons, hubSession.getBeacon())) {
                        // session beacon still nearby, refresh the countdown
                        hubSession.refreshCountdown();
                    } else {
                        // decrease pending counter.
                        hubSession.countDown(2);
                    }
                } else if (rangedBeacons.size() > 0 && autoLaunchEnabled) {
                    // only action is to launch session.
                    handleBeaconsFound(rangedBeacons);
                }
            } else if (fakeScan && System.currentTimeMillis() - lastScanTime < 3000L) {
                // empty result within 3 sec. in fake scan mode, do nothing
                Log.i(TAG, "didRangeBeaconInRegion.fake scan result.");
                // In fake-scan mode an empty result arriving within 3000 ms of the previous cycle
                // is ignored, and lastScanTime moves forward; for example, empty cycles at 2 s and
                // 4 s after a hit at 0 are both ignored, because each gap is under 3 s.
                lastScanTime = System.currentTimeMillis();
                return;
            } else {
                lastScanTime = System.currentTimeMillis();
                // A real empty cycle lowers a beacon session's counter by only 1, less than the 2
                // taken when other beacons are seen.
                if (hasActiveSession() && !hubSession.isViaQrCode()) {
                    // no beacon found, decrease pending counter.
                    hubSession.countDown(1);
                }
            }
        }

        void allowAutoLaunch() {
            // Called by the timer from scheduleScanResume once the block after a clean stop
            // expires.
            autoLaunchForbidden = false;
        }

        void forbidAutoLaunch() {
            autoLaunchForbidden = true;
        }

        void resumeNotifying() {
            // Called after a failed start, a cancelled picker or a connect result, so later
            // ranging cycles are processed again.
            stopNotifying = false;
        }

        void suspendNotifying() {
            stopNotifying = true;
        }
    }
}
