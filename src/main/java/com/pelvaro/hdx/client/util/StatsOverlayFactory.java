/*
 * Builds two optional statistics overlays from receiver settings: an OpenGL frame stats view and a
 * session status view. Each method returns null when its display mode is OFF. Otherwise it creates
 * the view with the configured update and rate periods and marks it permanent only for the
 * PERMANENT mode.
 */
package com.pelvaro.hdx.client.util;

import android.app.Activity;

import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.ReceiverConfigFile;
import com.pelvaro.hdx.client.gui.FrameStatsView;
import com.pelvaro.hdx.client.gui.SessionStatus;

import app.receiver.ReceiverConfigHolder;

public class StatsOverlayFactory {
    public static FrameStatsView createOpenGlStatsOverlay(Activity context) {
        final ReceiverConfigFile.StatsDisplay statsDisplay = ReceiverConfigHolder.getSettings().getStatsDisplayOpenGlValue();

        LogHelper.debug(128L, "OpenGl Stats display is configured to " + ReceiverConfigHolder.getSettings().getStatsDisplayOpenGlValue());

        // Callers must handle null, which means this overlay is disabled.
        if (statsDisplay == ReceiverConfigFile.StatsDisplay.OFF) {
            return null;
        } else
            return new FrameStatsView(context,
                    ReceiverConfigHolder.getSettings().getStatsDisplayUpdatePeriodMillisecondsValue(),
                    ReceiverConfigHolder.getSettings().getStatsDisplayRatePeriodMillisecondsValue(),
                    (ReceiverConfigHolder.getSettings().getStatsDisplayOpenGlValue() == ReceiverConfigFile.StatsDisplay.PERMANENT));
    }
    public static SessionStatus createTwStatsOverlay(Activity context) {

        final ReceiverConfigFile.StatsDisplay statsDisplay = ReceiverConfigHolder.getSettings().getStatsDisplayTwValue();

        LogHelper.debug(128L, "TW Stats display is configured to " + ReceiverConfigHolder.getSettings().getStatsDisplayTwValue());

        // Same flow as the OpenGL overlay, but driven by the TW display setting.
        if (statsDisplay == ReceiverConfigFile.StatsDisplay.OFF) {
            return null;
        } else
            return new SessionStatus(context,
                    ReceiverConfigHolder.getSettings().getStatsDisplayUpdatePeriodMillisecondsValue(),
                    ReceiverConfigHolder.getSettings().getStatsDisplayRatePeriodMillisecondsValue(),
                    (ReceiverConfigHolder.getSettings().getStatsDisplayTwValue() == ReceiverConfigFile.StatsDisplay.PERMANENT));
    }
}
