/*
 * Tracks seamless host windows by host window ID in two static maps: windowStore holds a
 * TwiWindowInfo record per window built from host messages, and contextStore holds the ITwiWindow
 * activity windows currently open on the device. The TWIProcessor-backed instance methods create,
 * change and delete records, and addWindow launches a ReceiverViewActivityMultiWindow in its own
 * task for each visible record when isSessionSharingAppMultiWindowActive() holds, with
 * activatingHostIDs blocking a second launch for the same ID. A splash covers the wait until the
 * first window record arrives and is closed when one is added. That first window also starts a
 * once-only monitor loop that disconnects the session after ten idle one-second ticks. A pending
 * session size change raised by setIsACRConnecting is flushed on the next addWindow.
 */
package com.pelvaro.client.module.vd.twi.twiWindowManager;

import app.receiver.ReceiverViewUtils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.client.module.vd.twi.TWIProcessor;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiChangeWindowData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewWindowData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewWindowDataV2;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiWindowRegion;
import com.pelvaro.client.sessionmanager.SessionInfo;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.hdx.client.gui.ReceiverViewActivityMultiWindow;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SplashScreen;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.hdx.client.util.VdaOS;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.util.LogFacade;

import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentMap;

/**
 * All state except the processor is static, so every instance reads and writes the same stores;
 * the processor is only used to send requests back to the host.
 */
public class TwiWindowManager {

    private static final String TAG = "Seamless-TwiWindowManager";

    /**
     * Counted in monitor ticks; each tick is scheduled 1000 ms after the last, so ten ticks is
     * about ten seconds with no open window.
     */
    public static final int MAX_NONE_VISIBLE_WINDOW_SECONDS = 10;

    /**
     * Intent extra keys written on the launch intents built in createActivityWindow and
     * createTwiSplashWindowIfApplicable.
     */
    public static final String EXTRA_TWI_WINDOW = "TWI_WINDOW";
    public static final String EXTRA_TWI_SPLASH = "TWI_SPLASH";
    public static final String EXTRA_TWI_WINDOW_HOST_ID = "TWI_WINDOW_HOST_ID";
    public static final String EXTRA_TWI_WINDOW_APP_NAME = "TWI_WINDOW_APP_NAME";

    /**
     * 1000 * 60 * 3 = 180000 ms, i.e. three minutes before the monitor loop's first tick.
     */
    public static final int APP_INIT_TIMEOUT = 1000 * 60 * 3;

    /**
     * Runnables posted here run on the UI thread, where activity launches and finish() calls are
     * made.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Can be swapped wholesale through setWindowStore, so callers holding an earlier
     * getWindowStore() result keep the old map.
     */
    private static Map<Long, TwiWindowInfo> windowStore = new ConcurrentHashMap<>();

    private static ConcurrentMap<Long, ITwiWindow> contextStore = new ConcurrentHashMap<>(); // Keep records of currently existing window activities.
    /**
     * This class only ever adds to the deque; any removal has to go through the reference returned
     * by getActivatingHostIDs.
     */
    private static Deque activatingHostIDs = new ConcurrentLinkedDeque(); // Host IDs of app windows being activated.

    private static AppCompatActivity currentActivity = null;

    /**
     * Raised by setIsACRConnecting(true) and consumed by flushPendingSessionSizeChange on the next
     * addWindow.
     */
    static boolean needsSessionSizeChange = false;
    private static boolean isACRConnecting = false;

    /**
     * Run by requestFullScreenSessionSizeChange; while null, that request does nothing.
     */
    private static Runnable sessionSizeChangeRunnable = null;

    static boolean isDexMode = false; // This is the abstracted data from SessionInfo.
    private static boolean isTwiModeEnabled = false; // This is the abstracted data from SessionInfo.
    /**
     * Once set, initSessionSharingAppMultiWindowFeatureFlag returns early and
     * initAndCreateTwiSplashWindowIfApplicable stops copying mode values from SessionInfo.
     */
    private static boolean isSessionSharingAppMultiWindowFeatureFlagInit = false;
    private static boolean isSessionSharingAppMultiWindowFeatureEnabled = false;

    /**
     * One-shot callback: showDialogPopup runs it once and clears it.
     */
    static Runnable dialogPopup = null;

