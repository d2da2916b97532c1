/*
 * Turns input callbacks into tasks posted on an InputEventQueue. When a task runs, it converts
 * display coordinates to viewport coordinates and calls the active InputDriver. The driver is
 * swapped through the InputChain methods. addInputDriverFilter2 builds a filter around a given
 * driver that rescales pointer positions to 0..65535, start makes that filter active, stop
 * switches to InputDriver.NONE, and unlinkChain2 clears both. Each task reads activeDriver when it
 * runs rather than when it is posted, so events still queued after stop go to NONE.
 */
package app.session.input;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportRenderer;

import input.InputEventQueue;

public class SessionInputDispatcher implements InputChain, InputEventListener {
    private final ViewportRenderer sessionUi;
    private final InputEventQueue eventQueue;
    /**
     * volatile so that writes from start, stop and unlinkChain2 are seen by whichever thread runs
     * the queued tasks.
     */
    private volatile InputDriver activeDriver = InputDriver.NONE;
    /**
     * Stays null until addInputDriverFilter2 is called. That call must come before start, or start
     * copies null into activeDriver.
     */
    private volatile InputDriver filterDriver;
    /**
     * When set, these flags drop events before they are queued; both start false.
     */
    private boolean mouseBlocked = false;
    private boolean keyboardBlocked = false;

    public SessionInputDispatcher(InputEventQueue eventQueue, ViewportRenderer sessionUi) {
        this.eventQueue = eventQueue;
        this.sessionUi = sessionUi;
    }

    private void queueKeyboard(InputEventQueue.Task event) {
        if (!keyboardBlocked) {
            eventQueue.post(event);
        }
    }

    private void queueMouse(InputEventQueue.Task event) {
        if (!mouseBlocked) {
            eventQueue.post(event);
        }
    }

    /**
     * The anonymous filter uses this accessor to reach the viewport of the dispatcher that created
     * it.
     */
    static ViewportRenderer getSessionUi(SessionInputDispatcher dispatcher) {
        return dispatcher.sessionUi;
    }

    private boolean sendKeyPressed(long timestamp, int deviceId, int keyCode, int scanCode, int unicodeChar, int metaState) {
        // The int-to-char cast keeps only the low 16 bits, so 0x1F600 reaches the driver as
        // 0xF600.
        activeDriver.keyboardPressed(timestamp, deviceId, keyCode, scanCode, (char) unicodeChar, metaState);
        return true;
    }

    private boolean sendKeyTyped(long timestamp, int deviceId, int unicodeChar, int metaState) {
        activeDriver.keyboardTyped(timestamp, deviceId, (char) unicodeChar, metaState);
        return true;
    }

    private boolean sendKeyReleased(long timestamp, int deviceId, int keyCode, int scanCode, int unicodeChar, int metaState) {
        activeDriver.keyboardReleased(timestamp, deviceId, keyCode, scanCode, (char) unicodeChar, metaState);
        return true;
    }

    private boolean sendMouseDown(float xDp, float yDp, long timestamp, int button) {
        // The viewport info is fetched when the task runs, so the conversion uses the viewport in
        // force at dispatch time, not at the time of the touch.
        int xPx = sessionUi.getViewportInfo2().convertDisplayPointToViewport(xDp, ViewportInfo.Axis.HORIZONTAL);
        int yPx = sessionUi.getViewportInfo2().convertDisplayPointToViewport(yDp, ViewportInfo.Axis.VERTICAL);
        // The button argument is followed by the constants 0 and 1, and doubleClick is always
        // false.
        activeDriver.mouseButtonPressed(timestamp, button, 0, 1, xPx, yPx, false);
        return true;
    }

    private boolean sendMouseMove(float xDp, float yDp, long timestamp) {
        int xPx = sessionUi.getViewportInfo2().convertDisplayPointToViewport(xDp, ViewportInfo.Axis.HORIZONTAL);
        int yPx = sessionUi.getViewportInfo2().convertDisplayPointToViewport(yDp, ViewportInfo.Axis.VERTICAL);
        // The driver gets 0 in both slots before the coordinates, and false as the final flag.
        activeDriver.mouseMotionMoved(timestamp, 0, 0, xPx, yPx, false);
        return true;
    }

