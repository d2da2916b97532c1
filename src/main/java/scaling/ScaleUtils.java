/*
 * Keeps process-wide display state in static fields: the logical-to-physical scale factors,
 * whether fullscreen is possible, the display and secondary-screen rects and a requested
 * resolution. init(Activity) fills the scale factors, the fullscreen flag and the extended-display
 * flag; until it runs both factors stay 1 and nothing is scaled. The scale methods then map
 * logical pixels to physical ones, and the secondary rect is first sized by adjustSecondaryRect
 * and then stored by applySecondaryRect. A further check reads fields of Configuration by
 * reflection to tell whether the device is in desktop mode.
 */
package scaling;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.pelvaro.hdx.client.gui.extendedScreen.ExtendedScreenUtil;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportAccess;
import com.pelvaro.hdx.client.icaprofile.Profile;

/**
 * Logical-to-physical display scaling, the secondary (extended) screen rect and the DeX checks.
 */
public final class ScaleUtils {
    /**
     * The session on the extended screen, as seen from here: its mirrored flag and the profile it
     * shows.
     */
    public interface ExtendedScreenSession {
        boolean isMirrored();

        void setMirrored(boolean mirrored);

        void updateProfile(Profile profile);
    }

    /**
     * Caches whether the extended screen is enabled; it reads false until initialize runs, which
     * init does.
     */
    public static final class ExtendedDisplayState {
        private boolean enabled;

