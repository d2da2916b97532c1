/*
 * Session sizes come from composable calculators: callers report each observed size with
 * set(orientation, width, height) and read back the size to request with getWidth and getHeight
 * for an orientation. SessionSizeCalculators builds two base calculators, an orientation-tracking
 * one seeded with bar heights and screen dimensions and a fixed one. It also builds decorators
 * that cap by heap, log, clamp to a minimum, override, compare with a second calculator, handle
 * multi-window or scale. Nearly every decorator forwards set, reset and the bar and immersive
 * setters to the calculator it wraps and only changes what the getters return.
 * TrackingSizeCalculator also remembers the last values passed to set.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

import android.content.res.Configuration;
import android.content.res.Resources;

import app.geometry.Size;
import app.geometry.Rect2;
import app.receiver.ReceiverViewUtils;

import com.pelvaro.hdx.client.LogHelper.LogSink;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.util.BooleanSource;
import com.pelvaro.hdx.client.util.IntValue;
import com.pelvaro.util.LogFacade;

import java.util.function.IntUnaryOperator;

/**
 * Provides suggestions for calculating desirable session sizes based on
 * various feedback factors such as the phone's screen size and the device's rotation
 * orientation.
 *
 * This interface is composed so that it
 * provides 'abstracted' implementations that may then be 'decorated'
 * by different layers. This allows more highly encapsulated and focused implementations.
 **/
public interface SessionSizeCalculator {
  /**
   * Fetch the width that is expected to be used by the next
   * session resolution.
   */
  int getWidth(int orientation);

  /**
   * @returns the height to use in the next session resolution
   */
  int getHeight(int orientation);

  /**
   * "Set" a new size for the session.
   */
  void set(int orientation, int width, int height);

  /**
   * Requests a reset of the calculated dimensions.
   */
  void reset();

  /**
   * Called to set the size of the Android status bar.
   */
  default void setStatusBarHeight(int statusBarHeight) {
  }

  /**
   * Called to set the height of the Android navigation bar
   */
  default void setNavigationBarHeight(int navigationBarHeight) {
  }

  /**
   * Called to set the immersive mode state
   */
  default void setImmersiveMode(boolean isImmersive) {
  }

  /**
   * Unchecked exception that carries only a message; its constructor is package-private.
   */
  class SessionSizeCalculatorException extends RuntimeException {
    SessionSizeCalculatorException(String message) {
      super(message);
    }
  }

  /**
   * Static factories for base calculators and decorators, plus the shared verbose logging helpers.
   */
  class SessionSizeCalculators {
    /**
     * Two-argument callback through which withDebugComparison hands a message and an int value to
     * logWidthValue or logHeightValue.
     */
    public interface ValueLogger {
      void accept(Object logMessage, Object logValue);
    }

    /**
     * Logging "overrideDimensions" with 800 gives the verbose line "Resizing - wrapWithOverride
     * getWidth(overrideDimensions): width=800"; the multi-window and debug-comparison decorators
     * use the same prefix.
     */
    static void logWidthValue(String logMessage, int width) {
      logWrappedResize("getWidth", logMessage, "width=" + width);
    }

    static void logHeightValue(String logMessage, int height) {
      logWrappedResize("getHeight", logMessage, "height=" + height);
    }

    private static void logWrappedResize(String calculatorName, String logMessage, String value) {
      logResizing("wrapWithOverride " + calculatorName, logMessage, value);
    }

    /**
     * Every resize log goes out at verbose level under the tag "SessionSizeCalculator" in the form
     * "Resizing - <className>(<methodName>): <message>".
     */
    static void logResizing(String className, String methodName, String message) {
      LogFacade.logVerbose("SessionSizeCalculator", "Resizing - " + className + "(" + methodName + "): " + message);
    }