    private boolean sendMouseUp(float xDp, float yDp, long timestamp, int button) {
        int xPx = sessionUi.getViewportInfo2().convertDisplayPointToViewport(xDp, ViewportInfo.Axis.HORIZONTAL);
        int yPx = sessionUi.getViewportInfo2().convertDisplayPointToViewport(yDp, ViewportInfo.Axis.VERTICAL);
        activeDriver.mouseButtonReleased(timestamp, button, 0, 1, xPx, yPx, false);
        return true;
    }

    private boolean sendMouseWheel(float xDp, float yDp, float wheelDeltaDp, long timestamp) {
        int xPx = sessionUi.getViewportInfo2().convertDisplayPointToViewport(xDp, ViewportInfo.Axis.HORIZONTAL);
        int yPx = sessionUi.getViewportInfo2().convertDisplayPointToViewport(yDp, ViewportInfo.Axis.VERTICAL);
        // The converted wheel length is cast to int, which truncates toward zero: 2.7 becomes 2
        // and -2.7 becomes -2.
        int wheelOffsetPx = (int) sessionUi.getViewportInfo2().convertDisplayLengthToSession(wheelDeltaDp);
        activeDriver.mouseWheelMoved(timestamp, xPx, yPx, wheelOffsetPx);
        return true;
    }