        public void initialize(Context context) {
            enabled = ExtendedScreenUtil.Companion.isExtendedScreenEnabled(context);
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * The single instance exists only for the instance method isMultiMonitorSession; all other
     * state and methods are static.
     */
    public static final ScaleUtils instance = new ScaleUtils();
    public static final ExtendedDisplayState extendedDisplayState = new ExtendedDisplayState();
    private static final String MIN_SECURITY_PATCH = "2019-01-01";
    /**
     * Stays (0, 0) unless a caller writes to the Point that getRequestedResolution hands out.
     */
    private static final Point requestedResolution = new Point();
    private static final Rect displayRect = new Rect();
    private static final Rect secondaryRect = new Rect();
    private static ExtendedScreenSession extendedScreenSession;
    private static float scaleX = 1f;
    private static float scaleY = 1f;
    private static boolean fullscreenAvailable = true;

    private ScaleUtils() {
    }

    public static void init(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics logical = new DisplayMetrics();
        DisplayMetrics physical = new DisplayMetrics();
        display.getMetrics(logical);
        display.getRealMetrics(physical);
        // The factor is real pixels over app-visible pixels, for example 1440 real and 1080
        // logical gives about 1.333; a zero logical width gives 1 and so avoids a division by
        // zero.
        scaleX = logical.widthPixels == 0 ? 1f : (float) physical.widthPixels / logical.widthPixels;
        scaleY = logical.heightPixels == 0 ? 1f : (float) physical.heightPixels / logical.heightPixels;
        // Multi-window mode exists only from API 24, so below that fullscreen is always counted as
        // available.
        fullscreenAvailable = Build.VERSION.SDK_INT < 24 || !activity.isInMultiWindowMode();
        extendedDisplayState.initialize(activity);
    }

    public static boolean isScaled() {
        return scaleX != 1f || scaleY != 1f;
    }

    public static boolean isScalingEnabled() {
        return isScaled();
    }

    public static int scaleWidth(int width) {
        // With scaleX 1.333, a logical width of 810 gives round(1079.7) = 1080.
        return Math.round(width * scaleX);
    }

    public static int scaleHeight(int height) {
        return Math.round(height * scaleY);
    }

    public static int scaleLeft(int left) {
        return Math.round(left * scaleX);
    }

    public static Rect toPhysical(Rect logical) {
        // Each edge is scaled as a coordinate, right with scaleX and bottom with scaleY, so (0, 0,
        // 810, 600) with factors 1.333 and 1.25 gives (0, 0, 1080, 750).
        return new Rect(scaleLeft(logical.left), Math.round(logical.top * scaleY),
                scaleWidth(logical.right), scaleHeight(logical.bottom));
    }

    public static Rect getScreenRect() {
        // Returns the stored Rect itself, not a copy, so a caller that changes it changes the
        // shared display rect.
        return displayRect;
    }

    public static void setDisplayRect(Rect rect) {
        displayRect.set(rect);
    }

    public static Point getRequestedResolution() {
        return requestedResolution;
    }

    public static Rect getSecondaryScreenRect() {
        // A copy, unlike getScreenRect, so callers cannot change the stored secondary rect through
        // it.
        return new Rect(secondaryRect);
    }

    /** A requested resolution, when one was set, gives the secondary rect its size. */
    public static void adjustSecondaryRect(Rect rect) {
        // Both sides must be positive; the rect keeps its top-left corner, so (100, 0, …) with
        // 1920x1080 becomes (100, 0, 2020, 1080). Only the argument changes; applySecondaryRect
        // stores it.
        if (requestedResolution.x > 0 && requestedResolution.y > 0)
            rect.set(rect.left, rect.top, rect.left + requestedResolution.x, rect.top + requestedResolution.y);
    }

    public static void applySecondaryRect(Rect rect) {
        secondaryRect.set(rect);
    }

    public static boolean isMultiMonitorEnabled() {
        // Needs both the extended-display flag and a secondary rect of positive width and height.
        return extendedDisplayState.isEnabled() && !secondaryRect.isEmpty();
    }

    public boolean isMultiMonitorSession() {
        // Unlike isMultiMonitorEnabled, this looks only at the rect and ignores the
        // extended-display flag.
        return !secondaryRect.isEmpty();
    }

    public static boolean isExtendedDisplayAvailable() {
        return extendedDisplayState.isEnabled();
    }

    public static ExtendedScreenSession getExtendedScreenSession() {
        return extendedScreenSession;
    }

    public static boolean isExtendedScreenMirrored() {
        // False when no session is set.
        return extendedScreenSession != null && extendedScreenSession.isMirrored();
    }

    public static boolean isFullscreenAvailable() {
        return fullscreenAvailable;
    }

    /** Re-applies the current viewport info so the viewport is laid out again. */
    public static void refreshViewport(ViewportAccess viewport) {
        viewport.setViewportInfo(viewport.getViewportInfo());
    }

    /** Identifies the display and density an activity resolves to. */
    public static String resolveKey(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Display id and density joined by a colon, for example display 0 at 420 dpi gives
        // "0:420".
        return display.getDisplayId() + ":" + activity.getResources().getConfiguration().densityDpi;
    }

    public static boolean isSecurityPatchSupported(Context context, String securityPatch) {
        // Null counts as unsupported; the plain string comparison orders patch levels correctly
        // only while both sides use the same zero-padded year-month-day form.
        return securityPatch != null && securityPatch.compareTo(MIN_SECURITY_PATCH) >= 0;
    }

    public static boolean shouldDisableDexImmersiveMode(Context context, String securityPatch) {
        return isDexMode(context) && !isSecurityPatchSupported(context, securityPatch);
    }

    public static boolean isDexDualMode(Display display, Context context) {
        // Needs a display other than the default one while desktop mode is on.
        return display != null && display.getDisplayId() != Display.DEFAULT_DISPLAY && isDexMode(context);
    }

    private static boolean isDexMode(Context context) {
        Configuration config = context.getResources().getConfiguration();
        try {
            Class<?> type = config.getClass();
            // Compares the static constant with the instance field of the same Configuration;
            // getInt ignores its argument for a static field.
            return type.getField("SEM_DESKTOP_MODE_ENABLED").getInt(type) == type.getField("semDesktopModeEnabled").getInt(config);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            // When either field is absent or unreadable, the device is treated as not being in
            // desktop mode.
            return false;
        }
    }
}