    /**
     * @param statusBarHeight the height of the status bar
     * @return A SessionSizeCalculator implementation that makes best use of the immersive mode
     *      settings with regards to supplying sizing information.
     */
    public static SessionSizeCalculator createInitialSizeCalculator(final int statusBarHeight, final int primary, final int secondary) {
      // The larger screen dimension; for example, primary 2400 and secondary 1080 give 2400. A
      // value of 0 turns off the width checks that decide whether m_heightDifference applies.
      final int correction = Math.max(primary, secondary);
      // The first valid set in portrait or landscape fixes the shared size and the initial
      // orientation. A later set in another orientation derives an alternate size. The getters
      // return the shared size for the initial orientation, otherwise the alternate size if one
      // exists, else the shared size.
      return new SessionSizeCalculator() {
        // Starts at the statusBarHeight argument and is zeroed only when a landscape start already
        // matches correction; clearDimensions does not restore it.
        private int m_heightDifference = statusBarHeight;

        // keeps track of the current orientation calculation detail
        private int m_initialOrientation = Configuration.ORIENTATION_UNDEFINED;

        // keeps track of the true dimensions
        private int m_sharedWidth = 0;

        // keeps track of alternate dimensions for best size guess
        private int m_alternateWidth = 0;
        private int m_alternateHeight = 0;

        // keeps track of the shared height and width across all orientations
        private int m_sharedHeight = 0;

        // Stays 0 until setNavigationBarHeight is called; it is read only when an alternate height
        // is derived.
        private int m_navigationBarHeight;

        // Kept apart from m_heightDifference: setStatusBarHeight changes only this value, which is
        // subtracted in the alternate-height adjustments.
        private int m_statusBarHeight = 0;
        // While true, set may recompute the alternate size even after one exists; set clears it on
        // the next call in a non-initial orientation.
        private boolean isInImmersiveMode = false;

        // Starts true so the first set begins from cleared dimensions.
        private boolean needToReset = true;

        private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;
        private String initialString = " ";
        private String landscapeString = " ";
        private String portraitString = " ";

        private void logResizeCall(String methodName, int orientation, String message){
          logResizing(methodName, orientationText(orientation), message);
        }

        // Clears only the derived dimensions; m_heightDifference, the bar heights and the
        // immersive flag keep their values.
        private void clearDimensions() {
          m_initialOrientation = Configuration.ORIENTATION_UNDEFINED;
          m_sharedWidth = 0;
          m_alternateWidth = 0;
          m_alternateHeight = 0;
          m_sharedHeight = 0;
        }

        // With a portrait start of 1080x2200 and an alternate height of 1000, getHeight(PORTRAIT)
        // gives 2200 and getHeight(LANDSCAPE) gives 1000; if no alternate exists yet, both give
        // 2200.
        public int getHeight(int newOrientation) {
          logResizeCall("getHeight", newOrientation, String.format("m_initialOrientation=%d, m_sharedHeight=%d", m_initialOrientation, m_sharedHeight));
          if (newOrientation == m_initialOrientation)
            return m_sharedHeight;
          else if (m_alternateHeight != 0)
            return m_alternateHeight;
          else
            return m_sharedHeight;
        }

        public void setImmersiveMode(boolean isInImmersiveMode) {
          this.isInImmersiveMode = isInImmersiveMode;
        }

        // Only flags the reset; the dimensions are cleared at the start of the next set, so the
        // getters return the old size until then.
        public void reset() {
          needToReset = true;
        }

        public void setStatusBarHeight(int statusBarHeight) {
          this.m_statusBarHeight = statusBarHeight;
        }

        /*
         * The width and height for rotated (orientation-changed) sessions
         * are calculated from what is known of the initial orientation.
         * When the orientation changes, the width/height are 'swapped' when requested.
         *
         * The latest triple of information is saved and includes the orientation.
         */

        public int getWidth(int newOrientation) {
          logResizeCall("getWidth", newOrientation, String.format("m_initialOrientation=%d, m_sharedWidth=%d", m_initialOrientation, m_sharedWidth));
          if (newOrientation == m_initialOrientation)
            return m_sharedWidth;
          else if (m_alternateWidth != 0)
            return m_alternateWidth;
          else
            return m_sharedWidth;
        }

        // Records an observed size; how it is used depends on whether an initial orientation
        // exists, whether the orientation matches it, and the immersive and device-specific cases
        // below.
        public void set(int newOrientation, int newWidth, int newHeight) {
          lastOrientation = newOrientation;
          if(newOrientation == Configuration.ORIENTATION_PORTRAIT){
            portraitString = " Portrait w=" + newWidth + " h=" + newHeight;
          } else if (newOrientation == Configuration.ORIENTATION_LANDSCAPE){
            landscapeString = " Lanscape w" + newWidth + " h=" + newHeight;
          }

          if (needToReset) {
            // a reset was requested since the previous set
            clearDimensions();
            needToReset = false;
          }
          // remember the initial dimensions

          if ((newOrientation != m_initialOrientation && (m_alternateWidth == 0 || isInImmersiveMode)) || DeviceEdgeCase.isZebraDevice()) {
            // One immersive pass per flag: the next set in another orientation recomputes the
            // alternate size only if setImmersiveMode(true) is called again.
            if (newOrientation != m_initialOrientation && isInImmersiveMode)
              isInImmersiveMode = false;

            if (newWidth > 0 && newHeight > 0) {
              if (m_initialOrientation == Configuration.ORIENTATION_UNDEFINED) {
                initialString = " Initial w=" + newWidth + " h=" + newHeight + " orientation=" + newOrientation + " m_heightDifference=" + m_heightDifference;
                // LANDSCAPE has no break and falls into PORTRAIT, so both store the shared size;
                // with correction 2400, a landscape start of 2400x1000 first sets
                // m_heightDifference to 0.
                switch (newOrientation) {
                  case Configuration.ORIENTATION_LANDSCAPE:
                    // no height correction when the landscape width already matches the larger dimension
                    if (correction == 0 || newWidth == correction) {
                      m_heightDifference = 0;
                    }
                  case Configuration.ORIENTATION_PORTRAIT:
                    m_sharedWidth = newWidth;
                    m_sharedHeight = newHeight;
                    m_initialOrientation = newOrientation;

                    logResizeCall("set", newOrientation, String.format("m_initialOrientation=%d, m_sharedHeight=%d", m_initialOrientation, m_sharedHeight));
                    return;
                  default:
                    // unexpected orientation: ask for the session size again later
                    LogFacade.logVerbose("SessionSizeCalculator", String.format("Invalid orientation supplied: orientation: %s. Will request session size again later.",
                        newOrientation));
                    // Nothing is stored and m_initialOrientation stays UNDEFINED, so the next
                    // valid set in portrait or landscape becomes the initial one.
                    SessionUiController.getInstance().getSessionUi().setOrientationUnavailable(true);
                    return;
                }
              } else if (DeviceEdgeCase.isZebraDevice() && newOrientation == m_initialOrientation) {
                m_sharedWidth = newWidth;
                m_sharedHeight = newHeight;
                return;
              } else {

                // remember the best alternate width and height
                if (newWidth == newHeight && newWidth == m_sharedWidth && newWidth == m_sharedHeight) {
                  m_alternateWidth = m_alternateHeight = newWidth;
                  if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    portraitString = portraitString + " .end";
                  } else if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    landscapeString = landscapeString + " .end";
                  }
                  return;
                } else if (newWidth != m_sharedWidth) {
                  m_alternateWidth = newWidth;
                  // Estimates the other orientation's height by removing the extra width from the
                  // old width: with a shared size of 1080x2200 and a new width of 2280, the height
                  // is 1080 - (2280 - 2200) = 1000.
                  m_alternateHeight = m_sharedWidth - (m_alternateWidth - m_sharedHeight);

                  // From a portrait start, a landscape width other than secondary replaces the
                  // estimate with the shared width minus both bars; with 1080, a 0 navigation bar
                  // and a 60 status bar this gives 1020.
                  if (m_initialOrientation == Configuration.ORIENTATION_PORTRAIT && newOrientation == Configuration.ORIENTATION_LANDSCAPE && newWidth != secondary) {
                    // Adjust the alternate height for the navigation and status bars
                    m_alternateHeight = m_sharedWidth - m_navigationBarHeight - m_statusBarHeight;
                  }

                  // From a landscape start whose width is not primary, the portrait height becomes
                  // primary minus both bars; with primary 2400, navigation 48 and status 60 this
                  // gives 2292.
                  if (m_initialOrientation == Configuration.ORIENTATION_LANDSCAPE && newOrientation == Configuration.ORIENTATION_PORTRAIT && m_sharedWidth != primary) {
                    // Adjust the alternate height for the navigation and status bars
                    m_alternateHeight = primary - m_navigationBarHeight - m_statusBarHeight;
                  }

                  // From a portrait start, m_heightDifference is added back only when the
                  // landscape width differs from correction; continuing the example, 1020 + 60 =
                  // 1080 when the width is 2280 and correction is 2400.
                  if (m_initialOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (correction != 0 && newWidth != correction) {
                      m_alternateHeight += m_heightDifference;
                    }
                  }
                  else {
                    // From a landscape start the difference is always subtracted; it is 0 if the
                    // start already matched correction.
                    m_alternateHeight -= m_heightDifference;
                  }
                }

              }
              if(newOrientation == Configuration.ORIENTATION_PORTRAIT){
                portraitString = portraitString +" end";
              } else if(newOrientation == Configuration.ORIENTATION_LANDSCAPE){
                landscapeString = landscapeString +" end";
              }
            }
            else {
              // Non-positive sizes change no state, so the getters keep returning the previous
              // values.
              LogFacade.logError("SessionSizeCalculator", String.format("Invalid dimensions supplied: width: %s, height: %s", newWidth, newHeight));
            }
          }

        }

