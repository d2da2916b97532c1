/*
 * Wraps AccessibilityManager, treating a null context or a missing manager as everything being
 * off, and sends accessibility events that carry a single text. updatePassthrough writes the
 * view's visible screen rectangle into the shared passthroughRect under its lock and then, when
 * touch exploration is on, sends the PASSTHROUGH_ON text. The accessibility service in this
 * package reacts to that exact text by copying the rectangle, so the rectangle must be written
 * before the event goes out.
 */
package com.pelvaro.hdx.client.accessibility;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

/**
 * Announces session events to the accessibility services and tells whether touch exploration and
 * the session's own service are on; the session view's screen area is kept for that service.
 */
public final class AccessibilityUtil {

    public static final String TAG = "AccessibilityUtil";

    /**
     * The accessibility service matches this text exactly and ignores event text that does not
     * start with "Gesture passthrough", so renaming it stops the passthrough.
     */
    static final String PASSTHROUGH_ON = "Gesture passthrough on";

    /**
     * Shared with the accessibility service; both sides lock on this object while writing or
     * copying it.
     */
    static final Rect passthroughRect = new Rect();

    private AccessibilityUtil() {
    }

    private static AccessibilityManager manager(Context context) {
        return context == null ? null : (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    public static boolean isTouchExplorationEnabled2(Context context) {
        AccessibilityManager am = manager(context);
        return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
    }

    public static boolean isServiceEnabled(Context context, String serviceClassName) {
        AccessibilityManager am = manager(context);
        if (am == null || serviceClassName == null) {
            return false;
        }
        for (AccessibilityServiceInfo info : am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            // Compares against the service class name declared in each enabled service's
            // ServiceInfo; entries without resolve info are skipped.
            if (info.getResolveInfo() != null && serviceClassName.equals(info.getResolveInfo().serviceInfo.name)) {
                return true;
            }
        }
        return false;
    }

    public static void sendAccessibilityEvent(Context context, String text, int eventType) {
        AccessibilityManager am = manager(context);
        // Nothing is sent, and no event is obtained, while accessibility is off.
        if (am == null || !am.isEnabled()) {
            return;
        }
        AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
        event.getText().add(text);
        event.setClassName(AccessibilityUtil.class.getName());
        event.setPackageName(context.getPackageName());
        am.sendAccessibilityEvent(event);
    }

    public static void sendPassthroughEvent(Context context, String text, int eventType) {
        sendAccessibilityEvent(context, text, eventType);
    }

    public static void sendEvent(Context context, String text, int eventType) {
        sendAccessibilityEvent(context, text, eventType);
    }

    /** Turns gesture passthrough on when the given service is one of the enabled ones. */
    public static void enableServiceAndSendAccessibilityEvent(Activity activity, String serviceClassName) {
        if (isServiceEnabled(activity, serviceClassName)) {
            sendAccessibilityEvent(activity, PASSTHROUGH_ON, AccessibilityEvent.TYPE_WINDOWS_CHANGED);
        }
    }

    /** Keeps the view's screen area as the region where gestures pass through to the session. */
    public static void updatePassthrough(View view, Context context) {
        synchronized (passthroughRect) {
            // A null view, or one with no part on screen, leaves an empty rectangle, which the
            // service turns into an empty passthrough region.
            if (view == null || !view.getGlobalVisibleRect(passthroughRect)) {
                passthroughRect.setEmpty();
            }
        }
        // Only sent with touch exploration on; unlike enableServiceAndSendAccessibilityEvent, this
        // does not check that the session's service is enabled.
        if (isTouchExplorationEnabled2(context)) {
            sendAccessibilityEvent(context, PASSTHROUGH_ON, AccessibilityEvent.TYPE_WINDOWS_CHANGED);
        }
    }
}
