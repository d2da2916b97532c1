/*
 * Defines the contract for calculators that track a window size and orientation and map X and Y
 * coordinates, plus a Factory that builds them. Factory methods either create a base calculator
 * (fixed or adaptive) or wrap an existing one with logging, monitoring, conditional choice,
 * gesture state, scaling, offset or padding, so wrappers can be stacked in any order. Two wrapping
 * methods may hand back their input unchanged instead of wrapping it. navigationBarOffset stands
 * apart: it derives a pixel value from Android system dimension resources.
 */
package com.pelvaro.client.gui;

import android.content.res.Resources;

import com.pelvaro.client.TraceLogger;
import com.pelvaro.client.gesture.GestureState;
import com.pelvaro.client.util.BooleanSupplier;
import com.pelvaro.client.util.SizeMonitor;

public interface SessionSizeCalculator {
	void refresh();
	void setSize(int windowWidth, int windowHeight, int orientation);
	int  scaleX(int oldX);
	int  scaleY(int oldY);

    public static class Factory {
        public static SessionSizeCalculator fixed(int width, int height) {
            return new FixedSessionSizeCalculator(width, height);
        }

        public static SessionSizeCalculator adaptive(int forcedWidth, int forcedHeight) {
            return new AdaptiveSessionSizeCalculator(forcedWidth, forcedHeight);
        }

        /**
         * A null sink skips the logging wrapper and returns the given calculator itself, so
         * callers can pass null to disable tracing.
         */
        public static SessionSizeCalculator withListener(SessionSizeCalculator calc, TraceLogger.Sink traceLogger) {
            return traceLogger != null ? new LoggingSessionSizeCalculator(traceLogger, calc) : calc;
        }

        public static SessionSizeCalculator monitored(
                SessionSizeCalculator calc, BooleanSupplier pauseRef, SizeMonitor handler) {
            return new MonitoredSessionSizeCalculator(pauseRef, calc, handler);
        }

        public static SessionSizeCalculator conditional(
                SessionSizeCalculator condition,
                BooleanSupplier usePrimary,
                SessionSizeCalculator fallback) {
            // When either calculator is null no conditional wrapper is built and the primary is
            // returned as is, which is null if the primary itself is null.
            return fallback == null || condition == null ? condition : new ConditionalSessionSizeCalculator(condition, fallback, usePrimary);
        }

        public static SessionSizeCalculator withGesture(SessionSizeCalculator calc, GestureState gestureState) {
            return new GestureSessionSizeCalculator(calc, gestureState);
        }

        public static SessionSizeCalculator scaled(SessionSizeCalculator calc, float scale) {
            return new ScaledSessionSizeCalculator(calc, scale);
        }

        public static SessionSizeCalculator offset(SessionSizeCalculator calc, int offsetX, int offsetY) {
            return new OffsetSessionSizeCalculator(calc, offsetX, offsetY);
        }

        public static SessionSizeCalculator padded(SessionSizeCalculator calc, int padding) {
            return new PaddedSessionSizeCalculator(calc, padding);
        }
        
        /**
		 * Calculates the device navigation bar offset pixels.
		 *
		 * @param resources the Resources object
		 *
		 * @return the navigation bar height minus its width in pixels,
		 *     or 0 if either dimension resource is missing.
		 */
		public static int navigationBarOffset(Resources resources) {
			int height = 0;
			int width = 0;
	
			// getIdentifier yields 0 when the system has no such dimension, so either missing
			// resource makes the whole result 0 rather than a partial value.
			int heightId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
			if (heightId == 0) {
				return 0;
			}
			height = resources.getDimensionPixelSize(heightId);
	
			int widthId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
			if (widthId == 0) {
				return 0;
			}
			width = resources.getDimensionPixelSize(widthId);
	
			// With a height of 48 px and a width of 42 px the result is 6; it is negative when the
			// width is the larger of the two.
			return height - width;
		}
    }

    /**
     * Unchecked, so it can be thrown from the interface methods without being declared.
     */
    public static class SessionSizeCalculatorException extends RuntimeException {
        public SessionSizeCalculatorException(String message) {
            super(message);
        }
    }
}