        public void setNavigationBarHeight(int navigationBarHeight) {
          this.m_navigationBarHeight = navigationBarHeight;
        }
      };
    }

    /**
     * @return A SessionSizeCalculator implementation that returns a fixed dimensions.
     */
    public static SessionSizeCalculator fixedSizeCalculator(final int width, final int height) {
      // Ignores orientation, set and reset, and keeps the default no-op bar and immersive setters;
      // the getters always return the constructor values.
      return new SessionSizeCalculator() {
        private int fixedWidth = width;
        private int fixedHeight = height;

        @Override
        public int getWidth(int orientation) {
          return fixedWidth;
        }

        @Override
        public int getHeight(int orientation) {
          return fixedHeight;
        }

        @Override
        public void set(int orientation, int width, int height) {
          // Do nothing
        }

        @Override
        public void reset() {
          // Do nothing
        }
      };

    }

    private static String orientationText(int orientation) {
      return "orientation=" + orientation;
    }

    /**
     * Difference between the platform navigation_bar_height and navigation_bar_width dimensions in
     * pixels, for example 48 - 42 = 6; it is 0 if either resource id is missing.
     */
    public static int navigationBarDelta(Resources resources) {
      int resourceHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
      if (resourceHeightId == 0)
        return 0;

      int navigationBarHeight = resources.getDimensionPixelSize(resourceHeightId);
      int resourceWidthId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
      if (resourceWidthId == 0)
        return 0;

      int navigationBarWidth = resources.getDimensionPixelSize(resourceWidthId);

      return navigationBarHeight - navigationBarWidth;
    }

    /**
     * Wraps the given size calculator with the heap-aware capability
     *
     * @param target the target calculator to wrap
     * @param heapSize the heap size to aim for
     */
    public static SessionSizeCalculator wrapWithHeapBasedSizeCap(final SessionSizeCalculator target, final int heapSize) {
      // the same Size instance is modified in place and returned
      return new SessionSizeCalculator() {
        // Last target dimensions seen; both start at 0.
        private int underlyingWidth;
        private int underlyingHeight;

        // One Size instance is mutated and returned by adjustSessionSize, so callers must read its
        // values before the next call changes them.
        private final Size size = new Size();

        // Calls ReceiverViewUtils.adjustSessionResolution with the heap size only when the
        // target's width or height differs from the cached pair; otherwise it returns the last
        // adjusted size. A getWidth followed by a getHeight for an unchanged target therefore
        // reads one adjusted result.
        private Size adjustSessionSize(int orientation) {
          logResize(orientation, String.format("underlyingWidth=%d, underlyingHeight=%d", underlyingWidth, underlyingHeight));
          int currentWidth = target.getWidth(orientation);
          int currentHeight = target.getHeight(orientation);

          logResize(orientation, String.format("currentWidth=%d, currentHeight=%d", currentWidth, currentHeight));
          if (currentWidth != underlyingWidth || currentHeight != underlyingHeight) {
            underlyingWidth = currentWidth;
            underlyingHeight = currentHeight;
            size.setSize(currentWidth, currentHeight);
            ReceiverViewUtils.adjustSessionResolution(heapSize, size);
          }

          return size;
        }

        @Override
        public int getWidth(int orientation) {
          return adjustSessionSize(orientation).getWidth();
        }

        @Override
        public int getHeight(int orientation) {
          return adjustSessionSize(orientation).getHeight();
        }

        @Override
        public void set(int orientation, int width, int height) {
          target.set(orientation, width, height);
        }

        @Override
        public void reset() {
          target.reset();
        }

        @Override
        public void setStatusBarHeight(int statusBarHeight) {
          target.setStatusBarHeight(statusBarHeight);
        }

        @Override
        public void setNavigationBarHeight(int navigationBarHeight) {
          target.setNavigationBarHeight(navigationBarHeight);
        }

        @Override
        public void setImmersiveMode(boolean isInImmersiveMode) {
          target.setImmersiveMode(isInImmersiveMode);
        }

        private void logResize(int orientation, String message) {
          logResizing("wrapWithHeapBasedSizeCap adjustSessionSize", orientationText(orientation), message);
        }
      };
    }

    /**
     * The caller can keep the returned TrackingSizeCalculator to read the last values passed to
     * set.
     */
    public static SessionSizeCalculator tracking(SessionSizeCalculator target) {
      return new TrackingSizeCalculator(target);
    }

    /**
     * Provides a {@link SessionSizeCalculator} that logs interactions into the provided {@link LogSink}
     * @param sizeCalculator A {@link SessionSizeCalculator} to wrap
     * @param logger A {@link LogSink} to receive logs
     * @return {@link SessionSizeCalculator} that forwards calls to the {@param sizeCalculator} but logs before and after each call
     */
    public static SessionSizeCalculator withLogging(SessionSizeCalculator sizeCalculator, LogSink logger) {
      // A null logger adds no layer and returns the calculator unchanged.
      if (logger == null) {
        return sizeCalculator;
      }

      return new SessionSizeCalculator() {
        @Override
        public int getWidth(int orientation) {
          logger.log("getWidth(" + orientation + ")");
          int result = sizeCalculator.getWidth(orientation);
          logger.log("getWidth(" + orientation + ") returned " + result);
          return result;
        }

        @Override
        public int getHeight(int orientation) {
          logger.log("getHeight(" + orientation + ")");
          int result = sizeCalculator.getHeight(orientation);
          logger.log("getHeight(" + orientation + ") returned " + result);
          return result;
        }

        @Override
        public void set(int orientation, int width, int height) {
          logger.log("set(" + orientation + ", " + width + ", " + height + ")");
          sizeCalculator.set(orientation, width, height);
        }

        // reset is forwarded without a log line, unlike the other calls.
        @Override
        public void reset() {
          sizeCalculator.reset();
        }

        @Override
        public void setStatusBarHeight(int statusBarHeight) {
          logger.log("setStatusBarHeight(" + statusBarHeight + ")");
          sizeCalculator.setStatusBarHeight(statusBarHeight);
        }

        @Override
        public void setNavigationBarHeight(int navigationBarHeight) {
          logger.log("setNavigationBarHeight(" + navigationBarHeight + ")");
          sizeCalculator.setNavigationBarHeight(navigationBarHeight);
        }

        @Override
        public void setImmersiveMode(boolean isInImmersiveMode) {
          logger.log("setImmersiveModeChange(" + isInImmersiveMode + ")");
          sizeCalculator.setImmersiveMode(isInImmersiveMode);
        }
      };
    }

    /**
     * Provides a {@link SessionSizeCalculator} that prevents size shrink below minimum required size.
     * @param sizeCalculator a {@link SessionSizeCalculator} to wrap
     * @param minWidth a minimum width to be requested
     * @param minHeight a minimum height to be requested
     * @return {@link SessionSizeCalculator} that forwards calls to the {@param sizeCalculator} but honours the minWidth and minHeight values during {@link SessionSizeCalculator#getWidth(int)} and {@link SessionSizeCalculator#getHeight(int)}
     */
    public static SessionSizeCalculator withMinimumSize(SessionSizeCalculator sizeCalculator, int minWidth, int minHeight) {
      // Only the getters clamp: with a minimum width of 800, a result of 600 becomes 800 and 1080
      // stays 1080; set passes raw values on, and the wrapped calculator's state is not clamped.
      return new SessionSizeCalculator() {
        @Override
        public int getWidth(int orientation) {
          int result = sizeCalculator.getWidth(orientation);

          return result < minWidth ? minWidth : result;
        }

        @Override
        public int getHeight(int orientation) {
          int result = sizeCalculator.getHeight(orientation);

          return result < minHeight ? minHeight : result;
        }

        @Override
        public void set(int orientation, int width, int height) {
          sizeCalculator.set(orientation, width, height);
        }

        @Override
        public void reset() {
          sizeCalculator.reset();
        }

        @Override
        public void setStatusBarHeight(int statusBarHeight) {
          sizeCalculator.setStatusBarHeight(statusBarHeight);
        }

        @Override
        public void setNavigationBarHeight(int navigationBarHeight) {
          sizeCalculator.setNavigationBarHeight(navigationBarHeight);
        }

        @Override
        public void setImmersiveMode(boolean isInImmersiveMode) {
          sizeCalculator.setImmersiveMode(isInImmersiveMode);
        }
      };
    }

    public static SessionSizeCalculator withOverride(final SessionSizeCalculator sizeCalculator, final Rect2 override) {
      return new SessionSizeCalculator() {
        @Override
        public int getWidth(int orientation) {
          // The override rectangle's width is used only while override.isEmpty() returns true;
          // otherwise the call goes to the wrapped calculator, and only the override branch is
          // logged.
          if (override.isEmpty()) {
            int dimension = override.getWidth();
            logWidthValue("overrideDimensions", dimension);
            return dimension;
          }else {
            return sizeCalculator.getWidth(orientation);
          }
        }

        @Override
        public int getHeight(int orientation) {
          if (override.isEmpty()) {
            int dimension = override.getHeight();
            logHeightValue("overrideDimensions", dimension);
            return dimension;
          }else {
            return sizeCalculator.getHeight(orientation);
          }
        }

        @Override
        public void set(int orientation, int width, int height) {
          sizeCalculator.set(orientation, width, height);
        }

        @Override
        public void reset() {
          sizeCalculator.reset();
        }

        @Override
        public void setStatusBarHeight(int statusBarHeight) {
          sizeCalculator.setStatusBarHeight(statusBarHeight);
        }

        @Override
        public void setNavigationBarHeight(int navigationBarHeight) {
          sizeCalculator.setNavigationBarHeight(navigationBarHeight);
        }

        @Override
        public void setImmersiveMode(boolean isInImmersiveMode) {
          sizeCalculator.setImmersiveMode(isInImmersiveMode);
        }
      };

    }

    public static SessionSizeCalculator withDebugComparison(final SessionSizeCalculator primaryCalculator, final BooleanSource useSecondaryCalculator, final SessionSizeCalculator secondaryCalculator) {
      // If either calculator is null there is no comparison, and primaryCalculator is returned as
      // is, even when it is null.
      if (secondaryCalculator == null || primaryCalculator == null)
        return primaryCalculator;

      return new SessionSizeCalculator() {
        @Override
        public int getWidth(int orientation) {
          return choose(useSecondaryCalculator.getAsBoolean(), orientation, secondaryCalculator::getWidth, primaryCalculator::getWidth,
              (logMessage, logValue) -> logWidthValue((String) logMessage, (Integer) logValue));
        }

        @Override
        public int getHeight(int orientation) {
          return choose(useSecondaryCalculator.getAsBoolean(), orientation, secondaryCalculator::getHeight, primaryCalculator::getHeight,
              (logMessage, logValue) -> logHeightValue((String) logMessage, (Integer) logValue));
        }

        @Override
        public void set(int orientation, int width, int height) {
          // set reaches both calculators so that either one can answer the getters, but reset and
          // the bar and immersive setters below reach only the primary one.
          primaryCalculator.set(orientation, width, height);
          secondaryCalculator.set(orientation, width, height);
        }

        @Override
        public void reset() {
          primaryCalculator.reset();
        }

        @Override
        public void setStatusBarHeight(int statusBarHeight) {
          primaryCalculator.setStatusBarHeight(statusBarHeight);
        }

        @Override
        public void setNavigationBarHeight(int navigationBarHeight) {
          primaryCalculator.setNavigationBarHeight(navigationBarHeight);
        }

        @Override
        public void setImmersiveMode(boolean isInImmersiveMode) {
          primaryCalculator.setImmersiveMode(isInImmersiveMode);
        }

        // f is the secondary calculator's getter and g the primary one's; only a secondary result
        // is logged, with the message "true".
        int choose(boolean testResult, int orientation, IntUnaryOperator f, IntUnaryOperator g, ValueLogger logMethod) {
          if (testResult) {
            int i = f.applyAsInt(orientation);
            logMethod.accept("true", i);
            return i;
          } else {
            return g.applyAsInt(orientation);
          }
        }

      };
    }

    /**
     * Holds a separate size for multi-window mode that is checked on every call, so switching the
     * mode changes which size the getters return without a new set.
     */
    public static SessionSizeCalculator withMultiWindow(final SessionSizeCalculator singleWindow, final BooleanSource inMultiWindow, final IntValue statusBarHeight) {
      return new SessionSizeCalculator() {
        private int multiWindowWidth;
        private int multiWindowHeight;

        @Override
        public int getWidth(int orientation) {
          logWidthValue("isMultiWindowMode=" + inMultiWindow.getAsBoolean(), multiWindowWidth);
          return inMultiWindow.getAsBoolean() ? multiWindowWidth : singleWindow.getWidth(orientation);
        }

        @Override
        public int getHeight(int orientation) {
          logHeightValue("isMultiWindowMode=" + inMultiWindow.getAsBoolean(), multiWindowHeight);
          return inMultiWindow.getAsBoolean() ? multiWindowHeight : singleWindow.getHeight(orientation);
        }

        @Override
        public void set(int orientation, int width, int height) {
          // Outside multi-window mode the size goes to singleWindow; inside it, the size is kept
          // here and singleWindow is not updated.
          if (!inMultiWindow.getAsBoolean()) {
            singleWindow.set(orientation, width, height);
            return;
          }

          multiWindowWidth = width;
          // The status bar height is added back: set(orientation, 800, 600) with a status bar of
          // 50 stores 800x650. Both values stay 0 until the first multi-window set.
          multiWindowHeight = height + statusBarHeight.getAsInt();
        }

        @Override
        public void reset() {
          singleWindow.reset();
        }

        @Override
        public void setStatusBarHeight(int statusBarHeight) {
          singleWindow.setStatusBarHeight(statusBarHeight);
        }

        @Override
        public void setNavigationBarHeight(int navigationBarHeight) {
          singleWindow.setNavigationBarHeight(navigationBarHeight);
        }

        @Override
        public void setImmersiveMode(boolean isInImmersiveMode) {
          singleWindow.setImmersiveMode(isInImmersiveMode);
        }

      };
    }

    public static SessionSizeCalculator withScale(final SessionSizeCalculator sizeCalculator, final float scale) {
      return new SessionSizeCalculator() {
        @Override
        public int getWidth(int orientation) {
          // The cast truncates toward zero: 1080 * 0.75 gives 810, and 1001 * 0.5 gives 500 rather
          // than 501.
          return (int) (sizeCalculator.getWidth(orientation) * scale);
        }

        @Override
        public int getHeight(int orientation) {
          return (int) (sizeCalculator.getHeight(orientation) * scale);
        }

        @Override
        public void set(int orientation, int width, int height) {
          sizeCalculator.set(orientation, width, height);
        }

        @Override
        public void reset() {
          sizeCalculator.reset();
        }

        @Override
        public void setStatusBarHeight(int statusBarHeight) {
          sizeCalculator.setStatusBarHeight(statusBarHeight);
        }

        @Override
        public void setNavigationBarHeight(int navigationBarHeight) {
          sizeCalculator.setNavigationBarHeight(navigationBarHeight);
        }

        @Override
        public void setImmersiveMode(boolean isInImmersiveMode) {
          sizeCalculator.setImmersiveMode(isInImmersiveMode);
        }
      };
    }
  }


  /**
   * Passes every call through and also records the last width, height and orientation given to
   * set; the tracked accessors return 0 before the first set.
   */
  class TrackingSizeCalculator implements SessionSizeCalculator {
    private boolean hasSize = false;
    private int width;
    private int height;
    private int orientation;
    private final SessionSizeCalculator target;

    public TrackingSizeCalculator(SessionSizeCalculator target) {
      this.target = target;
    }

    @Override
    public int getWidth(int orientation) {
      return target.getWidth(orientation);
    }

    @Override
    public int getHeight(int orientation) {
      return target.getHeight(orientation);
    }

    @Override
    public void set(int orientation, int width, int height) {
      // The values are recorded before forwarding, so they reflect the request even if the target
      // ignores it.
      hasSize = true;
      this.width = width;
      this.height = height;
      this.orientation = orientation;
      target.set(orientation, width, height);
    }

    @Override
    public void reset() {
      target.reset();
    }

    @Override
    public void setStatusBarHeight(int statusBarHeight) {
      target.setStatusBarHeight(statusBarHeight);
    }

    @Override
    public void setNavigationBarHeight(int navigationBarHeight) {
      target.setNavigationBarHeight(navigationBarHeight);
    }

    @Override
    public void setImmersiveMode(boolean isInImmersiveMode) {
      target.setImmersiveMode(isInImmersiveMode);
    }

    public int trackedHeight() {
      return height;
    }

    public int trackedWidth() {
      return width;
    }

    public int trackedOrientation() {
      return orientation;
    }
  }
}
