package app.receiver;

import app.analytics.AnalyticsTracker;
import app.analytics2.CasEventUtil;
import app.geometry.Size;
import app.resources.ResourceIds;
import audio.FeatureFlags;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.csilibrary.CSINotification;
import com.pelvaro.csilibrary.CSIScore;
import com.pelvaro.hdx.client.AndroidPermissionHelper;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.ReceiverConfigFile;
import com.pelvaro.hdx.client.SessionExitHandler;
import com.pelvaro.hdx.client.gui.DialogManager;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportAccess;
import com.pelvaro.hdx.client.gui.toolbar.csi.CsiUtil;
import com.pelvaro.hdx.client.gui.toolbar.csi.api.SessionConnectionStrength;
import com.pelvaro.hdx.client.gui.toolbar.csi.events.ConnectionStrengthEventBus;
import com.pelvaro.hdx.client.gui.toolbar.csi.notification.NotificationDialogActivity;
import com.pelvaro.hdx.client.gui.toolbar.csi.qualityChart.NetworkDataPoller;
import com.pelvaro.hdx.client.icaprofile.ProfileSettings;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.util.IcaSource;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.hdx.client.util.LaunchSource;
import com.pelvaro.hdx.client.util.MultiMonitorMode;
import com.pelvaro.hdx.client.util.SamsungHciHelper;
import com.pelvaro.hdx.client.util.SystemKeyBypass;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.util.LogFacade;

import java.util.ArrayList;

import keybypass.KeyBypassProvider;

import kotlin.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * Utility class for receiver view logic.
 */
public class ReceiverViewUtils {

    private static int deviceWidth;
    private static int deviceHeight;