    private static ITwiSplash twiSplash = null;

    /**
     * Consecutive monitor ticks with no activity window and no ACR connection; reset to zero on
     * any other tick.
     */
    private static int noneVisibleWindowSeconds;
    /**
     * Set once and never cleared in this class, so the monitor loop is started at most once per
     * process.
     */
    private static boolean isMonitoringWindowStatus = false;

    private TWIProcessor processor;

    /**
     * Returns the live map, so changes made through it affect every lookup here.
     */
    public static Map<Long, TwiWindowInfo> getWindowStore() {
        return TwiWindowManager.windowStore;
    }

    /**
     * Duplicate host IDs are ignored: the first record for an ID stays until deleteWindow removes
     * it. addWindow may also launch the activity window.
     */
    public void createWindow(TwiNewWindowData data, boolean isMenu) {
        long hostID = data.hostID;
        if (!windowStore.containsKey(hostID)) {
            TwiWindowInfo twiWindow = new TwiWindowInfo(this.processor,data, isMenu);
            addWindow(twiWindow);
            LogFacade.debug(TAG, "create WindowId=" + hostID + " process=" + twiWindow.getProcessID() + " name=[" + twiWindow.getWindowName() + "] isMenu=" + isMenu + "position:"+twiWindow.getPosition().toString());
        }
    }

    /**
     * Yields null for an unknown ID, the same as a plain get on the map.
     */
    public static TwiWindowInfo getWindowStore(long hostId) {
        return getWindowStore().containsKey(hostId) ? getWindowStore().get(hostId) : null;
    }

    /**
     * Same flow as the V1 overload, but isMenu is only logged and not passed to the TwiWindowInfo
     * constructor.
     */
    public void createWindow(TwiNewWindowDataV2 data, boolean isMenu) {
        long hostID = data.hostID;
        if (!windowStore.containsKey(hostID)) {
            TwiWindowInfo twiWindow = new TwiWindowInfo(this.processor,data);
            addWindow(twiWindow);
            LogFacade.debug(TAG, "create WindowId=" + hostID + " process=" + twiWindow.getProcessID() + " name=[" + twiWindow.getWindowName() + "] isMenu=" + isMenu + " position:"+twiWindow.getPosition().toString());
        }
    }

    /**
     * Clears the shared static map, so creating a manager drops every record left by an earlier
     * instance.
     */
    public TwiWindowManager(TWIProcessor processor) {
        TwiWindowManager.windowStore.clear();

        this.processor = processor;
    }

