/*
 * Keeps three scroll-mode nodes, one per ScrollModeFlags value, which linkNodes joins into the
 * cycle pan, scroll, multi-touch, pan through setParent, and tracks which one is current by
 * identity. setCurrentMode also publishes the flag's ordinal through the inherited observable
 * value. loadSavedMode instead assigns the node from the name stored under the ScrollMode key in
 * shared preferences, without calling setValue, and reports it to AnalyticsTracker. currentMode is
 * null until one of these two methods runs.
 */
package com.pelvaro.hdx.client.gui;

import app.resources.DrawableIds2;
import app.resources.ResourceIds;

import app.analytics.AnalyticsTracker;

import android.content.Context;

import com.pelvaro.hdx.client.util.IntValue;
import com.pelvaro.util.LogFacade;

public class ScrollMode extends IntValue.ObservableIntValue {

    private ScrollStateNode currentMode;
    final ScrollStateNode panMode;
    private final ScrollStateNode scrollMode;
    private final ScrollStateNode multiTouchMode;

    public enum ScrollModeFlags {
        SCROLL_MODE,
        PAN_MODE,
        MULTITOUCH_MODE
    }

    public ScrollMode() {
        panMode = new ScrollStateNode(ScrollModeFlags.PAN_MODE, DrawableIds2.panModeIcon, ResourceIds.panModeTitle, ResourceIds.panModeDescription);
        scrollMode = new ScrollStateNode(ScrollModeFlags.SCROLL_MODE, DrawableIds2.scrollModeIcon, ResourceIds.scrollModeTitle, ResourceIds.scrollModeDescription);
        multiTouchMode = new ScrollStateNode(ScrollModeFlags.MULTITOUCH_MODE, DrawableIds2.multitouchModeIcon, ResourceIds.multitouchModeTitle, ResourceIds.multitouchModeDescription);
        linkNodes();
    }

    // Unknown names fall back to PAN_MODE.
    ScrollModeFlags flagFromName(String name) {
        ScrollModeFlags[] values = ScrollMode.ScrollModeFlags.values();
        int length = values.length;
        // Matching is exact and case-sensitive, so "scroll_mode" falls through to PAN_MODE.
        for (int i = 0; i < length; ++i) {
            ScrollModeFlags flags = values[i];
            if (flags.name().equals(name)) {
                return flags;
            }
        }
        ScrollModeFlags flags = ScrollModeFlags.PAN_MODE;
        Object[] args = new Object[2];
        args[0] = name;
        args[1] = flags.name();
        LogFacade.logInfo("ScrollMode", String.format("Not found given flag name: %s, set to default mode: %s.", args));
        return flags;
    }

    ScrollStateNode getModeNode(ScrollModeFlags flags) {
        // PAN_MODE has no case of its own and is served by default.
        switch (flags) {
            case SCROLL_MODE:
                return this.scrollMode;
            case MULTITOUCH_MODE:
                return this.multiTouchMode;
            default:
                return this.panMode;
        }
    }

    public ScrollStateNode getCurrentMode() {
        return this.currentMode;
    }

    public ScrollStateNode getMultiTouchMode() {
        return this.multiTouchMode;
    }

    public ScrollStateNode getPanMode() {
        return this.panMode;
    }

    /**
     * Returns PAN_MODE when nothing is saved, because the stored default is its name.
     */
    public ScrollModeFlags getSavedFlags(Context context) {
        return this.flagFromName(context.getSharedPreferences("com.pelvaro.hdx.client", Context.MODE_PRIVATE).getString("ScrollMode", ScrollModeFlags.PAN_MODE.name()));
    }

    public ScrollStateNode getScrollMode() {
        return this.scrollMode;
    }

    boolean isCurrent(ScrollStateNode node) {
        // Compares by reference, so only the three nodes built in the constructor can match.
        return this.currentMode == node;
    }

    public boolean isMultiTouch() {
        return this.isCurrent(this.multiTouchMode);
    }

    public boolean isScroll() {
        return this.isCurrent(this.scrollMode);
    }

    public void saveMode(Context context, String modeName) {
        // The name is stored unchecked and written asynchronously by apply(); a name that matches
        // no flag loads as PAN_MODE later.
        context.getSharedPreferences("com.pelvaro.hdx.client", Context.MODE_PRIVATE).edit().putString("ScrollMode", modeName).apply();
        LogFacade.logInfo("ScrollMode", String.format("ScrollMode %s saved successfully.", modeName));
    }

    public void setCurrentMode(ScrollStateNode node) {
        this.currentMode = node;
        // Observers receive the enum ordinal: SCROLL_MODE is 0, PAN_MODE 1 and MULTITOUCH_MODE 2.
        // Reordering the enum changes these values.
        setValue(node.getFlags().ordinal());
    }
    public void loadSavedMode(Context context) {
        ScrollModeFlags savedFlags = getSavedFlags(context);
        LogFacade.logInfo("ScrollMode", String.format("Load the saved ScrollMode is: %s", savedFlags));
        this.currentMode = this.getModeNode(savedFlags);
        AnalyticsTracker.getInstance().setProperty("ScrollMode", this.currentMode.getFlags().name());
    }
    public void linkNodes() {
        // Each node's parent is the next mode in the cycle, and the last link closes the cycle
        // back to pan.
        this.panMode.setParent(this.scrollMode);
        this.scrollMode.setParent(this.multiTouchMode);
        this.multiTouchMode.setParent(this.panMode);
    }
}