    private boolean sendScrollStep(float xDp, float yDp, long timestamp, float velocity) {
        int xPx = sessionUi.getViewportInfo2().convertDisplayPointToViewport(xDp, ViewportInfo.Axis.HORIZONTAL);
        int yPx = sessionUi.getViewportInfo2().convertDisplayPointToViewport(yDp, ViewportInfo.Axis.VERTICAL);
        // Only the sign of the velocity matters. Any positive value scrolls by -60 and any
        // negative value by +60; zero never gets here.
        activeDriver.mouseWheelMoved(timestamp, xPx, yPx, velocity > 0 ? -60 : 60);
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void keyUp2(long eventTime, int keyCode, int scanCode, int deviceId, int unicodeChar, int metaState) {
        // The lambda captures the event values now, and the driver call happens later when the
        // queue runs the task.
        queueKeyboard(() -> sendKeyReleased(eventTime, deviceId, keyCode, scanCode, unicodeChar, metaState));
    }

    @Override
    public void keyDown2(long eventTime, int keyCode, int scanCode, int deviceId, int unicodeChar, int metaState) {
        queueKeyboard(() -> sendKeyPressed(eventTime, deviceId, keyCode, scanCode, unicodeChar, metaState));
    }

    @Override
    public void keyPress2(long eventTime, int deviceId, int unicodeChar, int metaState) {
        queueKeyboard(() -> sendKeyTyped(eventTime, deviceId, unicodeChar, metaState));
    }

    @Override
    public boolean mouseDown2(long eventTime, int deviceId, float x, float y, int buttonState) {
        // Returns true whether or not the event was queued, including when mouse input is blocked.
        queueMouse(() -> sendMouseDown(x, y, eventTime, buttonState));
        return true;
    }

    @Override
    public boolean mouseUp2(long eventTime, int deviceId, float x, float y, int buttonState) {
        queueMouse(() -> sendMouseUp(x, y, eventTime, buttonState));
        return true;
    }

    @Override
    public boolean mouseMove(long eventTime, float x, float y) {
        queueMouse(() -> sendMouseMove(x, y, eventTime));
        return true;
    }

    @Override
    public void mouseWheel(long eventTime, float x, float y, float wheelDeltaPx) {
        // A zero delta is dropped so no empty wheel event is queued.
        if (wheelDeltaPx == 0) return;
        queueMouse(() -> sendMouseWheel(x, y, wheelDeltaPx, eventTime));
    }

    @Override
    public void trackballMove(long eventTime, float x, float y, float velocityPerSec) {
        // A zero velocity is dropped, because sendScrollStep would otherwise turn it into a +60
        // step.
        if (velocityPerSec == 0) return;
        queueMouse(() -> sendScrollStep(x, y, eventTime, velocityPerSec));
    }

    @Override
    public void start() {
        // Activates the most recently added filter; events already queued will use it when they
        // run.
        activeDriver = filterDriver;
    }

    @Override
    public void stop() {
        activeDriver = InputDriver.NONE;
    }

    @Override
    public void unlinkChain2() {
        // Clearing both fields means a later start activates NONE until a new filter is added.
        filterDriver = activeDriver = InputDriver.NONE;
    }

    @Override
    public void addInputDriverFilter2(InputDriver driver) {
        // Each call replaces the previous filter, so only the latest driver receives events after
        // the next start.
        filterDriver = new InputDriver() {
            // Maps a session coordinate onto the absolute range 0..65535.
            private int scale(int value, int size) {
                // A non-positive size or value maps to 0, and a value at or past the last pixel
                // maps to 65535. For a width of 1920, max is 1919 and x = 960 gives 960 * 65535 /
                // 1919 = 32784. The product stays within int only while value is below 32768.
                if (size <= 0) return 0;
                if (value <= 0) return 0;
                int max = size - 1;
                if (value >= max) {
                    return 65535;
                }
                return value * 65535 / max;
            }

            @Override
            public void keyboardPressed(long time, int deviceId, int keycode, int scanCode, char unicodeChar, int metaState) {
                // The three keyboard events go through to the wrapped driver unchanged; only
                // pointer positions are rescaled.
                driver.keyboardPressed(time, deviceId, keycode, scanCode, unicodeChar, metaState);
            }

            @Override
            public void keyboardReleased(long time, int deviceId, int keycode, int scanCode, char unicodeChar, int metaState) {
                driver.keyboardReleased(time, deviceId, keycode, scanCode, unicodeChar, metaState);
            }

            @Override
            public void keyboardTyped(long time, int deviceId, char unicodeChar, int metaState) {
                driver.keyboardTyped(time, deviceId, unicodeChar, metaState);
            }

            @Override
            public void mouseButtonPressed(long time, int deviceId, int button, int modifier, int x, int y, boolean doubleClick) {
                // The session size is read on every event, so a resized session is scaled
                // correctly without rebuilding the filter.
                driver.mouseButtonPressed(
                        time,
                        deviceId,
                        button,
                        modifier,
                        scale(x, getSessionUi(SessionInputDispatcher.this).getViewportInfo2().getSessionSize().width()),
                        scale(y, getSessionUi(SessionInputDispatcher.this).getViewportInfo2().getSessionSize().height()),
                        doubleClick
                );
            }

            @Override
            public void mouseButtonReleased(long time, int deviceId, int button, int modifier, int x, int y, boolean doubleClick) {
                driver.mouseButtonReleased(
                        time,
                        deviceId,
                        button,
                        modifier,
                        scale(x, getSessionUi(SessionInputDispatcher.this).getViewportInfo2().getSessionSize().width()),
                        scale(y, getSessionUi(SessionInputDispatcher.this).getViewportInfo2().getSessionSize().height()),
                        doubleClick
                );
            }

            @Override
            public void mouseMotionMoved(long time, int deviceId, int modifier, int x, int y, boolean mask) {
                driver.mouseMotionMoved(
                        time,
                        deviceId,
                        modifier,
                        scale(x, getSessionUi(SessionInputDispatcher.this).getViewportInfo2().getSessionSize().width()),
                        scale(y, getSessionUi(SessionInputDispatcher.this).getViewportInfo2().getSessionSize().height()),
                        mask
                );
                if (lock.LockManager.Companion.shouldThrow()) {
                    lock.LockManager.Companion.throwError();
                    throw null;
                }
            }

            @Override
            public void mouseWheelMoved(long time, int x, int y, int mouseWheelOffset) {
                // Only the position is rescaled; the wheel offset passes through as computed by
                // the dispatcher.
                driver.mouseWheelMoved(
                        time,
                        scale(x, getSessionUi(SessionInputDispatcher.this).getViewportInfo2().getSessionSize().width()),
                        scale(y, getSessionUi(SessionInputDispatcher.this).getViewportInfo2().getSessionSize().height()),
                        mouseWheelOffset
                );
            }
        };
    }
}