    /**
     * Focus handling is left to the record; false means the ID is unknown.
     */
    public static boolean activateWindow(long hostid) {
        if (windowStore.containsKey(hostid)) {
            TwiWindowInfo twiWindow = windowStore.get(hostid);
            twiWindow.setFocus();
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the record is a popup, its owner record exists, and that owner has an
     * open activity window. For example, popup 7 owned by 3 with 3 in contextStore leads to
     * contextStore.get(3).attachPopup(7).
     */
    public static boolean attachAsPopupIfRequired(Long hostId) {
        if (!windowStore.containsKey(hostId)) {
            return false;
        }

        TwiWindowInfo windowInfo = windowStore.get(hostId);
        if (!windowInfo.isPopup()) {
            return false;
        }

        TwiWindowInfo hostOwner = getHostOwner(hostId);
        if (hostOwner == null) {
            return false;
        }
        Long hostOwnerId = hostOwner.getHostID();

        if (!contextStore.containsKey(hostOwnerId)) {
            return false;
        }

        ITwiWindow parentWindow = contextStore.get(hostOwnerId);
        parentWindow.attachPopup(hostId);
        return true;
    }

    /**
     * The null check sits inside the posted runnable, so it reads currentActivity when the main
     * thread runs it, not at call time.
     */
    public static void bringCurrentActivityToFront() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (currentActivity != null) {
                ReceiverViewUtils.bringActivityToFront(currentActivity);
            }
        });
    }

    /**
     * Only existing activity windows are raised; false means none is open for the ID.
     */
    public static boolean checkAndBringActivityToFront(Long hostId) {
        if (contextStore.containsKey(hostId)) {
            contextStore.get(hostId).bringToFront();
            return true;
        }
        return false;
    }

    /**
     * Finishes activity windows whose host ID no longer has a record. Windows with a null activity
     * are skipped, and contextStore entries are not removed here.
     */
    public static void checkAndCloseRedundantWindow() {
        Collection<ITwiWindow> windows = contextStore.values();
        for (ITwiWindow window : windows) {
            if (windowStore.containsKey(window.getHostId())) {
                continue;
            }

            if (window.getWindowActivity() != null) {
                window.getWindowActivity().finish();
            }
        }
    }

    /**
     * Relaunches visible records that have no activity window, starting them on the calling thread
     * (isImmediate true). Repeat launches are blocked by activatingHostIDs inside
     * createActivityWindow.
     */
    public static void checkAndOpenMissingWindow() {
        Collection<TwiWindowInfo> windows = windowStore.values();
        for (TwiWindowInfo window : windows) {
            if (window.isVisible() && !contextStore.containsKey(window.getHostID())) {
                TwiWindowManager.createActivityWindow(window, SessionManager.getInstance().getContext(), ActivityOptions.makeBasic(), true);
            }
        }
    }

    /**
     * The check uses exact class equality, so only a splash of the SplashScreen class itself is
     * closed, not a subclass.
     */
    public static void closeProgressSplash() {
        if (TwiWindowManager.twiSplash != null && TwiWindowManager.twiSplash.getClass().equals(SplashScreen.class)) {
            TwiWindowManager.closeSplash();
        }
    }

    /**
     * Nulling the field after close makes a second call a no-op.
     */
    public static void closeSplash() {
        if (twiSplash != null) {
            LogFacade.infoPrefixed(TAG, "SSMW_", "Close Splash");

            twiSplash.close();
            setTwiSplash(null);
        }
    }

    /**
     * Closing is delegated to the record; the record stays in windowStore until deleteWindow
     * removes it.
     */
    public static boolean closeWindow(long hostId) {
        if (windowStore.containsKey(hostId)) {
            TwiWindowInfo window = windowStore.get(hostId);
            window.closeWindow();
            return true;
        }
        return false;
    }

    /**
     * synchronized makes the contains-then-add on activatingHostIDs atomic across callers. true
     * means a launch was started or posted, not that the activity exists yet.
     */
    public static synchronized boolean createActivityWindow(TwiWindowInfo window, Context context, ActivityOptions options, boolean isImmediate) {
        try {
            LogFacade.infoPrefixed(TAG, "SSMW_", "create activity window: " + window.getHostID() + " " + window.getAppName());
            Rect rect = window.getPositionNRect();
            LogFacade.debugPrefixed(TAG, "SSMW_", "create activity window - name: " + window.getWindowName());
            LogFacade.debugPrefixed(TAG, "SSMW_", "create activity window - rect: " + rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom);

            // Checks run in order: not visible, then zero width or height, then right or bottom
            // negative. Only after those does a negative left or top get replaced with a fixed
            // bounds rect.
            if (!window.isVisible()) {
                LogFacade.infoPrefixed(TAG, "SSMW_", "create activity window - rect: not visible");
                return false;
            }
            if (rect.width() == 0 || rect.height() == 0) {
                LogFacade.infoPrefixed(TAG, "SSMW_", "create activity window - rect: window size too small");
                return false;
            }
            if (rect.right < 0 || rect.bottom < 0) {
                LogFacade.infoPrefixed(TAG, "SSMW_", "create activity window - rect: invalid");
                return false;
            }
            // Example: (-50,10,700,500) passes the earlier checks because right and bottom are
            // non-negative, then becomes (200,200,1000,800), an 800x600 window.
            // (-900,-900,-100,-100) is rejected earlier by right < 0.
            if (rect.left < 0 || rect.top < 0) {
                LogFacade.infoPrefixed(TAG, "SSMW_", "create activity window - rect: window position has negative value");
                rect.left = 200;
                rect.top = 200;
                rect.right = 1000;
                rect.bottom = 800;
            }

            // The launch bounds are the initial window rectangle the system gives the new activity
            // when it supports freeform windows.
            options.setLaunchBounds(rect);

            Intent intent = new Intent(context, ReceiverViewActivityMultiWindow.class);
            intent.putExtra("isMultiWindow", true);
            intent.putExtra(EXTRA_TWI_WINDOW, true);
            intent.putExtra(EXTRA_TWI_WINDOW_HOST_ID, window.getHostID());
            intent.putExtra(EXTRA_TWI_WINDOW_APP_NAME, window.getWindowName());
            // Flags needs to create separate task and start a new activity record.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            /**
             * Create an activity window only if there is no existing app window of the same hostID and it is
             * not already being activated.
             */
            if (contextStore.containsKey(window.getHostID())) {
                // An activity window already open for this ID means there is nothing to launch.
                return false;
            }

            // A launch already scheduled but not yet registered in contextStore also blocks this
            // one; the ID is then recorded before the launch is issued.
            if (activatingHostIDs.contains(window.getHostID())) {
                return false;
            }
            activatingHostIDs.add(window.getHostID());

            // Immediate launches run on the caller's thread. Otherwise the launch is posted to the
            // main looper and runs after the current main-thread message.
            if (isImmediate) {
                startWindowActivity(window.getHostID(), context, intent, options);
            } else {
                mainHandler.post(() -> {
                    startWindowActivity(window.getHostID(), context, intent, options);
                });
            }

            return true;

        } catch (Exception e) {
            // Any failure while building the launch is logged and reported as false.
            LogFacade.errorPrefixed(TAG, "SSMW_", "create activity window failed", e);
            return false;
        }
    }

    /**
     * Returns false without starting anything when the multi-window mode is inactive; otherwise it
     * launches the given intent flagged as a splash with zero-sized bounds and records analytics.
     */
    public static boolean createTwiSplashWindowIfApplicable(Application app, Intent intent, ActivityOptions activityOptions) {

        if (!isSessionSharingAppMultiWindowActive()) {
            return false;
        }

        LogFacade.infoPrefixed(TAG, "SSMW_", "create TWI splash window if applicable: Create Twi Splash Window.");

        intent.putExtra(EXTRA_TWI_SPLASH, true);
        activityOptions.setLaunchBounds(new Rect(0, 0, 0, 0));
        app.startActivity(intent, activityOptions.toBundle());

        TapAnalytics.sendLaunchSessionMultiWindow();

        return true;
    }

    /**
     * Returns the first record whose owner matches. Map iteration order is unspecified, so with
     * several matches which one is returned is not fixed.
     */
    public static TwiWindowInfo findPopupWindowInfo(Long owenrId) {
        Collection<TwiWindowInfo> windows = windowStore.values();
        for (TwiWindowInfo window : windows) {
            if (window.getHostOwner() == owenrId) {
                return window;
            }
        }
        return null;
    }

    /**
     * The record is always stored; launching only happens when the mode is active. The pending
     * size change is flushed before the launch, and the splash is closed and monitoring started
     * only when a visible window is launched.
     */
    static void addWindow(TwiWindowInfo windowInfo) {
        windowStore.put(windowInfo.getHostID(), windowInfo);

        if (!isSessionSharingAppMultiWindowActive()) {
            return;
        }

        LogFacade.infoPrefixed(TAG, "SSMW_", "add window: Put TwiWindowInfo " + windowInfo.getHostID() + " " + windowInfo.getAppName());
        LogFacade.debugPrefixed(TAG, "SSMW_", "add window - visible: " + windowInfo.visible);
        flushPendingSessionSizeChange();

        if ((windowInfo.visible) && !contextStore.containsKey(windowInfo.getHostID())) {
            createActivityWindow(windowInfo, SessionManager.getInstance().getContext(), ActivityOptions.makeBasic(), false);
            closeSplash();
            startMonitoringWindowStatus();
        }
    }

    /**
     * Returns the live deque, not a copy.
     */
    public static Deque getActivatingHostIDs() {
        return activatingHostIDs;
    }

    /**
     * Yields an empty string for an unknown ID.
     */
    public static String getAppName(long hostid) {
        if (getWindowStore().containsKey(hostid)) {
            return getWindowStore().get(hostid).getAppName();
        }
        return "";
    }

    public static ConcurrentMap<Long, ITwiWindow> getContextStore() {
        return contextStore;
    }

    public static AppCompatActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Returns the owner record only when both the window and its owner ID are present in
     * windowStore.
     */
    public static TwiWindowInfo getHostOwner(long hostId) {
        if (!windowStore.containsKey(hostId)) {
            return null;
        }
        TwiWindowInfo twiWindowInfo = windowStore.get(hostId);
        Long hostOwnerId = twiWindowInfo.getHostOwner();
        return windowStore.containsKey(hostOwnerId) ? windowStore.get(hostOwnerId): null;
    }
    public static boolean getIsACRConnecting() {
        return isACRConnecting;
    }

    public static boolean getIsDexModeEnabled() {
        return isDexMode;
    }

    public static ITwiSplash getTwiSplash() {
        return twiSplash;
    }

    private HashMap<String, Parcelable> getWinParcelable(TwiWindowInfo twiWindow) {
        HashMap<String, Parcelable> winParcelable = new HashMap<>();

        return winParcelable;
    }

    /**
     * Unknown IDs yield a new Rect with all four edges zero.
     */
    public static Rect getWindowRect(Long hostId) {
        if (windowStore.containsKey(hostId)) {
            TwiWindowInfo windowInfo = windowStore.get(hostId);
            return windowInfo.getPositionNRect();
        }
        return new Rect();
    }

    /**
     * The first tick waits APP_INIT_TIMEOUT (three minutes), then each tick reschedules itself
     * every 1000 ms.
     */
    static void startMonitoringWindowStatus(){
        if(!isMonitoringWindowStatus){
            isMonitoringWindowStatus = true;
            mainHandler.postDelayed(()->{
                monitorTwiWindowStatus();
            },APP_INIT_TIMEOUT);
        }
    }

    /**
     * Returns quietly if the record was deleted before this ran. An unchanged rect sends no
     * position update and skips the size-change runnable.
     */
    static void applyWindowRectIfChanged(Long hostId, Rect rect, Runnable sessionSizeChangeRunnable){
        TwiWindowInfo twiWindowInfo = windowStore.get(hostId);
        if (twiWindowInfo == null) {
            return;
        }

        final Rect oldRect = twiWindowInfo.getPositionNRect();
        if (!oldRect.equals(rect)) {
            applyWindowRect(hostId, rect, twiWindowInfo, oldRect, sessionSizeChangeRunnable);
        }
    }

    /**
     * Before the flag is initialised, DeX and TWI mode are copied from sessionInfo; afterwards
     * they are only logged, so only the setters change them. A splash is created only when the
     * mode is active, at least one activity window exists, and no splash is held.
     */
    public static boolean initAndCreateTwiSplashWindowIfApplicable(Activity activity, SessionInfo sessionInfo) {
        if (isSessionSharingAppMultiWindowFeatureFlagInit) {
            LogFacade.info(TAG, "init and create splash window if applicable, is on DeX screen: " + sessionInfo.isDexModeEnabled() + ", TWI mode(ignore): " + sessionInfo.isTwiModeEnabled());
        } else {
            TwiWindowManager.isDexMode = sessionInfo.isDexModeEnabled();
            TwiWindowManager.isTwiModeEnabled = sessionInfo.isTwiModeEnabled();
            LogFacade.info(TAG, "init and create splash window if applicable, is on DeX screen: " + TwiWindowManager.isDexMode + ", TWI mode: " + TwiWindowManager.isTwiModeEnabled);
        }

        TwiWindowManager.initSessionSharingAppMultiWindowFeatureFlag();

        if (TwiWindowManager.isSessionSharingAppMultiWindowActive() && !TwiWindowManager.contextStore.isEmpty() && TwiWindowManager.getTwiSplash() == null) {
            LogFacade.infoPrefixed(TAG, "SSMW_", "init and create splash window if applicable: Create TwiSplashContext for launcher.");

            TwiWindowManager.setTwiSplash(new SplashScreen(activity));
            getTwiSplash().prepare();
            return true;
        }
        return false;
    }

    /**
     * Runs its body once: it enables the feature and marks it initialised, and later changes come
     * only through setIsSessionSharingAppMultiWindowFeatureEnabled.
     */
    public static void initSessionSharingAppMultiWindowFeatureFlag() {
        if (isSessionSharingAppMultiWindowFeatureFlagInit) {
            return;
        }
        isSessionSharingAppMultiWindowFeatureEnabled = true;
        LogFacade.infoPrefixed(TAG, "SSMW_", "Session sharing multi-window flag state: " + isSessionSharingAppMultiWindowActive());
        isSessionSharingAppMultiWindowFeatureFlagInit = true;
    }

    /**
     * All four conditions must hold. For example, DeX on, TWI on and the feature enabled with a
     * Linux VDA still gives false.
     */
    public static boolean isSessionSharingAppMultiWindowActive() {
        return isDexMode && isTwiModeEnabled && isSessionSharingAppMultiWindowFeatureEnabled &&
                SessionInfo2.getInstance().getVdaOs() != VdaOS.Linux; // TWI session launcher is not available for Linux VDA.
    }

    /**
     * The contextStore check is repeated here because a posted launch can run after an activity
     * window for the same ID has registered. Analytics are sent only if startActivity does not
     * throw.
     */
    static void startWindowActivity(Long hostId, Context context, Intent intent, ActivityOptions options){
        try {
            if (contextStore.containsKey(hostId)) {
                return;
            }

            context.startActivity(intent, options.toBundle());

            TapAnalytics.sendOpenTwiWindow();
            TapAnalytics.sendNamedEvent(TapEventName.FEATURE_APPEXP_MULTIWINDOW);

        } catch (Exception e) {
            LogFacade.errorPrefixed(TAG, "SSMW_", "start activity: start activity failed", e);
        }
    }

    /**
     * Logs a resize when the size changed, or a move when only the origin changed. It then updates
     * the record's C2H position and position rect and runs the supplied runnable, which must be
     * non-null.
     */
    static void applyWindowRect(Long hostId, Rect rect, TwiWindowInfo twiWindowInfo, Rect rectOld, Runnable sessionSizeChangeRunnable){
        if (rectOld.width() != rect.width() || rectOld.height() != rect.height()) {
            LogFacade.infoPrefixed(TAG, "SSMW_", "Resize window " + hostId + " rect width, height to: " + rect.width() + ", " + rect.height());
        } else if (rectOld.left != rect.left || rectOld.top != rect.top) {
            LogFacade.infoPrefixed(TAG, "SSMW_", "Move window " + hostId + " rect to: " + rect.left + ", " + rect.top);
        }

        LogFacade.debugPrefixed(TAG, "SSMW_", "Update window " + hostId + " rect: " + rect);

        twiWindowInfo.setC2HPosition(rect);
        twiWindowInfo.changePositionRect(new TwiRect(rect));

        sessionSizeChangeRunnable.run();
    }

    /**
     * Clears the pending flag after the request, so each raised flag triggers at most one size
     * change.
     */
    static void flushPendingSessionSizeChange() {
        if (needsSessionSizeChange) {
            requestFullScreenSessionSizeChange();
            needsSessionSizeChange = false;
        }
    }

    /**
     * false means the ID is unknown and no minimize message was sent.
     */
    public static boolean minimizeWindow(long hostId) {
        if (windowStore.containsKey(hostId)) {
            TwiWindowInfo window = windowStore.get(hostId);
            window.sendMinimizeMessage();
            return true;
        }
        return false;
    }

    /**
     * Each tick first lets SessionUiController exit if disconnected. With ACR not connecting and
     * no activity windows for ten straight ticks, the counter reaches 10 >=
     * MAX_NONE_VISIBLE_WINDOW_SECONDS and the session is disconnected.
     */
    public static void monitorTwiWindowStatus() {
        SessionUiController.getInstance().exitIfDisconnected();

        if (!TwiWindowManager.getIsACRConnecting() && (contextStore.size() == 0)) {
            noneVisibleWindowSeconds++;
        } else {
            if (noneVisibleWindowSeconds > 0) {
                noneVisibleWindowSeconds = 0;
            }
        }

        if (noneVisibleWindowSeconds >= MAX_NONE_VISIBLE_WINDOW_SECONDS) {
            LogFacade.infoPrefixed(TAG, "SSMW_", "Disconnect Session as no visible app window for after " + MAX_NONE_VISIBLE_WINDOW_SECONDS + " seconds.");
            SessionUiController.getInstance().setForegroundActivity(null);
            SessionUiController.getInstance().disconnect();
        }

        mainHandler.postDelayed(()->{
            monitorTwiWindowStatus();
        },1000);
    }

    /**
     * true reflects the map at call time; the posted runnable looks the window up again when it
     * runs on the main thread.
     */
    public static boolean removeActivityWindow(long hostId) {
        if (contextStore.containsKey(hostId)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                contextStore.get(hostId).getWindowActivity().finish();
            });
            return true;
        }
        return false;
    }

    /**
     * Runs the stored full-screen size-change callback if one is set.
     */
    public static void requestFullScreenSessionSizeChange() {
        if (sessionSizeChangeRunnable != null) {
            sessionSizeChangeRunnable.run();
        }
    }

    /**
     * Replaces the shared map reference; references obtained earlier from getContextStore keep
     * pointing at the old map.
     */
    public static void setContextStore(ConcurrentMap<Long, ITwiWindow> contextStore) {
        TwiWindowManager.contextStore = contextStore;
    }

    public static void setCurrentActivity(AppCompatActivity currentActivity) {
        TwiWindowManager.currentActivity = currentActivity;
    }

    public static void setDialogPopup(Runnable dialogPopup) {
        TwiWindowManager.dialogPopup = dialogPopup;
    }

    /**
     * Passing true also marks a session size change as pending; passing false leaves any pending
     * flag as it is.
     */
    public static void setIsACRConnecting(boolean isACRConnecting) {
        TwiWindowManager.isACRConnecting = isACRConnecting;

        if (isACRConnecting) {
            needsSessionSizeChange = true;
        }
    }

    public static void setIsDexModeEnabled(boolean isDexModeEnabled) {
        TwiWindowManager.isDexMode = isDexModeEnabled;
    }

    public static void setIsSessionSharingAppMultiWindowFeatureEnabled(boolean isFeatureEnabled) {
        TwiWindowManager.isSessionSharingAppMultiWindowFeatureEnabled = isFeatureEnabled;
    }

    public static void setIsTwiModeEnabled(boolean isTwiModeEnabled) {
        TwiWindowManager.isTwiModeEnabled = isTwiModeEnabled;
    }

    public static void setSessionSizeChangeRunnable(Runnable sessionSizeChangeRunnable) {
        TwiWindowManager.sessionSizeChangeRunnable = sessionSizeChangeRunnable;
    }

    public static void setTwiSplash(ITwiSplash twiSplash) {
        TwiWindowManager.twiSplash = twiSplash;
    }

    public static void setWindowStore(Map<Long, TwiWindowInfo> windowStore) {
        TwiWindowManager.windowStore = windowStore;
    }

    /**
     * Runs the stored callback at most once, then drops it.
     */
    public static void showDialogPopup() {
        if (dialogPopup != null) {
            LogFacade.infoPrefixed(TAG, "SSMW_", "show dialog popup: Show permission dialog.");
            dialogPopup.run();
            dialogPopup = null;
        }
    }

    /**
     * The update is posted to the caller's handler. true means the record existed at call time; a
     * record deleted before the post runs is handled by the null check in
     * applyWindowRectIfChanged.
     */
    public static boolean updateWindowRect(Handler wManghandler, Long hostId, Rect rect, Runnable sessionSizeChangeRunnable) {
        if (!windowStore.containsKey(hostId)) {
            return false;
        }

        wManghandler.post(()->{
            applyWindowRectIfChanged(hostId, rect, sessionSizeChangeRunnable);
        });
        return true;
    }

    /**
     * For an unknown ID, a mask of 0x3f (all six bits tested below, 0x1 through 0x20) carries a
     * full description, so a new record is created from it; any other mask asks the host to resend
     * the window. For a known ID, each set bit applies its part. For example, mask 0x09 = 0x8 |
     * 0x1 updates the position, then the name and title.
     */
    public void changeWindow(TwiChangeWindowData data) {
        if (!windowStore.containsKey(data.getHostID())) {
            if (data.getChangeMask() == 0x3f) {
                TwiNewWindowDataV2 data2 = new TwiNewWindowDataV2();
                data2.hostID = data.getHostID();
                data2.windowStyle = data.getWindowStyle();
                data2.exWindowStyle = data.getExWindowStyle();
                data2.position = data.getPosition();
                data2.clientRect = data.getClientRect();
                data2.hostOwner = data.getHostOwner();
                data2.windowName = data.getWindowName();

                createWindow(data2,false);

            } else {
                this.processor.sendResendWnd(data.getHostID());
            }
        } else {
            TwiWindowInfo window = windowStore.get(data.getHostID());

            // Bits 0x2 and 0x4 both apply the style and extended style together.
            if ((data.getChangeMask() & 0x2) != 0) {
                data.getWindowStyle();
                data.getHostID();
                window.setStyle(data.getWindowStyle(), data.getExWindowStyle());
            }

            if ((data.getChangeMask() & 0x4) != 0) {
                window.setStyle(data.getWindowStyle(), data.getExWindowStyle());
            }

            if ((data.getChangeMask() & 0x8) != 0) {
                LogFacade.debug(TAG,"change window position = " + data.getPosition().toString());
                window.changePositionRect(data.getPosition());
            }

            if ((data.getChangeMask() & 0x10) != 0) {
                LogFacade.debug(TAG, "clientRect window position = " + data.getClientRect().toString());
                window.changeClientRect(data.getClientRect());
            }

            if ((data.getChangeMask() & 0x20) != 0) {
            }

            // A name change also pushes the new name to the open activity's task description
            // through updateWindowTitle.
            if ((data.getChangeMask() & 0x1) != 0){
                window.changeWindowName(data.getWindowName());
                updateWindowTitle(window);
            }

            if (data.getPosition().getLeft() != 0 || data.getPosition().getTop() != 0 ||
                    data.getPosition().getRight() != 0 || data.getPosition().getBottom() != 0) {
            }
        }
    }

    public void changeWindowRegion(TwiWindowRegion data) {
    }

    /**
     * Only asks the host to close the window; the record is not removed here.
     */
    public void clientInitiatedClose(long hostID) {
        if (windowStore.containsKey(hostID)) {
            this.processor.closeC2HWindow(hostID);
        }
    }

    /**
     * Order: close the native window, drop the record, then post finish() for any activity window.
     * The activity's contextStore entry is not removed here.
     */
    public void deleteWindow(long hostID) {
        LogFacade.debug(TAG, "***********delete Window=" + hostID);
        if (windowStore.containsKey(hostID)) {
            TwiWindowInfo window = windowStore.get(hostID);
            window.closeNativeWindow();
            windowStore.remove(hostID);
            removeActivityWindow(hostID);
        }
    }

    /**
     * An unknown ID leaves windowInfo null and the call throws NullPointerException, so callers
     * must pass a stored ID.
     */
    public String getGroupID(long hostID) {
        TwiWindowInfo windowInfo = windowStore.get(hostID);
        return windowInfo.getGroupID();
    }

    /**
     * Same precondition as getGroupID: the ID must be in windowStore.
     */
    public long getProcessID(long hostID) {
        TwiWindowInfo windowInfo = windowStore.get(hostID);
        return windowInfo.getProcessID();
    }

    /**
     * Yields null for an unknown ID.
     */
    public TwiWindowInfo getWindowInfo(long hostID) {
        TwiWindowInfo windowInfo = windowStore.get(hostID);
        return windowInfo;
    }

    /**
     * Clears records only; open activity windows and contextStore are left untouched.
     */
    public void reset() {
        windowStore.clear();
    }

    /**
     * Does nothing when the mode is inactive or the window has no activity. Null or empty names
     * are skipped, and any exception is logged at debug level and swallowed.
     */
    public void updateWindowTitle(TwiWindowInfo twiWindowInfo) {
        // Set the window title through the activity's task description.
        if (!isSessionSharingAppMultiWindowActive()) {
            return;
        }

        if (contextStore.containsKey(twiWindowInfo.getHostID())) {
            try {
                Activity activity = contextStore.get(twiWindowInfo.getHostID()).getWindowActivity();
                String windowName = twiWindowInfo.getWindowName();
                if (activity != null && windowName != null && !windowName.isEmpty()) {
                    activity.setTaskDescription(new ActivityManager.TaskDescription(windowName));
                }
            } catch (Exception e) {
                LogFacade.debug(TAG, "Error updating window title for hostID: " + twiWindowInfo.getHostID() + ", " + e.getMessage());
            }
        }
    }
}
