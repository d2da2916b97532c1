/*
 * Static helpers for a session manager: choosing which receiver activity to start from intent
 * extras, scanning the package's activity list and its metadata flags to find the default process
 * or record session processes, launching activities, building toasts, handler threads and service
 * connections, and broadcasting to remote callbacks. The two activity-list scans share the same
 * loop shape but read different flags. The one piece of shared state is a flag that limits the
 * WebView data directory suffix to a single call per process. The handler thread returned here
 * must be started before a handler is built on it.
 */
package servicehelper;

import callbacks.BindingListener;
import callbacks.HandlerCallback;
import callbacks.ProcessVisitor;

import app.session2.ProcessUtils;
import jalmenix.ProcessRecord;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.webkit.WebView;
import android.widget.Toast;

import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.gui.ReceiverViewActivityMultiprocess;
import com.pelvaro.hdx.client.gui.ReceiverViewActivitySeparatedWindow;
import com.pelvaro.util.LogFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManagerUtil {
    /**
     * Set once the suffix call returns, so later calls skip the platform call.
     */
    static boolean dataDirectorySuffixSet;

    /**
     * Picks the separated-window activity only when both boolean extras are true; a missing extra
     * counts as false.
     */
    public static Class getReceiverActivityClass(Intent intent) {
        if (intent.getBooleanExtra("isMultiWindow", false) && intent.getBooleanExtra("SESSION_LAUNCHED_ON_DEX", false)) {
            return ReceiverViewActivitySeparatedWindow.class;
        }
        return ReceiverViewActivityMultiprocess.class;
    }

    public static int getCurrentPid() {
        return android.os.Process.myPid();
    }

    /**
     * Reads the package's activity list and returns the suffix-stripped process name of the first
     * activity whose metadata marks it as the default process; activities without metadata are
     * skipped, and it returns null when none match or the package is not found, which is logged.
     */
    public static String getSessionProcessName(SessionManager sessionManager) {
        String str = null;
        try {
            PackageManager packageManager = sessionManager.getContext().getPackageManager();
            ActivityInfo[] activityInfoArr = packageManager.getPackageInfo(sessionManager.getContext().getPackageName(), 16513).activities;
            for (int i = 0; i < activityInfoArr.length; i++) {
                ActivityInfo activityInfo = activityInfoArr[i];
                Bundle bundle = activityInfo.metaData;
                if (bundle != null) {
                    if (bundle != null) {
                        bundle.getBoolean("CitrixSessionProcess");
                    }
                    boolean z = bundle != null ? bundle.getBoolean("Citrix_Default_Process") : false;
                    String stripProcessSuffix = ProcessUtils.stripProcessSuffix(activityInfo.processName);
                    if (z) {
                        return stripProcessSuffix;
                    }
                }
            }
            return str;
        } catch (PackageManager.NameNotFoundException e) {
            LogFacade.logError("SMAndroidUtil", "Error message : " + LogFacade.describeThrowable(e));
            return str;
        }
    }

    /**
     * The handler is bound to the thread's looper, which is null for a thread that has not been
     * started, so start the thread first.
     */
    public static Handler createHandler(HandlerThread handlerThread, HandlerCallback handlerCallback) {
        return new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                // The base handling runs first, then each message is forwarded to the callback.
                super.handleMessage(message);
                handlerCallback.handleMessage(message);
            }
        };
    }

    /**
     * The thread is returned unstarted; start it before passing it to createHandler.
     */
    public static HandlerThread createHandlerThread(String str) {
        return new HandlerThread(str);
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Any exception from the activity manager gives an empty list; the platform call itself may
     * still return null when no processes are running.
     */
    public static List getRunningAppProcesses(Application application) {
        try {
            return ((ActivityManager) application.getSystemService("activity")).getRunningAppProcesses();
        } catch (Exception e) {
            return new ArrayList();
        }
    }

    /**
     * Forwards every connection callback, including binding-died and null-binding, to the listener
     * unchanged.
     */
    public static ServiceConnection createServiceConnection(final BindingListener bindingListener) {
        return new ServiceConnection() {
            @Override
            public void onBindingDied(ComponentName componentName) {
                bindingListener.onBindingDied(componentName);
            }

            @Override
            public void onNullBinding(ComponentName componentName) {
                bindingListener.onNullBinding(componentName);
            }

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                bindingListener.onServiceConnected(componentName, iBinder);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                bindingListener.onServiceDisconnected(componentName);
            }
        };
    }

    /**
     * Scans the package's activity list like getSessionProcessName, but stores a record for every
     * activity flagged as a session process, keyed by its suffix-stripped process name, so a later
     * activity with the same process name replaces the earlier record. A missing package or an
     * activity class that cannot be loaded is logged and ends the scan, keeping records already
     * added.
     */
    public static void registerSessionProcesses(SessionManager sessionManager, ConcurrentHashMap concurrentHashMap) {
        try {
            PackageManager packageManager = sessionManager.getContext().getPackageManager();
            ActivityInfo[] activityInfoArr = packageManager.getPackageInfo(sessionManager.getContext().getPackageName(), 16513).activities;
            for (int i = 0; i < activityInfoArr.length; i++) {
                ActivityInfo activityInfo = activityInfoArr[i];
                Bundle bundle = activityInfo.metaData;
                if (bundle != null) {
                    boolean z = bundle != null ? bundle.getBoolean("CitrixSessionProcess") : false;
                    if (bundle != null) {
                        bundle.getBoolean("Citrix_Default_Process");
                    }
                    String stripProcessSuffix = ProcessUtils.stripProcessSuffix(activityInfo.processName);
                    if (z) {
                        concurrentHashMap.put(stripProcessSuffix, new ProcessRecord(stripProcessSuffix, Class.forName(activityInfo.name)));
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogFacade.logError("SMAndroidUtil", "Error message : " + LogFacade.describeThrowable(e));
        } catch (ClassNotFoundException e) {
            LogFacade.logError("SMAndroidUtil", "Error message : " + LogFacade.describeThrowable(e));
        }
    }

    public static void killProcess(int i) {
        android.os.Process.killProcess(i);
    }

    /**
     * Must run on a thread with a looper; showToastOnMainThread posts it to the main thread.
     */
    private static void showToastMessage(Context context, String str) {
        Toast.makeText(context, str, 1).show();
    }

    /**
     * Builds an intent for the receiver activity chosen from the incoming intent's extras, copies
     * those extras with the session id added as a string, wraps the original intent, and either
     * lets the window manager show a splash window or starts the activity directly.
     */
    public static void launchReceiverViewActivityMultiprocess(SessionManager sessionManager, int i, Intent intent) {
        Intent intent2 = new Intent(sessionManager.getApplication(), getReceiverActivityClass(intent));
        Bundle extras = intent.getExtras();
        // Without extras the session id is not passed on; only the wrapped intent carries data.
        if (extras == null) {
            LogFacade.logVerbose("SMAndroidUtil", "Intent.getExtras() returns null in launchReceiverViewActivityMultiprocess()");
        } else {
            extras.putString("sessionID", Integer.toString(i));
            intent2.putExtras(extras);
        }
        // A different set of launch flags is used on devices the platform check reports as ARC.
        intent2.addFlags(PlatformUtils.isArcDevice(sessionManager.getContext()) ? 402653184 : 268435456);
        intent2.putExtra("android.intent.extra.INTENT", intent);
        // When a splash window is created, the activity is not started here.
        if (TwiWindowManager.createTwiSplashWindowIfApplicable(sessionManager.getApplication(), intent2, ActivityOptions.makeBasic())) {
            LogFacade.logStage("SMAndroidUtil", "SSMW_", "launchReceiverViewActivityMultiprocess() Created TwiSplash for session sharing apps");
        } else {
            sessionManager.getApplication().startActivity(intent2);
        }
    }

    /**
     * When obj is null the intent has no target and is only returned, not started; otherwise obj
     * must be a Class, since it is cast, and the activity starts at once. The session id goes in
     * as an int under SESSION_ID, unlike the string sessionID extra in the launch above.
     */
    public static Intent createLaunchIntent(SessionManager sessionManager, Object obj, Intent intent, int i) {
        Context context = sessionManager.getContext();
        Intent intent2 = obj != null ? new Intent(context, (Class) obj) : new Intent();
        intent2.addFlags(268435456);
        intent2.putExtra("SMLAUNCHCOMMAND", true);
        intent2.putExtra("SESSION_ID", i);
        intent2.putExtra("android.intent.extra.INTENT", intent);
        if (obj != null) {
            context.startActivity(intent2);
        }
        return intent2;
    }

    /**
     * When z is true the given context is ignored and the session manager singleton's context is
     * used.
     */
    public static Toast makeToast(Context context, int i, int i2, boolean z) {
        if (z) {
            return Toast.makeText(SessionManager.getInstance().getContext(), i, i2);
        }
        return Toast.makeText(context, i, i2);
    }

    /**
     * Same context choice as makeToast, for text instead of a string resource id.
     */
    public static Toast makeTextToast(Context context, CharSequence charSequence, int i, boolean z) {
        if (z) {
            return Toast.makeText(SessionManager.getInstance().getContext(), charSequence, i);
        }
        return Toast.makeText(context, charSequence, i);
    }

    // Applies the suffix only on the first call
    public static void setDataDirectorySuffix(String str) {
        // The flag is set only after the platform call returns, so a call that throws leaves it
        // false and a later call tries again.
        if (!dataDirectorySuffixSet) {
            WebView.setDataDirectorySuffix(str);
            dataDirectorySuffixSet = true;
        }
    }

    /**
     * Can be called from any thread; the toast is shown later on the main thread, not before this
     * returns.
     */
    public static void showToastOnMainThread(Context context, String str) {
        new Handler(Looper.getMainLooper()).post(() -> showToastMessage(context, str));
    }

    /**
     * Visits each registered callback with its cookie in order and stops at the first visit that
     * returns false.
     */
    public static void broadcastToCallbacks(RemoteCallbackList remoteCallbackList, ProcessVisitor processVisitor) {
        int registeredCallbackCount = remoteCallbackList.getRegisteredCallbackCount();
        remoteCallbackList.beginBroadcast();
        for (int i = 0; i < registeredCallbackCount; i++) {
            Object broadcastCookie = remoteCallbackList.getBroadcastCookie(i);
            if (!processVisitor.visit(remoteCallbackList.getBroadcastItem(i), broadcastCookie)) {
                break;
            }
        }
        // Each beginBroadcast must be paired with finishBroadcast before another broadcast can
        // begin; a visit that throws skips this call.
        remoteCallbackList.finishBroadcast();
    }

    /**
     * Unbinding a connection that was never bound through this application throws
     * IllegalArgumentException.
     */
    public static void unbindService(Application application, ServiceConnection serviceConnection) {
        application.unbindService(serviceConnection);
    }
}
