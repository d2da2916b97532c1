/*
 * Decides the remote session's width and height by building a SessionSizeCalculator. The size
 * comes from the receiver settings' resolution. When those are 0x0 and the resolution mode is 0,
 * the desired resolution from the profile is used instead. A positive pair yields a fixed
 * calculator. Otherwise a display-based chain is built: an initial-size calculator from the real
 * display size combined with a live calculator, scaled per resolution mode, then wrapped with
 * override bounds and multi-window handling.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

import app.receiver.ReceiverConfigHolder;
import app.receiver.ReceiverViewUtils;

import android.graphics.Point;
import android.view.WindowManager;

import app.geometry.Rect2;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.session.SessionSettings;
import com.pelvaro.hdx.client.util.BooleanSource;
import com.pelvaro.hdx.client.util.IntValue;
import com.pelvaro.util.LogFacade;

import kotlin.Pair;

/**
 * Builds the session-size calculator chain: fixed size or display-based size, then the heap cap,
 * optional size tracking, and logging as the outermost layer.
 */
public class ClassicSessionSizeCalculatorCreator {
    public static SessionSizeCalculator createSessionSizeCalculator(Profile profile,
                                                                    WindowManager windowManager,
                                                                    Rect2 sizeBounds,
                                                                    BooleanSource edgeCase,
                                                                    BooleanSource resolutionUpdated,
                                                                    int supportedDepth,
                                                                    int baseSizeScheme,
                                                                    IntValue maxSize,
                                                                    int resolution,
                                                                    SessionSettings hdxSessionSettings ) {
        // The sink is treated as possibly null by the check below. The same sink is passed to
        // DesiredResolution and to withLogging.
        final LogHelper.LogSink logSink = LogHelper.createLogger(4, 32768L, "SessionSizeCalculator.");
        int screenWidth = ReceiverConfigHolder.getSettings().getSessionResolutionWidthValue();
        int screenHeight = ReceiverConfigHolder.getSettings().getSessionResolutionHeightValue();

        // The profile is consulted only when both settings are zero and the mode is 0. For
        // example, settings of 0x0 with mode 6 skip this step and go to the display-based branch.
        if (screenWidth == 0 && screenHeight == 0 && resolution == 0) {
            Pair<Integer, Integer> desiredResolution = DesiredResolution.INSTANCE.resolve(profile, logSink);
            screenWidth = desiredResolution.getFirst();
            screenHeight = desiredResolution.getSecond();
        }

        final SessionSizeCalculator resolver;
        // Both values must be positive; for example, 1920x0 from the settings falls into the
        // display-based branch.
        if (screenWidth > 0 && screenHeight > 0) {
            if (logSink != null) {
                logSink.log("initilization - using fixed values " + screenWidth + "x" + screenHeight);
            }
            resolver = SessionSizeCalculator.SessionSizeCalculators.fixedSizeCalculator(screenWidth, screenHeight);
        } else {
            // The real display size is read once here for the initial calculator. The live
            // calculator below re-reads it on every query.
            final Point realDisplaySize = ReceiverViewUtils.getRealDisplaySize(windowManager);


            // When DeviceEdgeCase requires immersive mode to be disabled, the caller's edgeCase
            // source is replaced by one that always yields false.
            final SessionSizeCalculator base =
                    SessionSizeCalculator.SessionSizeCalculators.withDebugComparison(
                            SessionSizeCalculator.SessionSizeCalculators.createInitialSizeCalculator(baseSizeScheme, realDisplaySize.x, realDisplaySize.y),

                            DeviceEdgeCase.disableImmersiveModeRequired(SessionManager.getInstance().getContext())
                                    ? () -> isEdgeCaseDisabled()
                                    : edgeCase,

                            new SessionSizeCalculator() {
                                // A single Point is reused by getWidth and getHeight across calls
                                // instead of allocating one per query.
                                private final Point size = new Point();

                                @Override
                                public int getWidth(int last) {
                                    // The root view's width is preferred when it is positive. A
                                    // value of 0 or less falls back to the real display width.
                                    final int wrapperWidth = SessionUiController.getInstance().getUiHost().getRootWidth();
                                    if (wrapperWidth > 0) {
                                        LogFacade.logVerbose("ClassicSessionSizeCalculatorCreator", "Resizing - Using root view width: " + wrapperWidth);
                                        return wrapperWidth;
                                    }
                                    ReceiverViewUtils.fillRealDisplaySize(windowManager, size);
                                    LogFacade.logVerbose("ClassicSessionSizeCalculatorCreator", "Resizing - Using display width: " + size.x);

                                    return size.x;
                                }

                                @Override
                                public int getHeight(int last) {
                                    // Mirrors getWidth: the root view height is used when
                                    // positive, otherwise the real display height.
                                    final int wrapperHeight = SessionUiController.getInstance().getUiHost().getRootHeight();
                                    if (wrapperHeight > 0) {
                                        LogFacade.logVerbose("ClassicSessionSizeCalculatorCreator", "Resizing - Using root view height: " + wrapperHeight);
                                        return wrapperHeight;
                                    }
                                    ReceiverViewUtils.fillRealDisplaySize(windowManager, size);
                                    LogFacade.logVerbose("ClassicSessionSizeCalculatorCreator", "Resizing - Using display height: " + size.y);
                                    return size.y;
                                }

                                // reset and set are no-ops because this calculator keeps no state;
                                // it derives the size fresh on every call.
                                @Override
                                public void reset() {
                                }

                                @Override
                                public void set(int orientation, int width, int height) {
                                }
                            });

            final SessionSizeCalculator scaled;
            // Mode 6 halves the base size, for example 2560x1600 becomes 1280x800. Mode 7 keeps it
            // at least 1366x768. Any other value uses the base size unchanged.
            if (resolution == 6) {
                scaled = SessionSizeCalculator.SessionSizeCalculators.withScale(base, 0.5f);
            } else if (resolution == 7) {
                scaled = SessionSizeCalculator.SessionSizeCalculators.withMinimumSize(base, 1366, 768);
            } else {
                scaled = base;
            }
            // In this branch the override bounds are applied inside the multi-window wrapper,
            // which also receives the resolution-updated flag and the maximum size.
            resolver = SessionSizeCalculator.SessionSizeCalculators.withMultiWindow(
                    SessionSizeCalculator.SessionSizeCalculators.withOverride(scaled, sizeBounds),
                    resolutionUpdated,
                    maxSize);
        }

        // The heap cap wraps both branches, so fixed sizes are also bounded by the heap size.
        SessionSizeCalculator rotationbased = SessionSizeCalculator.SessionSizeCalculators.wrapWithHeapBasedSizeCap(resolver, supportedDepth);
        // Tracking sits above the heap cap, so it records the sizes passed to set().
        SessionSizeCalculator padding = hdxSessionSettings.getConnection().isPaddingEnabled() ? SessionSizeCalculator.SessionSizeCalculators.tracking(rotationbased) : rotationbased;
        return SessionSizeCalculator.SessionSizeCalculators.withLogging(padding, logSink);

    }

    /**
     * Always returns false, so the replaced edge-case source never reports the edge case.
     */
    private static boolean isEdgeCaseDisabled() {
        return false;
    }
}
