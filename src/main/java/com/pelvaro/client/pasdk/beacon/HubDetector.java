/*
 * Watches for hub beacons over Bluetooth and turns a chosen hub, or an address read from a scanned
 * QR code, into a launched hub session. The constructor configures and binds the AltBeacon
 * manager. Once the service connects, RangeNotifierImpl receives each ranging result, sorts
 * beacons using the static enter and exit thresholds, and then either advances the running
 * session's out-of-range countdown or picks a hub to launch. Picking a hub records a
 * TargetedSession and starts an ICA download through the injected downloader. The result arrives
 * in onICAFileDownloaded or onICAFileDownloadFailure, which build the HubSession or resume
 * notification.
 */
package com.pelvaro.client.pasdk.beacon;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvaro.client.pasdk.R;
import com.pelvaro.client.pasdk.beacon.asynctasks.Callbacks;
import com.pelvaro.client.pasdk.beacon.asynctasks.GetNameTask;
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

public class HubDetector implements BeaconConsumer, IRanger {

    /**
     * Seconds between foreground scans, and also the countdown amount passed to the session when a
     * scan sees beacons but not the launched one. HALF_COUNTDOWN_STEP is 1 by integer division and
     * is passed when a scan sees nothing at all.
     */
    private static final int COUNTDOWN_STEP = 2;
    private static final int HALF_COUNTDOWN_STEP = COUNTDOWN_STEP / 2;

    private static final String TAG = "BeaconRanger";
    /**
     * Proximity identifier of the ranged region: only beacons whose first identifier equals this
     * value reach the notifier.
     */
    private static final String FIRST_ID = "43697472-6978-4875-3A29-6511BF3F3690";
    /**
     * Process name passed to HubUtil.isHDXSessionRunning; when that reports true, auto launch
     * stops and shows a toast.
     */
    private static final String HDXProcessName = "com.pelvaro.Receiver:wfica";

    /**
     * These are static and volatile because setHandFree and updateRssi change them without an
     * instance, and the running notifier reads them on its ranging callbacks. enterRegion and
     * exitRegion are handed to BeaconList.updateHubList as its two thresholds.
     */
    private static volatile boolean handFreeMode;
    private static volatile int enterRegion;
    private static volatile int exitRegion;

    private final Activity context;
    private final BeaconManager beaconManager;
    private FloatingActionButton fab;
    private RangeNotifierImpl notifier;
    /**
     * Read by ranging callbacks and replaced when an ICA file arrives, hence volatile.
     */
    private volatile IHubSession hubSession;
    private PowerManager.WakeLock wl;
    private IRanger.ICADownloader icaDownloader;

    /**
     * Non-null from the moment an ICA download is requested until its success or failure callback
     * clears it. While it is set, QR, beacon and favourite-hub launches all do nothing, so only
     * one download is in flight at a time.
     */
    private TargetedSession targetedSession;

    /**
     * Mirrors setBackgroundMode even before the manager is bound. The notifier reads it to filter
     * empty background scans and to post a notification before the choice dialog.
     */
    private boolean background;
    private boolean destroyed = false;

    private LogHelper.ILogger logger = LogHelper.getAndroidLogger(Log.INFO, TAG);

    private BeaconGestureListener beaconGestureListener;

