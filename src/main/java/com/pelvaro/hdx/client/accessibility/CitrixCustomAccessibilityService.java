package com.pelvaro.hdx.client.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Region;
import android.os.Build;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;

/**
 * The session's accessibility service: while the session announces "Gesture passthrough on",
 * touches over the session view go to the session instead of touch exploration.
 */
public class CitrixCustomAccessibilityService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getText().isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        String text = String.valueOf(event.getText().get(0));
        Region region = new Region();
        if (AccessibilityUtil.PASSTHROUGH_ON.equals(text)) {
            synchronized (AccessibilityUtil.passthroughRect) {
                region.set(AccessibilityUtil.passthroughRect);
            }
        } else if (!text.startsWith("Gesture passthrough")) {
            return;
        }
        setTouchExplorationPassthroughRegion(Display.DEFAULT_DISPLAY, region);
    }

    @Override
    public void onInterrupt() {
    }
}