    /**
     * Update the cached device width and height from the current display metrics
     * or restore them from the saved instance state bundle.
     *
     * @param activity   the activity whose display metrics are queried when no state is saved
     * @param bundle     saved instance state containing previously stored "DeviceWidth" and "DeviceHeight"
     */
    public static void updateDeviceSize(Activity activity, Bundle bundle) {

        // Rotation is read before the bundle check, though only the fresh-metrics path uses it.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        // A restored bundle wins over live metrics; missing keys give 0 for width and height.
        if (bundle != null) {
            deviceWidth = bundle.getInt("DeviceWidth");
            deviceHeight = bundle.getInt("DeviceHeight");
            return;
        }

        // get the current display resolution
        int originalHeight = activity.getResources().getDisplayMetrics().heightPixels;
        int originalWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // get the current orientation
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            // device rotated by 90 or 270 degrees, swap width and height
            deviceWidth = originalHeight;
            deviceHeight = originalWidth;
        } else {
            deviceWidth = originalWidth;
            deviceHeight = originalHeight;
        }
    }

    /**
     * Detect whether native desktop mode is supported and enabled on the current device.
     */
    public static boolean isNativeDesktopModeSupported(final Context context) {
        // Return if not Android 16 or later
        if (Build.VERSION.SDK_INT < 36) {
            LogFacade.logVerbose("ReceiverViewUtils", "Not Android 16 device, not supporting native desktop mode, " +
                    "API=" + Build.VERSION.SDK_INT);
            return false;
        }

        // Lowercasing lets the pattern match regardless of how the manufacturer and model are
        // cased.
        final String deviceName = (Build.MANUFACTURER + "-" + Build.MODEL).toLowerCase();
        if (!deviceName.matches("google-pixel.*")) {
            LogFacade.logVerbose("ReceiverViewUtils", "Not a Pixel device, not supporting Android 16 desktop mode:" + deviceName);
            return false;
        }

        // Return if there is only one display
        final DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // A single display means there is nowhere to show the desktop, so the mode is off.
        if (displayManager.getDisplays().length < 2) {
            LogFacade.logVerbose("ReceiverViewUtils", "Only one display detected, not supporting Android 16 desktop mode");
            return false;
        } 

        // Return if the feature flag is not enabled
        if (!FeatureFlags.getInstance().isEnabled(SessionManager.getInstance().getContext().getString(ResourceIds.nativeDesktopModeFlagKey), Boolean.FALSE)) {
            LogFacade.logVerbose("ReceiverViewUtils", "Android 16 desktop mode feature flag is disabled");
            return false;
        } 

        return true;
    }

    /**
     * Returns true when exactly the primary or the secondary mouse button is held down.
     */
    public static boolean isMouseButtonPressed(MotionEvent ev) {
        int buttonState = ev.getButtonState();
        // This is an exact match, so pressing both buttons, or any extra button, returns false.
        return buttonState == MotionEvent.BUTTON_PRIMARY
                || buttonState == MotionEvent.BUTTON_SECONDARY;
    }

    private static void onSessionErrorDismissed(Context context, final DialogInterface dialog, final int which) {
        SessionExitHandler.exitApp(0, context);
    }

    /**
     * A "no" answer only closes the dialog; the system request happens only on "yes".
     */
    private static void showPermissionDialog(final Activity activity, final ArrayList permissionList, final int requestCode) {
        new AlertDialog.Builder(activity)
                .setTitle(ResourceIds.locationPermissionTitle)
                .setMessage(ResourceIds.locationPermissionMessage)
                .setPositiveButton(android.R.string.yes, new PermissionDialogClickListener(permissionList, activity, requestCode))
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Persist the cached device width and height into the provided Bundle.
     *
     * @param bundle the Bundle to store "DeviceWidth" and "DeviceHeight" into
     */
    public static void saveDeviceSize(Bundle bundle) {
        bundle.putInt("DeviceWidth", deviceWidth);
        bundle.putInt("DeviceHeight", deviceHeight);
    }

    /**
     * Reports whether the app is running in a Knox Work profile,
     * Knox Secure Folder, or as a regular user by checking the data directory path.
     *
     * @param context The application context used to obtain the files directory
     */
    public static void reportKnoxProfileType(Context context) {
        //Logic to determine the type of Knox profile, Knox Secure Folder, Knox Work, or regular user

        try {
            String dataPath = context.getFilesDir().getAbsolutePath();
            LogFacade.logInfoFeature("ReceiverViewUtils", "SessionUiUpdate", "Checking Knox system file directory path. "
                    + "Current file directory path: " + dataPath);


            JSONObject eventObject = new JSONObject();

            // The prefix checks run in order; "/data/user/150" is tested before "/data/user/10"
            // because "/data/user/10" is also a prefix of "/data/user/150".
            if (dataPath.startsWith("/data/user/0")) {
                eventObject.put("name", "Normal");
            } else if (dataPath.startsWith("/data/user/150")) {
                // data path of Knox Secure Folder
                eventObject.put("name", "KnoxSecureFolder");
            } else if (dataPath.startsWith("/data/user/10")) {
                // data path of Knox Work
                eventObject.put("name", "KnoxWork");
            } else {
                // unknown data path, add the path to the report
                eventObject.put("name", "Others");
                // Only unknown paths are added to the event, so the event keeps just a category
                // for known profiles.
                eventObject.put("dataPath", dataPath);
            }

            TapAnalytics.sendEventWithObject(TapEventName.FEATURE_APPEXP_ANDROID_PROFILE_TYPE, eventObject);
        } catch (JSONException e) {

        }
    }

    /**
     * Reports multi-monitor usage information to analytics.
     *
     * Records the number of connected displays, the number of used displays and the
     * multi-monitor mode, and sends the resulting JSON object to TapAnalytics.
     */
    public static void reportMultiMonitorUsage(final Context context, final MultiMonitorMode multiMonitorMode) {
        final DisplayManager displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
        SessionInfo2.getInstance().setDisplayCount(displayManager.getDisplays().length);
        // The used count is always reported as 2, whatever the number of connected displays.
        SessionInfo2.getInstance().setUsedCount(2);
        SessionInfo2.getInstance().setMultiMonitorMode(multiMonitorMode);
        TapAnalytics.sendEventWithObject(TapEventName.FEATURE_APPEXP_MULTIMONITOR, SessionInfo2.getInstance().toDisplayJson());
    }

    /** Set the Action Bar icon.
     * @param resourceId Resource Id of the new icon to be set.
     */
    public static void setActionBarIcon(Activity activity, int resourceId) {
        final ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setIcon(resourceId);
        }
    }

    /**
     * Update the alpha (transparency) level of the icon image.
     *
     * @param iconImageView ImageView to update.
     * @param alpha Alpha level in the range of 0-255.
     */
    public static void setIconAlpha(ImageView iconImageView, int alpha) {
        iconImageView.setImageAlpha(alpha);
    }

    /** Set the screen orientation mode.
     * @param mode 1 for sensor portrait, 2 for sensor landscape, anything else for unspecified.
     */
    public static void setOrientationMode(final Activity activity, final int mode) {
        //Determine the rotation mode.

        switch(mode) {
            case 2:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;

            case 1:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;

            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    /**
     * Apply a CSI (Connection Strength Indicator) score change by updating
     * the quality chart and the snooze state.
     */
    public static void applyCsiScoreChange(final int score, final Context context, final NetworkDataPoller networkDataPoller) {

        ConnectionStrengthEventBus.Companion.getInstance().postEvent(new ConnectionStrengthEventBus.ConnectionStrengthEvent(
                ResourceIds.connectionStrength, ConnectionStrengthEventBus.EventType.CONNECTION_STRENGTH));

        //Set new score and report it to CSI library.
        CsiUtil.Companion csiUtil = CsiUtil.Companion;
        // The score is stored before polling starts and before the snooze state is read.
        SessionConnectionStrength.Companion.setCsiScore(score);

        // Setup quality polling, feeding the results to addToQualityChart.
        networkDataPoller.start(csiUtil::addToQualityChart, context);

        Pair<Integer, Integer> snoozeOption = csiUtil.loadSnoozeStatus(context);

        // A stored option of 0 applies only when the stored score equals the current score;
        // -1 never applies; any other option always applies.
        boolean isSnooze = true;
        // In the pair, c() holds the stored option and e() the stored score; a null score counts
        // as 0.
        int activityLevel = snoozeOption.getFirst();
        int level = 0;
        if (snoozeOption.getSecond() != null) {
            level = snoozeOption.getSecond();
        }
        if (activityLevel == 0) {
            isSnooze = level == score? true: false;
        } else {
            if (activityLevel == -1) {
                isSnooze = false;
            }
        }
        
        if (isSnooze) {
            csiUtil.applySnoozeOption(activityLevel);
        }
    }

    /**
     * Execute showPermissionDialog on the main thread.
     */
    private static void showPermissionDialogOnMainThread(final Activity activity, final ArrayList permissionList, final int requestCode) {
        // Posting to the main looper lets callers on any thread show the dialog.
        new Handler(Looper.getMainLooper()).post(() -> showPermissionDialog(activity, permissionList, requestCode));
    }

    /**
     * Ensure a view is visible.
     *
     * @param view The view to make visible.
     */
    public static void showView(View view) {
        // isShown() is also false when an ancestor is hidden, so the view may be set VISIBLE and
        // still stay off screen.
        if (!view.isShown()) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Logs the current configuration details using Logger.
     *
     * @param configuration Configuration details to be logged.
     * @param activity Activity, whose window manager is used to get default display.
     */

    public static void logConfiguration(Configuration configuration, Activity activity) {
        logConfigurationDetails(configuration, activity);
    }

    static void logConfigurationDetails(Configuration configuration, Activity activity) {
        StringBuilder info = new StringBuilder();
        info.append("startSession session config:");
        // Device orientation
        String orientation;
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = "Landscape";
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = "Portrait";
                break;
            default:
                // Any orientation other than landscape or portrait is logged as landscape.
                orientation = "Landscape(default)";
                break;
        }
        info.append("  Orientation=").append(orientation);

        // Screen size
        String layoutSize;
        switch (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                layoutSize = "Undefined";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                layoutSize = "Small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                layoutSize = "Normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                layoutSize = "Large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                layoutSize = "XLarge";
                break;
            default:
                // unknown values reuse the previous text
                layoutSize = orientation;
                break;
        }
        info.append("  Screen Layout Size=").append(layoutSize);


        String layoutLong;
        switch (configuration.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) {
            case Configuration.SCREENLAYOUT_LONG_YES:
                layoutLong = "Yes";
                break;
            case Configuration.SCREENLAYOUT_LONG_NO:
                layoutLong = "No";
                break;
            case Configuration.SCREENLAYOUT_LONG_UNDEFINED:
                layoutLong = "Undefined";
                break;
            default:
                // unknown values reuse the previous text
                layoutLong = layoutSize;
                break;
        }
        info.append("  Screen Layout Long=").append(layoutLong);

        // Get Display
        Display display = activity.getWindowManager().getDefaultDisplay();
        info.append(" displayId=").append(display.getDisplayId());
        info.append(" displayName=").append(display.getName());

        //get the display size
        Point size = new Point();
        display.getSize(size);
        info.append("  Screen size from window manager=").append(size.x).append(" x ").append(size.y);

        // Screen dimensions in dp from the Configuration object
        info.append("  Config screen dimensions=").append(configuration.screenWidthDp).append("dp x ").append(configuration.screenHeightDp).append("dp");

        //get the display attributes
        DisplayMetrics outMetrics = activity.getResources().getDisplayMetrics();
        info.append("  Screen size from DisplayMetrics=").append(outMetrics.widthPixels).append(" x ").append(outMetrics.heightPixels);
        info.append("  Pixel density from DisplayMetrics=").append(outMetrics.xdpi).append("dpi x ").append(outMetrics.ydpi).append("dpi");
        info.append("  Logical display density from DisplayMetrics=").append(outMetrics.density);
        String densityDescription;
        switch (outMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                densityDescription = "DENSITY_LOW";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                densityDescription = "DENSITY_DEFAULT/DENSITY_MEDIUM";
                break;
            case DisplayMetrics.DENSITY_TV:
                densityDescription = "DENSITY_TV";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                densityDescription = "DENSITY_HIGH";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                densityDescription = "DENSITY_XHIGH";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                densityDescription = "DENSITY_XXHIGH";
                break;
            default:
                densityDescription = "No density constant";
                break;
        }
        info.append("  DensityDpi from DisplayMetrics=").append(outMetrics.densityDpi).append(" (").append(densityDescription).append(')');
        LogFacade.logInfoFeature("ReceiverViewUtils", "Graphics", "Configuration details: " + info);
    }

    // Rough estimate (including processing buffers) for the amount of memory needed to
    // render a session at the given resolution
    private static long estimateFrameBufferBytes(long sessionWidth, long sessionHeight) {

        // The estimate is 22 bytes per pixel plus 10 MB; 3072x2304 gives 155,713,536 + 10,485,760
        // = 166,199,296 bytes, about 158.5 MB.
        return sessionWidth * sessionHeight * 22L
                + /* 10 MB */ 10 * 1024 * 1024;
    }

    public static void applyHardwareAcceleration(final View canvas, final ReceiverConfigFile.HardwareAcceleration hwAccelMode) {
        final ReceiverConfigFile.HardwareAcceleration hwAccelConfigVcl = hwAccelMode;
        LogHelper.info(2L, "Hardware acceleration configuration: " + hwAccelConfigVcl);
        switch (hwAccelConfigVcl) {
            case ON:
                PlatformUtils.setHardwareLayer(canvas);
                break;
            case OFF:
                PlatformUtils.setSoftwareLayer(canvas);
                break;
            // VERSION is handled the same way as ON.
            case VERSION:
                LogHelper.debug(2L, "Android version running is Honeycomb or later - enabling hardware acceleration");
                PlatformUtils.setHardwareLayer(canvas);
                break;
            default:
                break; //NOP
        }
    }

    /**
     * Creates an OnClickListener that invokes singleTapListener on every tap, and
     * invokes multiTapListener if the view is tapped requiredTaps times within intervalMillis
     *
     * @param requiredTaps the number of taps that must occur within intervalMillis in order for
     *  multiTapListener to be invoked
     * @param intervalMillis the maximum time between taps
     * @param multiTapListener the listener to invoke if the view is tapped the required number of
     *  times
     * @param singleTapListener the listener to invoke on a single tap
     */
    public static View.OnClickListener createMultiTapListener(final int requiredTaps, final long intervalMillis, final View.OnClickListener multiTapListener, final View.OnClickListener singleTapListener) {
        // With no multi-tap listener or a count below 1, the plain single-tap listener is returned
        // unchanged, even if it is null.
        if (requiredTaps < 1 || multiTapListener == null) {
            return singleTapListener;
        }

        return new View.OnClickListener() {

            private int taps = 1;
            private long timestamp = 0;

            @Override
            public void onClick(View v) {
                if (singleTapListener != null) {
                    singleTapListener.onClick(v);
                }

                long currentTime = System.currentTimeMillis();

                // The window is measured from the first tap of a burst and is not refreshed on
                // each tap.
                if (currentTime - timestamp > intervalMillis) {
                    timestamp = currentTime;
                    taps = 1;
                }

                // The counter is not reset after firing, so every further tap inside the same
                // window fires the multi-tap listener again.
                if (taps++ >= requiredTaps) {
                    multiTapListener.onClick(v);
                }
            }
        };
    }

    /**
     * Bounds the session resolution based on the heap size:
     * - If heapSizeMb <= 16 MB - then cap the Session screen width and height to 1024x768.
     * - If heapSizeMb <= 24 MB - then cap the Session screen width and height to 1536x1152.
     * - If heapSizeMb <= 32 MB - then cap the Session screen width and height to 2048x1536.
     * - If heapSizeMb <= enough memory for a 3072x2304 session - then cap the Session screen width and height to 3072x2304.
     * - Otherwise scale the session resolution in proportion to the available heap.
     *
     * @param heapSizeMb Heap size in megabytes (MB) in which the session is running
     * @param sessionResolution Resolution of session to target.
     *
     */
    public static void adjustSessionResolution(final int heapSizeMb,
                                                        final Size sessionResolution) {
        LogHelper.info(32768L, "adjustSessionResolutionBasedOnHeapSize: Input resolution: "
                + sessionResolution.getWidth() + "x" + sessionResolution.getHeight());
        LogHelper.info(32768L, "adjustSessionResolutionBasedOnHeapSize: Heap size: " + heapSizeMb + " MB");

        final Size resolutionSizeLimit;
        if (heapSizeMb <= 16) {
            resolutionSizeLimit = new Size(1024, 768);
        } else if (heapSizeMb <= 24) {
            resolutionSizeLimit = new Size(1536, 1152);
        } else if (heapSizeMb <= 32) {
            resolutionSizeLimit = new Size(2048, 1536);
        } else if (heapSizeMb * 1024L * 1024L <= estimateFrameBufferBytes(3072, 2304)) {

            resolutionSizeLimit = new Size(3072, 2304);
        } else {
            // Scale the session resolution to fit the heap size, keeping its aspect ratio
            final double ratioToResize = Math.sqrt(heapSizeMb * 1024. * 1024. /
                    estimateFrameBufferBytes(sessionResolution.getWidth(), sessionResolution.getHeight()));
            resolutionSizeLimit = new Size((int) Math.round(sessionResolution.getWidth()
                    * ratioToResize), (int) Math.round(sessionResolution.getHeight() * ratioToResize));
            // Round the dimensions down to even values
            resolutionSizeLimit.setWidth(resolutionSizeLimit.getWidth() - (resolutionSizeLimit.getWidth() & 1));
            resolutionSizeLimit.setHeight(resolutionSizeLimit.getHeight() - (resolutionSizeLimit.getHeight() & 1));
        }
        LogHelper.info(32768L, "adjustSessionResolutionBasedOnHeapSize: Bounding resolution based on heap size: "
                + resolutionSizeLimit.getWidth() + "x" + resolutionSizeLimit.getHeight());
        // The limit only shrinks the resolution; a smaller input is kept as it is.
        sessionResolution.shrinkToSize(resolutionSizeLimit);

        LogHelper.info(32768L, "adjustSessionResolutionBasedOnHeapSize: Output resolution: "
                + sessionResolution.getWidth() + "x" + sessionResolution.getHeight());
    }

    /**
     * Bring the activity to the foreground after it has been moved to the background.
     * @param activity the activity
     */
    public static void bringActivityToFront(final Activity activity) {
        final ActivityManager activityManager = (ActivityManager)activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // MOVE_TASK_NO_USER_ACTION moves the task without counting it as a user action.
        activityManager.moveTaskToFront(activity.getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
    }


    /**
     * Bring the activity to the foreground if the device is in DeX mode.
     * @param activity the activity
     */
    public static void bringToFrontIfDexMode(Activity activity) {
        boolean isDexActive = PlatformUtils.isSemDesktopMode(activity.getResources().getConfiguration());
        bringToFrontOnDex(activity, isDexActive);
    }


    /**
     * 
     * Bring the activity to the foreground after it has been moved to the background.
     * @param activity the activity
     * @param isDexActive true if a DEX display is active; false otherwise
     */
    public static void bringToFrontOnDex(final Activity activity, boolean isDexActive) {
        if (isDexActive) {
            LogFacade.logInfoFeature("ReceiverViewUtils", "DexMode", "Attempting to bring the activity to the foreground on the DeX screen.");
            // Any failure to move the task is logged and swallowed, so the call never throws.
            try {
                ReceiverViewUtils.bringActivityToFront(activity);
            }
            catch (final Exception e) {
                LogFacade.logErrorFeature("ReceiverViewUtils", "DexMode", "Unable to bring the activity to the foreground on " +
                        "the DeX screen due to an exception: " + LogFacade.describeThrowable(e));
            }
        }
    }


    public static void requestLocationPermission(Activity activity, int requestCode) {

        LogFacade.logVerbose("ReceiverViewUtils", "checking location permission");

        ArrayList permissionList = new ArrayList();

        final int accessFineLocation = ContextCompat.checkSelfPermission(activity, ACCESS_FINE_LOCATION);

        // Background location is requested only after fine location is granted, and it uses its
        // own request code rather than the caller's.
        if (accessFineLocation == PackageManager.PERMISSION_GRANTED) {
            final int backgroundLocation = ContextCompat.checkSelfPermission(activity, ACCESS_BACKGROUND_LOCATION);
            if (backgroundLocation != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(ACCESS_BACKGROUND_LOCATION);
                showPermissionDialogOnMainThread(activity, permissionList, AndroidPermissionHelper.LOCATION_REQUEST_CODE);
            }
        } else {
            permissionList.add(ACCESS_FINE_LOCATION);
            showPermissionDialogOnMainThread(activity, permissionList, requestCode);
        }

    }



    public static SystemKeyBypass createReceiverHelper(final Activity activity) {
        final KeyBypassProvider samsungHciHelper = SamsungHciHelper.create(activity);
        final SystemKeyBypass helper = new SystemKeyBypass(samsungHciHelper, getActivityComponent(activity));
        // The helper is enabled before it is returned, so callers receive an active bypass.
        helper.enable();
        return helper;
    }


    public static void showErrorDialog(DialogManager dialogManager, Throwable t, Context activity) {
        // Dismissing the fatal error always exits the app with code 0.
        dialogManager.showErrorWithListener(t, (dialog, which) -> onSessionErrorDismissed(activity, dialog, which));
    }


    public static void setLowProfileUi(View decorView) {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }


    public static void hideViewById(View parent, int resourceId) {
        final View toolbar = parent.findViewById(resourceId);
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }


    public static Bitmap getAppIconFromIntent(final Intent intent) {
        final byte[] appIcon = intent.getByteArrayExtra("AppIcon");
        Bitmap appIconBitmap = null;
        if (appIcon != null) {
            // Null is returned when the extra is missing or the bytes cannot be decoded.
            appIconBitmap = BitmapFactory.decodeByteArray(appIcon, 0, appIcon.length);
        }
        return appIconBitmap;
    }


    public static ComponentName getActivityComponent(final Activity activity) {
        return new ComponentName(activity.getPackageName(), activity.getClass().getName());
    }


    public static Point getRealDisplaySize(WindowManager windowManager) {
        final Point size = new Point();
        fillRealDisplaySize(windowManager, size);
        return size;
    }


    public static void fillRealDisplaySize(WindowManager windowManager, Point point) {
        windowManager.getDefaultDisplay().getRealSize(point);
    }


    /**
     * Gets the screen orientation for the given angle using the cached device size.
     *
     * @param angleFromSensor the angle in degrees
     * @param thresholdAngle the window around each switch point in which a rotation occurs
     * @return the orientation code, see computeScreenOrientation.
     */
    public static int getScreenOrientationForAngle(final int angleFromSensor, final int thresholdAngle) {
        // The height is passed first, to match the parameter order of computeScreenOrientation.
        return computeScreenOrientation(deviceHeight, deviceWidth, angleFromSensor, thresholdAngle);
    }


    /**
     * Computes the screen orientation based on the given angle and a threshold window around
     * each orientation switch point (0, 90, 180 and 270 degrees).
     *
     * @param deviceHeight the height of the device
     * @param deviceWidth the width of the device
     * @param angle the angle in degrees
     * @param thresholdAngle the window around each switch point in which a rotation occurs
     * @return 1 to 4 depending on the angle and the device size, 0 if the angle is in none of the windows.
     */
    public static int computeScreenOrientation(final int deviceHeight, final int deviceWidth, final int angle, final int thresholdAngle) {
        // The window near 0 also accepts 360; the window is open at both ends, so an angle exactly
        // at threshold from a switch point matches nothing and yields 0.
        if ((angle > (360 - thresholdAngle) && angle <= 360) || (angle >= 0 && angle < thresholdAngle)) {
            // Near 0 degrees
            if (deviceWidth <= deviceHeight) {
                return 1;
            } else {
                return 3;
            }

        } else if (angle > (180 - thresholdAngle) && angle < (180 + thresholdAngle)) {
            // Near 180 degrees
            if (deviceWidth <= deviceHeight) {
                return 2;
            }
            return 4;
        } else if (angle > (90 - thresholdAngle) && angle < (90 + thresholdAngle)) {
            // Near 90 degrees
            if (deviceWidth <= deviceHeight) {
                return 4;
            }
            return 1;
        } else if (angle > (270 - thresholdAngle) && angle < (270 + thresholdAngle)) {
            // Near 270 degrees
            if (deviceWidth <= deviceHeight) {
                return 3;
            }
            return 2;
        }

        return 0;
    }

    /** Get the current orientation
     * @param context context
     * @return 1 to 4 depending on the display rotation and size, 0 for an unknown rotation
     */
    public static int getCurrentOrientation(Context context) {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int orientation = display.getRotation();

        Point size = PlatformUtils.getDisplaySize(display);
        switch (orientation) {
            case Surface.ROTATION_0:
                // A landscape-shaped size at ROTATION_0 marks a landscape-natural device, which
                // shifts the returned code.
                return (size.x > size.y) ? 3 : 1;
            case Surface.ROTATION_90:
                return (size.y > size.x) ? 1 : 3;
            case Surface.ROTATION_180:
                return (size.x > size.y) ? 4 : 2;
            case Surface.ROTATION_270:
                return (size.y > size.x) ? 2 : 4;
            default:
                return 0;
        }
    }

    /**
     * Reports the session launch described by the intent to analytics.
     * @param activity ReceiverView activity
     * @param sessionIntent intent that has session info
     * @param profile profile
     *
     * @return The icaResourceType
     */
    public static String handleSessionIntent(final Activity activity, final Intent sessionIntent, Profile profile) {

        final boolean isDexActive = PlatformUtils.isSemDesktopMode(activity.getResources().getConfiguration());
        if (isDexActive) {
            TapAnalytics.openSeparatedSessionWindow();
        }

        CasEventUtil.initFromIntent(activity, sessionIntent, profile);
        boolean isSessionLaunchEnabled = FeatureFlags.getInstance().isEnabled(activity.getString(ResourceIds.casSessionLaunchFlagKey), Boolean.TRUE);
        if (isSessionLaunchEnabled) { // send CAS session launch event
            ProfileSettings.captureTransactionId(profile);
            CasEventUtil.sendSessionLaunch(activity, profile);
        }

        String icaResourceType = sessionIntent.getStringExtra("IcaResourceType");

        if (icaResourceType != null) {
            //Record the ICA Resource type
            TapAnalytics.sendSessionType(icaResourceType);
            // Reset the analytics tracker state.
            AnalyticsTracker.getInstance().setCurrentApp(null);
            AnalyticsTracker.getInstance().reset();
        }

        // Get launch source and report to analytics.
        String launchSource = sessionIntent.getStringExtra("LaunchSource");
        if (launchSource != null) {
            // valueOf throws for a string that is not a LaunchSource name.
            SessionInfo2.getInstance().setLaunchSource(LaunchSource.valueOf(launchSource));
            SessionInfo2.getInstance().setIcaSource(IcaSource.file);
        } else {
            // if launch source is missing from extra then it is a workspace app launch
            SessionInfo2.getInstance().setLaunchSource(LaunchSource.WorkspaceApp);
            SessionInfo2.getInstance().setIcaSource(IcaSource.inMemory);
        }

        TapAnalytics.sendZebraSessionLaunch(activity.getApplicationContext());

        // Report to analytics if session is launched from Android DeX.
        TapAnalytics.sendDexSessionLaunch(activity);
        return icaResourceType;
    }

    /**
     * Returns the viewport offset position in the canvas.
     * @param lArea session area
     * @return the offset
     */
    public static Point getViewportOffset(ViewportAccess lArea) {
        Point offset = new Point(0,0);
        // A null area or null viewport info yields an offset of (0,0).
        ViewportInfo vpInfo = lArea != null? //
                lArea.getViewportInfo() : null;
        if (vpInfo != null) {
            ViewportInfo.ImmutableRect immViewportRect = vpInfo.getViewportRect();
            offset.set(immViewportRect.left, immViewportRect.top);
        }

        return offset;
    }

    /**
     * Handle a CSI notification: show the notification dialog if needed and post a
     * connection notification event.
     * @param csiNotification the notification received
     * @param activity context used to start the notification dialog
     */
    public static void handleCsiNotification(CSINotification csiNotification, Context activity) {

        CsiUtil.Companion csiUtil = CsiUtil.Companion;
        csiUtil.setCsiEnabledFlag(true);
        csiUtil.updatePoorConnectionState();

        boolean showCsiDialog = csiUtil.isFeatureEnabled();
        if (showCsiDialog) {
            // When the current score is at or below CSIScore.FAIR,
            // launch the notification activity.
            boolean notifyCustomer = csiNotification.getNewScore() <= CSIScore.FAIR.getScore();
            LogFacade.logInfoFeature("Automation", "CSI", "Received notification from API, current CSI score is: "
                    + csiNotification.getNewScore() + ", Notify customer: " + notifyCustomer);

            if (notifyCustomer) {
                Intent intent = new Intent(activity, NotificationDialogActivity.class);
                // NEW_TASK is needed because the context may not be an activity; CLEAR_TOP reuses
                // an existing dialog activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        } else {
            LogFacade.logInfoFeature("ReceiverViewUtils", "CSI", "CSI notification feature toggle is disabled, so not show notification dialog.");
        }

        // The connection event is posted whether or not the dialog was shown.
        ConnectionStrengthEventBus.Companion.getInstance().postEvent(new ConnectionStrengthEventBus.ConnectionStrengthEvent(
                        ResourceIds.connectionNotificationMessage,
                        ConnectionStrengthEventBus.EventType.CONNECTION_NOTIFICATION));
    }

    public static void handleCsiUpdate(int score, Context context, NetworkDataPoller networkDataPoller) {

        CsiUtil.Companion csiUtil = CsiUtil.Companion;

        // For a non-zero score while CQI is not enabled, hand the score to the driver if it is ready.
        if (score != 0 && !csiUtil.isCqiEnabled()) {
            if (csiUtil.isDriverReady()) {
                csiUtil.requestClientData(score);
                return;
            }
        }
        // Touch enablement gates the score handling here, while the log message speaks of CQI
        // readiness.
        if (SessionInfo2.getInstance().isTouchEnabled()) {
            applyCsiScoreChange(score, context, networkDataPoller);
        } else {
            LogFacade.logInfoFeature("ReceiverViewUtils", "CSI", "CQI is not ready for now, so not do CSI related features at present.");
        }
    }

    /**
     * Hide a view if it is shown.
     *
     * @param view The view to hide.
     */
    public static void hideView(View view) {
        if (view.isShown()) {
            // INVISIBLE keeps the view's layout space, unlike GONE.
            view.setVisibility(View.INVISIBLE);
        }
    }
}
