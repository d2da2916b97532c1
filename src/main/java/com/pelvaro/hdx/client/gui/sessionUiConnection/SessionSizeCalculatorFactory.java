package com.pelvaro.hdx.client.gui.sessionUiConnection;

import app.receiver.ReceiverConfigHolder;
import app.receiver.SettableBooleanSupplier;

import android.graphics.Point;
import android.graphics.Rect;

import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.util.BooleanSource;
import com.pelvaro.hdx.client.util.IntValue;
import com.pelvaro.util.DisplayScreenProvider;

import kotlin.Pair;

/**
 * Factory to create an appropriate SessionSizeCalculator based on configuration.
 */
abstract class SessionSizeCalculatorFactory {

    /**
     * Creates an appropriate SessionSizeCalculator based on configuration.
     *
     * @param icaFile                      ICA configuration file containing resolution settings
     * @param disableImmersiveModeRequired Function that returns boolean, used unless the device
     *                                     requires immersive mode to be disabled
     * @param inDualMode                   Whether dual-display mode is active (function that returns
     *                                     boolean)
     * @param disableImmersiveMode         Whether immersive mode should be disabled (function that
     *                                     returns boolean)
     * @param effectiveDpi                 Heap size in MB that caps the session size
     * @param realMetricFactor             Height difference between the orientations (navigation bar)
     * @param actionBarHeight              Height of action bar in pixels
     * @param initialFullScreen            Initial full screen mode state
     * @param displayScreenProvider        Provider for display screen information
     * @param workaroundOn2561Or2790       Non-zero to skip the profile's desired resolution
     * @param sessionSettingsMobileOptions Mobile-specific session settings
     * @return A SessionSizeCalculator implementation appropriate for current configuration
     */
    public static SessionSizeCalculator create(
            com.pelvaro.hdx.client.icaprofile.Profile icaFile,
            BooleanSource disableImmersiveModeRequired,
            BooleanSource inDualMode,
            BooleanSource disableImmersiveMode,
            int effectiveDpi,
            int realMetricFactor,
            IntValue actionBarHeight,
            boolean initialFullScreen,
            DisplayScreenProvider displayScreenProvider,
            int workaroundOn2561Or2790,
            com.pelvaro.hdx.client.session.SessionSettings sessionSettingsMobileOptions) {

        // The same logger goes to the profile resolution, the fixed-size log line and the final
        // logging wrapper.
        LogHelper.LogSink logger = LogHelper.createLogger(
                4,
                32768L,
                "ModernSessionSizeCalculator.");

        SessionSizeCalculator calculator;

        int settingsDesiredW = ReceiverConfigHolder.getSettings().getSessionResolutionWidthValue();
        int settingsDesiredH = ReceiverConfigHolder.getSettings().getSessionResolutionHeightValue();
        int desiredWidth = settingsDesiredW;
        int desiredHeight = settingsDesiredH;

        // The ICA profile is checked only when the settings give 0x0 and the workaround value is
        // zero; a single nonzero settings dimension also skips it.
        if ((desiredWidth == 0 && desiredHeight == 0) && workaroundOn2561Or2790 == 0) {
            Pair<Integer, Integer> desiredRes = DesiredResolution.INSTANCE.resolve(icaFile, logger);
            desiredWidth = desiredRes.getFirst();
            desiredHeight = desiredRes.getSecond();
        }

        // Both dimensions must be positive for a fixed size; for example 1920x0 falls through to
        // the screen-based path.
        if (desiredWidth > 0 && desiredHeight > 0) {
            if (logger != null) {
                logger.log("initilization - using fixed values " + desiredWidth + "x" + desiredHeight);
            }
            calculator = SessionSizeCalculator.SessionSizeCalculators.fixedSizeCalculator(desiredWidth, desiredHeight);
        } else {
            Rect screen = displayScreenProvider.getWholeVirtualScreenPhysical();
            Point display = displayScreenProvider.getPrimaryPhysical();
            // Full screen uses the primary display from the origin, e.g. 2560x1600 gives
            // Rect(0,0,2560,1600); otherwise the whole virtual screen is used.
            Rect fullView = initialFullScreen ? new Rect(0, 0, display.x, display.y) : screen;
            Point initialSize = new Point(fullView.width(), fullView.height());

            BooleanSource explicitIsDisabled = disableImmersiveModeRequired;
            // On devices that need immersive mode disabled, the supplied source is replaced by one
            // that always returns false.
            if (DeviceEdgeCase.disableImmersiveModeRequired(com.pelvaro.client.sessionmanager.SessionManager.getInstance().getContext())) {
                explicitIsDisabled = () -> false;
            }

            SessionSizeCalculator sizeCalculator =
                    new SessionSizeCalculator() {
                        // Copied so that later updates do not change initialSize, which the initial size
                        // calculator below also uses.
                        private final Point cachedSize = new Point(initialSize.x, initialSize.y);
                        private Rect area = fullView;
                        private SettableBooleanSupplier changed = new SettableBooleanSupplier();
                        private DisplayScreenProvider.Listener listener = this::markChanged;
                        {
                            // The listener only marks a change; the size is recomputed lazily on
                            // the next getWidth or getHeight.
                            displayScreenProvider.addListener(listener);
                        }

                        private void refreshSize() {
                            if (listener != null && changed.getAsBoolean()) {
                                Rect screen = displayScreenProvider.getWholeVirtualScreenPhysical();
                                Point display = displayScreenProvider.getPrimaryPhysical();
                                Rect fullView = initialFullScreen ? new Rect(0, 0, display.x, display.y) : screen;
                                area = fullView;
                                // The width comes from fullView and the height from area, which is
                                // the same Rect at this point.
                                cachedSize.set(fullView.width(), area.height());
                                if (logger != null) {
                                    logger.log("ModernSessionSizeCalculator:" + "getUpdatedState " + displayScreenProvider.toString());
                                }
                                // Cleared after the recompute, so later reads reuse cachedSize
                                // until the screen provider reports a change.
                                changed.setValue(false);
                            }
                        }

                        private void markChanged() {
                            changed.setValue(true);
                        }

                        @Override
                        public int getWidth(int initialPhysicalWidth) {
                            refreshSize();
                            return cachedSize.x;
                        }

                        @Override
                        public int getHeight(int initialPhysicalHeight) {
                            refreshSize();
                            return cachedSize.y;
                        }

                        @Override
                        public void reset() {

                        }

                        @Override
                        public void set(int orientation, int physicalWidth, int physicalHeight) {
                        }
                    };

            // Chooses between the initial size calculator, which corrects rotated sizes by
            // realMetricFactor, and the live tracking calculator, based on explicitIsDisabled.
            calculator = SessionSizeCalculator.SessionSizeCalculators.withDebugComparison(
                    SessionSizeCalculator.SessionSizeCalculators.createInitialSizeCalculator(realMetricFactor, initialSize.x, initialSize.y),
                    explicitIsDisabled, sizeCalculator);

            // The multi-window wrapper is applied only when immersive mode is not disabled, and
            // never to a fixed size.
            if (!disableImmersiveMode.getAsBoolean()) {
                calculator = SessionSizeCalculator.SessionSizeCalculators.withMultiWindow(
                        calculator,
                        inDualMode,
                        actionBarHeight);
            }
        }

        // Wrapper order: the heap cap applies to every calculator, tracking sits on top of it,
        // and logging is outermost so it sees the final values.
        calculator = SessionSizeCalculator.SessionSizeCalculators.wrapWithHeapBasedSizeCap(calculator, effectiveDpi);
        if (sessionSettingsMobileOptions.getConnection().isMobileOptimized()) {
            calculator = SessionSizeCalculator.SessionSizeCalculators.tracking(calculator);
        }
        calculator = SessionSizeCalculator.SessionSizeCalculators.withLogging(calculator, logger);
        return calculator;
    }

}