    HubDetector(Activity context, final int enterRegion, final int exitRegion, boolean handFreeEnabled) {

        Log.i(TAG, "BeaconRanger.in");

        this.context = context;

        HubDetector.enterRegion = enterRegion;
        HubDetector.exitRegion = exitRegion;
        HubDetector.handFreeMode = handFreeEnabled;

        // get favorite hub's mac address from sharedPreference
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key yields an empty set, so BeaconList then starts with no favourite hubs.
        final Set<String> macSet = preferences.getStringSet("favorite_hub", new HashSet<String>());
        // cache the favorite hubs in memory
        BeaconList.setFavoriteHubs(macSet);

        // The parser added below must be registered before bind. In AltBeacon layout syntax it
        // requires bytes 2-3 to be 0215 and reads a 16-byte first identifier, two 2-byte
        // identifiers (getId2, getId3), a power byte and one data byte.
        beaconManager = BeaconManager.getInstanceForApplication(context);

        // Parser for the hub beacon layout:
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

        // Bluetooth scanning interval in milliseconds (15s)
        beaconManager.setBackgroundBetweenScanPeriod(15 * 1000);
        // Bluetooth scanning interval in milliseconds (2s)
        beaconManager.setForegroundBetweenScanPeriod(COUNTDOWN_STEP * 1000);

        // bind only registers this consumer; ranging starts in onBeaconServiceConnect, so notifier
        // stays null until the service connects.
        beaconManager.bind(this);

        beaconGestureListener = new BeaconGestureListener(context, this);
        background = false;

        // The wake lock is taken at construction and released only in unBindRanger.
        getWakeLock();

        // The floating button layout is inflated into the content view only when an earlier
        // detector has not already added it, so recreating the detector does not stack buttons.
        ViewGroup vg = context.findViewById(android.R.id.content);
        View fabView = vg.findViewById(R.id.fabContainer);
        if(fabView == null) {
            Log.i(TAG, "fabView doesn't exist.");
            fabView = View.inflate(context, R.layout.floatingbar, vg);
        } else {
            Log.i(TAG, "fabView already exists.");
        }

        fab = fabView.findViewById(R.id.wsh_fab);
        if(fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Start QR code scanning.
                    Log.i(TAG, "start to scan qr code.");
                    final IntentIntegrator integrator = new IntentIntegrator(context);
                    // The activity's result handler must use this request code to recognise the
                    // scan. It is a static field of the integrator, so it applies to every scan
                    // started afterwards.
                    IntentIntegrator.REQUEST_CODE = 6002;
                    integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                    integrator.setCaptureActivity(ScannerActivity.class);
                    integrator.setCameraId(0);
                    integrator.setBeepEnabled(false);
                    integrator.setBarcodeImageEnabled(true);
                    integrator.setOrientationLocked(true);
                    integrator.initiateScan();
                }
            });
        }

        // Location permission and the battery optimisation exemption are requested here, at
        // construction.
        HubUtil.requestLocationPermission(context);
        HubUtil.requestIgnoreBatteryOptimizations(context);
    }


    /**
     * Acquires a partial wake lock with no timeout, which keeps the CPU running with the screen
     * off. On M and later it only logs whether WAKE_LOCK is granted and does not gate acquisition
     * on it.
     */
    private void getWakeLock() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(TAG, "wake lock permission is granted?" + (context.checkSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED));
        }
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (powerManager !=null) {
            wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wsh Tag");
        }
        wl.acquire();
    }

    /**
     * True only when a session exists and reports itself launched, so it is safe to call before
     * any launch.
     */
    boolean isSessionLaunched() {
        return hubSession != null && hubSession.isSessionLaunched();
    }

    /**
     * BeaconManager calls this after bind succeeds. It registers the notifier and ranges the
     * FIRST_ID region, with the other two identifiers null so they match any value. A
     * RemoteException is only logged, and ranging then stays off.
     */
    @Override
    public void onBeaconServiceConnect() {
        Log.i(TAG, "onBeaconServiceConnect.in");
        notifier = new RangeNotifierImpl();
        beaconManager.addRangeNotifier(notifier);

        try {
            Region region = new Region("CTXHBRegion", Identifier.parse(FIRST_ID), null, null);
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            Log.e(TAG, "startRangingBeaconsInRegion.RemoteException");
        }
    }

    /**
     * BeaconConsumer plumbing: the manager binds and unbinds its scanning service through the
     * activity, so these calls delegate straight to it.
     */
    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        return context.bindService(intent, serviceConnection, i);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)  {
        return beaconGestureListener.onTouchEvent(e);
    }

    @Override
    public void setBackgroundMode(boolean background) {
        this.background = background;
        if(this.beaconManager.isBound(this))
            beaconManager.setBackgroundMode(background);
    }

    @Override
    public void setICADownloader(ICADownloader icaDownloader) {
        // The downloader is also published to ICADownloaderFactory so other code can reach the
        // same instance.
        this.icaDownloader = icaDownloader;
        ICADownloaderFactory.set(icaDownloader);
    }

    @Override
    public void onQRCodeScan(String content) {

        if(content == null) {
            showToast(R.string.cancelButtonToChoose);
            return;
        }

        String ip = HubUtil.parseIpFromQR(content);
        Log.i(TAG, "onQRCodeScan.content=" + content+";ipAddress="+ip);

        if (ip == null || ip.isEmpty()) {
            return;
        }

        if(HubUtil.isIPV4Address(ip) || HubUtil.isFQDNAddress(ip)) {

            // get resource title of the current store
            if (this.icaDownloader == null) return;
            // getCurrentResTitles is a pair: first is the store name and second is its list of
            // resource titles.
            String currentStore = (String) this.icaDownloader.getCurrentResTitles().first;
            List<String> resTitles = (List<String>) this.icaDownloader.getCurrentResTitles().second;
            if ("No_Store".equals(currentStore)) {
                Log.i(TAG, "please log in first.");
                return;
            }
            if(resTitles.isEmpty()) {
                Log.i(TAG, "no resource");
                return;
            }
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Uses the title saved for this store, or the first title when none is saved; with
            // titles [X, Y] and no saved key, X is used.
            String resourceTitle = preferences.getString(BeaconPreference.buildPreferenceKey(currentStore), resTitles.get(0));

            prepareQRSession(ip, resourceTitle);

        }
    }

    @Override
    public void unBindRanger() {
        Log.i(TAG, "onDestroy");

        if(destroyed)
            return;

        if(wl != null && wl.isHeld())
            wl.release();

        if(isSessionLaunched()) {
            stopSession(false);
        }

        beaconManager.unbind(this);
        beaconManager.removeRangeNotifier(notifier);

        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    static void setHandFree(boolean initREADYStatus) {
        HubDetector.handFreeMode = initREADYStatus;
    }

    /**
     * The new thresholds take effect on the next ranging result, because the notifier reads the
     * static fields each time.
     */
    static void updateRssi(int enter, int exit) {
        HubDetector.enterRegion = enter;
        HubDetector.exitRegion = exit;
    }

    @Override
    public void onICAFileDownloaded(String icaContent) {
        Log.i(TAG, "onICAFileDownloaded");
        if(context == null || context.isDestroyed() || destroyed)
            return;

        IHubSession.ConnectionListener connectionListener = new IHubSession.ConnectionListener() {
            @Override
            public void onLaunchEnd(boolean success, IHubSession.ConnectEvent connectEvt) {
                if(!success) {
                    showErrorMessages(connectEvt);
                }
                if(hubSession.isQRCodeSession()) ;
                else notifier.startNotify();
            }

            @Override
            public void onSessionStopped(boolean success) {
                if (success) {
                    // ignore the chosen beacon device and allow auto launch again after 15s.
                    forbidAutoLaunchForSeconds(15 * 1000L);
                }
            }
        };

        hubSession = new HubSession(targetedSession.throughQRCode, targetedSession.beacon, targetedSession.ip, context,
                connectionListener, targetedSession.resourceTittle, fab, logger);
        targetedSession = null;
        hubSession.launchSession(icaContent);
    }

    @Override
    public void onICAFileDownloadFailure(String errorMsg) {
        Log.e(TAG, "ICA file download failure." + "reason:" + errorMsg);
        showToast(R.string.errorMsgNoICAFile);
        if(targetedSession.throughQRCode)
            ;
        else
            notifier.startNotify();
        targetedSession = null;
    }

    void stopSession(boolean noWifiToExit) {
        if(hubSession != null) {
            hubSession.stopSession(noWifiToExit);
        }
    }

    /**
     * delay is in milliseconds, as Timer.schedule expects; 15 * 1000L blocks auto launch for 15 s.
     * Each call starts its own Timer, and nothing happens until the notifier exists.
     */
    private void forbidAutoLaunchForSeconds(final Long delay) {
        if(notifier != null) {
            notifier.forbidAutoLaunch();
            new Timer().schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            notifier.allowAutoLaunch();
                        }
                    }, delay
            );
        }
    }

    /**
     * Posted to the UI thread so that ranging and download callbacks can call it.
     */
    private void showToast(final String msg) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showToast(final int msgId) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msgId, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Maps launch failure events to toasts; any other event shows nothing.
     */
    private void showErrorMessages(IHubSession.ConnectEvent evt) {
        switch (evt) {
            case CANNOT_START_APP:
                showToast(R.string.errorStartFailed);
                break;
            case ILLEGAL_SSL_PORT:
                showToast(R.string.errorIllegalSSLPort);
                break;
            case CANNOT_GET_SSL_INFO:
                showToast(R.string.errorCannotGetSSLInfo);
                break;
            case SSLConnectionFailed:
                showToast(R.string.errorSSLHandshakeFailed);
                break;
            case SSLCertNotTrusted:
                showToast(R.string.errorSSLCertUntrusted);
                break;
            case InitSSLContextFailed:
                showToast(R.string.errorSSLContext);
                break;
            case IOExceptionWhenStart:
                showToast(R.string.errorIOException);
                break;
            case ICAFormatInvalid:
                showToast(R.string.errorICAFormatWrong);
                break;
            default:
                break;
        }
    }

    /**
     * A scan of the address the running session already uses is ignored, while a different address
     * stops that session first. If a download is pending the request is dropped; otherwise the QR
     * target is recorded and the download starts at once.
     */
    private void prepareQRSession(String ip, String resTitle) {
        if(isSessionLaunched()) {
            if (ip.equals(hubSession.getHubSessionIp())) {
                return;
            }
            stopSession(false);
        }
        if(targetedSession != null)
            return;
        targetedSession = new TargetedSession(ip, resTitle);
        // when qr code used, ica download shall be initiated right away.
        icaDownloader.startDownloadICA(false, resTitle);
        Log.i(TAG, "prepareQRSession for address="+ip + ";resTitle=" + resTitle);
    }

    /**
     * Each failed precondition throws SessionRoamException, which is caught below to resume
     * notification, since the callers stopped it before calling. On success notification stays
     * stopped until the download or launch result resumes it.
     */
    private void prepareBeaconSession(Beacon beacon, String ip) {

        try {
            if(isSessionLaunched()) {
                stopSession(false);
            }

            if (this.icaDownloader == null) {
                throw new SessionRoamException("ica downloader null");
            }
            // only when ica file is not downloaded, new beacon found should be handled.
            if (targetedSession != null) {
                throw new SessionRoamException("ica is being downloaded");
            }
            String currentStore = (String) this.icaDownloader.getCurrentResTitles().first;
            List<String> resTitles = (List<String>) this.icaDownloader.getCurrentResTitles().second;
            if ("No_Store".equals(currentStore)) {
                Log.i(TAG, "please log in first.");
                throw new SessionRoamException("please log in first");
            }
            if(resTitles.isEmpty()) {
                Log.i(TAG, "no resource");
                throw new SessionRoamException("no resource");
            }

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String resourceTitle = preferences.getString(BeaconPreference.buildPreferenceKey(currentStore), resTitles.get(0));

            targetedSession = new TargetedSession(beacon, ip, resourceTitle);
            icaDownloader.startDownloadICA(false, resourceTitle);

        } catch (SessionRoamException e) {
            notifier.startNotify();
        }
    }

    // Notifier used to get notified when beacons are found within the region.
    // Beacon objects represent hardware beacon transmitters
    private class RangeNotifierImpl implements RangeNotifier {

        /**
         * stopNotifying makes didRangeBeaconsInRegion ignore results entirely while a hub is being
         * chosen or prepared. autoLaunchForbidden blocks only prepareAutoLaunch, while ranging and
         * the countdown continue.
         */
        void stopNotify() {
            stopNotifying = true;
        }
        void startNotify() {stopNotifying = false;}
        void forbidAutoLaunch() {autoLaunchForbidden = true;}
        void allowAutoLaunch() {autoLaunchForbidden = false;}

        private volatile boolean stopNotifying = false;
        private volatile boolean autoLaunchForbidden = false;
        /**
         * Number of name lookups completed for the current multi-beacon batch.
         */
        private volatile int getNameCount = 0;

        /**
         * BeaconList.updateHubList fills these. enterBeacons are the auto-launch candidates and
         * notExitBeacons are checked for the launched hub; both are cleared at the start of each
         * result, while pendingBeacons carries over between results.
         */
        final Set<Beacon> enterBeacons = new HashSet<>();

        private Set<Beacon> notExitBeacons = new HashSet<>();
        final Set<Beacon> pendingBeacons = new HashSet<>();

        private long lastScanTime = 0L;

        /**
         * Called from BeaconList.updateHubList. A single favourite hub auto-launches only when
         * hand-free mode is off, no session is launched and no download is pending; in hand-free
         * mode enterBeacons drive launches instead.
         */
        final Callbacks.FavoriteHubCallback favoriteHubCallback = new Callbacks.FavoriteHubCallback() {
            @Override
            public void onFavoriteHubFound(Beacon hub) {
                // favorite hubs are only auto-launched here when hand-free mode is off
                if (handFreeMode) {
                    return;
                }
                if (isSessionLaunched()) return;
                if(targetedSession != null) {
                    return;
                }
                Set<Beacon> beacons = new HashSet<>();
                beacons.add(hub);
                prepareAutoLaunch(beacons);
            }
        };

        @Override
        public void didRangeBeaconsInRegion(final Collection<Beacon> beacons, Region region) {
            Log.i(TAG, "didRangeBeaconInRegion.in.beacons size=" + beacons.size() + ";stopNotifying=" + stopNotifying
                    + ";pending beacons=" + pendingBeacons.size());
            // While stopped, results are discarded completely, including the session countdown.
            if(stopNotifying) ;
            else {
                enterBeacons.clear();
                notExitBeacons.clear();

                if (beacons.size() <= 0) {
                    if(background) {
                        // In background an empty result arriving shortly after the previous scan
                        // is treated as a fake scan result and ignored.
                        long curTime = System.currentTimeMillis();
                        // Example: last scan at 10000 ms and an empty result at 11500 ms is
                        // ignored, with lastScanTime moving to 11500. A later empty result counts
                        // only once 3000 ms have passed since the previous result.
                        if(curTime - lastScanTime < 3000) {
                            Log.i(TAG, "didRangeBeaconInRegion.fake scan result.");
                            lastScanTime = curTime;
                            return;
                        }
                    }
                    lastScanTime = System.currentTimeMillis();
                    // An empty scan advances a beacon session's countdown by half a step; QR
                    // sessions are not tied to a beacon range.
                    if(isSessionLaunched() && !hubSession.isQRCodeSession()) {
                        hubSession.onLaunchedHubOutOfRange(HALF_COUNTDOWN_STEP);
                    }

                } else {
                    lastScanTime = System.currentTimeMillis();
                    BeaconList.updateHubList(beacons, enterBeacons, notExitBeacons, pendingBeacons, enterRegion,
                            exitRegion, favoriteHubCallback);
                    if (isSessionLaunched()) {
                        if(hubSession.isQRCodeSession()) ;
                        else {
                            // A launched hub still inside the exit threshold resets its countdown;
                            // otherwise it advances by a full step.
                            if (containsLaunchedBeacon(notExitBeacons, hubSession.getLaunchedBeacon()))
                                hubSession.onLaunchedHubReenterRange();
                            else // out of range for exit region
                                hubSession.onLaunchedHubOutOfRange(COUNTDOWN_STEP);
                        }
                    } else {
                        // With no session launched, auto launch from a plain scan happens only in
                        // hand-free mode.
                        if (enterBeacons.size() > 0 && handFreeMode) {
                            prepareAutoLaunch(enterBeacons);
                        }
                    }
                }
            }
        }

        /**
         * Checks run in order: the auto-launch block, a present downloader, then that no HDX
         * process is running. One candidate launches directly, while several go through name
         * lookup and a choice dialog.
         */
        private void prepareAutoLaunch(Set<Beacon> beacons) {

            if(autoLaunchForbidden) {
                Log.i(TAG, "auto launch forbidden");
                return;
            }
            if (icaDownloader == null) {
                Log.e(TAG, "No ica downloader.");
                return;
            }

            String hdxProcessName = HDXProcessName;
            if(HubUtil.isHDXSessionRunning(context, hdxProcessName)) {
                Log.i(TAG, "HDX session is already running on this device.");
                showToast(context.getString(R.string.toastMsgHDXSessionRunning));
                return;
            }

            if(beacons.size() == 1) {
                handleOneBeaconFound(beacons.iterator().next());
            } else {
                handleMultiBeaconsFound(beacons);
            }
        }

        /**
         * Notification stops first, so results that arrive during the download cannot start a
         * second launch.
         */
        private void handleOneBeaconFound(Beacon beacon) {
            Log.i(TAG, "One available beacon found: "+";ip=" + HubUtil.getBeaconIp(beacon));
            stopNotify();
            prepareBeaconSession(beacon, HubUtil.getBeaconIp(beacon));
        }

        /**
         * Starts one name lookup per beacon. When every lookup has completed, the successful names
         * go to the dialog; for example, 3 beacons with 2 names found show 2 choices. If none
         * succeed, notification simply resumes.
         */
        private void handleMultiBeaconsFound(final Collection<Beacon> beacons) {
            Log.i(TAG, "more than one available beacon found.count=" + beacons.size());

            // more than one high power beacon found.
            // show dialog to ask user to handle it manually

            getNameCount = 0;
            final ConcurrentHashMap<Beacon,String> namesMap = new ConcurrentHashMap<>();
            stopNotify();
            for(Beacon beacon: beacons) {
                String addr = HubUtil.getBeaconIp(beacon);
                Log.i(TAG, "handleMultiBeaconsFound.ip="+addr);

                GetNameTask getNameTask = new GetNameTask(new Callbacks.GetNameCallback() {
                    @Override
                    public void onComplete(boolean success, String name) {
                        getNameCount++;
                        Log.i(TAG, "handleMultiBeaconsFound.GetNameTask.success?"+success+";name="+name+";count="+getNameCount);
                        // A failed lookup still counts towards completion but leaves its beacon
                        // out of the choices.
                        if(success) namesMap.put(beacon, name);
                        if(getNameCount == beacons.size()) {
                            Log.i(TAG, "namesMap="+namesMap);
                            if(namesMap.size() == 0)
                                startNotify();
                            else
                                showChooseDialog(namesMap);
                        }
                    }
                });
                getNameTask.execute(addr);
            }

            return;
        }

        private void showChooseDialog(final Map<Beacon,String> map) {
            // beacons and names are parallel arrays, so the clicked index which selects the
            // matching beacon.
            final Beacon[] beacons = map.keySet().toArray(new Beacon[map.size()]);
            final String[] names = new String[map.size()];
            for(int i=0;i<beacons.length;i++) {
                names[i] = map.get(beacons[i]);
            }

            final AlertDialog.Builder chooseDialog =  new AlertDialog.Builder(context)
                    .setTitle(R.string.chooseDialogTitle)
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final Beacon beacon = beacons[which];
                            // If this selection fails a precondition, prepareBeaconSession resumes
                            // notification itself.
                            prepareBeaconSession(beacon, HubUtil.getBeaconIp(beacon));
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancelButtonToChoose, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startNotify();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            startNotify();
                        }
                    });

            if(!background) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chooseDialog.show();
                    }
                });
            } else {
                // notify the user while in background
                HubUtil.sendNotification(context, context.getString(R.string.notificationContent), 2, true);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chooseDialog.show();
                    }
                });
            }
        }

        private void filterBeaconList(Collection<Beacon> beacons,
                                                List<Beacon> enters, List<Beacon> exits) {
            for (Beacon beacon: beacons) {
                Log.i(TAG, "beacon.rssi="+beacon.getRssi()+";ip address="+ HubUtil.getBeaconIp(beacon));
                if(beacon.getRssi() > enterRegion && beacon.getId2().toInt()!=0) {
                    enters.add(beacon);
                }
                if(beacon.getRssi() > exitRegion) {
                    exits.add(beacon);
                }
            }
        }

        /**
         * Returns true if the launched hub itself is present, or if any beacon shares its third
         * identifier and has a second identifier of 0. Example: launched hub with id3 7, and a
         * beacon with id2 0 and id3 7, gives true. An empty collection gives false.
         */
        private boolean containsLaunchedBeacon(Collection<Beacon> beacons, Beacon launchedHub) {
            if(beacons.size() > 0) {
                if(beacons.contains(launchedHub)) return true;
                for(Beacon beacon: beacons) {
                    if(beacon.getId3().equals(launchedHub.getId3())) //same wsh
                        if(beacon.getId2().toInt() == 0) {
                            return true;
                        }
                }
            }
            return false;
        }
    }

    /**
     * The target awaiting its ICA download: a beacon with its address, or a QR address with beacon
     * null. throughQRCode tells them apart and decides whether notification resumes afterwards.
     */
    private class TargetedSession {

        private String resourceTittle;
        Beacon beacon;
        String ip;
        boolean throughQRCode;

        TargetedSession(Beacon beacon, String ip, String resourceTitle) {
            this.beacon = beacon;
            this.ip = ip;
            this.throughQRCode = false;
            this.resourceTittle = resourceTitle;
        }
        TargetedSession(String ip, String resourceTitle) {
            this.beacon = null;
            this.ip = ip;
            this.throughQRCode = true;
            this.resourceTittle = resourceTitle;
        }
    }
}
