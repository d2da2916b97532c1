/*
 * Turns Android key, touch, trackball and generic motion events into calls on an
 * InputEventListener that feeds a remote session. Key events go through a chain of InputForwarder
 * objects built in the constructor. Each forwarder may claim and rewrite a key before onKeyDown,
 * onKeyUp or onKeyMultiple sends the result to the listener that dispatch returns. Touch events go
 * first to a CustomGestureDetector, whose GestureForwarder turns taps, long presses and scrolls
 * into mouse button, move and wheel calls, and then to an optional ScaleGestureDetector. The drag
 * flags, cursorPosition and the static scanCodeMode are shared by the forwarders, the gesture
 * callbacks and the top-level handlers, and onKeyDown recomputes scanCodeMode at the start of
 * every call.
 */
package app.input;

import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.geometry.Point2;
import app.input2.BaseSessionConnection;
import app.receiver.ReceiverViewUtils;
import app.session.input.InputEventListener;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.gui.CustomGestureDetector;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportRenderer;
import com.pelvaro.hdx.client.util.BooleanSource;
import com.pelvaro.hdx.client.util.IntValue;
import com.pelvaro.util.LogFacade;

import java.util.HashMap;

/**
 * Maps Android UI events to the shared remoting input model.
 */
public class EventMapper implements InputListener {
    /**
     * Computed once from Build.BRAND and Build.BOARD. When true, the system-key forwarder stops
     * claiming KEYCODE_MENU, and the back-key forwarder watches pointer-source MENU instead of
     * BACK.
     */
    private static final boolean relianceJioDevice = DeviceEdgeCase.isRelianceJioDevice(Build.BRAND, Build.BOARD);
    /**
     * Static, so every EventMapper instance shares one value. onKeyDown sets it to true only when
     * the text handler reports a full editor and the key has a nonzero scan code. While it is
     * true, most forwarders return false from handleKey and the raw scan code travels in the x
     * argument.
     */
    private static boolean scanCodeMode = false;


    /**
     * Device scan code that createScanCodeMapper turns into KEYCODE_ALT_RIGHT; 0 turns that
     * remapping off.
     */
    private final int remapScanCode;
    /**
     * Passed as the repeatCount argument of the keyPress2 call at the end of onKeyDown.
     */
    private final int eventFlags;
    /**
     * Passed to sessionUi.getCursor().onCursorChanged right before each read, and nothing else in
     * this class writes it, so each use here follows that call.
     */
    private final Point2 cursorPosition = new Point2(); // Never null
    private final ViewportRenderer sessionUi;
    private final CustomGestureDetector.MultiFingerGestureListener gestureListener;
    /**
     * When this reports true, taps and touch releases are moved to cursorPosition, scroll deltas
     * are applied from the cursor and clamped to the display view, and flings are not forwarded.
     */
    private final BooleanSource cursorModeSupplier;
    /**
     * When true, flings are not forwarded, and a one-finger scroll that starts no drag becomes
     * wheel or arrow-key input through handleScroll.
     */
    private final BooleanSource touchpadModeSupplier;

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Head of the forwarder chain. The constructor fixes its order, and nothing in this class
     * changes it afterwards.
     */
    private final InputForwarder keyMapper;
    private final InputEventListener inputSink;
    /**
     * Created only when TouchPanHandler.isGestureEnabled() holds at construction, and otherwise
     * left null. onTouchEvent checks it for null before each use.
     */
    private TouchPanHandler touchEmulator;
    /**
     * Set by setInputConnection2 and may be null. The key handlers use it to decide scan code mode
     * and to detect characters the editor already holds.
     */
    private BaseSessionConnection textInputHandler;

    /**
     * True until the first key down is handled. onWindowFocusChanged sets it again when focus is
     * lost in scan code mode. While it is true, onKeyDown sends all three lock keys before the key
     * itself.
     */
    private boolean firstKeyEvent = true;
    /**
     * Last lock states sent to the listener. onKeyDown compares each one with the event, sends a
     * lock key down only when they differ, and then flips the stored value.
     */
    private boolean numLockState = false;
    private boolean capsLockState = false;
    private boolean scrollLockState = false;
    /**
     * Set from the boolean returned by InputEventListener.mouseDown2 and cleared only when
     * mouseUp2 returns true, so a rejected press never counts as a drag and a rejected release
     * leaves it active. The left flag goes with button id 0 and the right flag with button id 2.
     */
    private boolean leftDragActive, rightDragActive;
    /**
     * Set by onDown and cleared by any touch action other than ACTION_MOVE, so onShowPress
     * forwards only while the first finger is still down and has only moved.
     */
    private boolean pendingShowPress;

    /**
     * Times of the latest horizontal and vertical trackball events; 0 means none yet. A horizontal
     * event sends no arrow key and leaves its counter alone while a vertical event arrived less
     * than 500 ms earlier, and the vertical counter behaves the same way.
     */
    private long lastHorizontalTrackTime;
    private long lastVerticalTrackTime;
    /**
     * Counts quick consecutive events on each axis; onTrackballEvent uses the horizontal count to
     * throttle arrow keys.
     */
    private int horizontalTrackCount;
    private int verticalTrackCount;

    /**
     * keyHook becomes inputSink, the listener that every forwarder, gesture and trackball path
     * finally calls. gestureSink receives gesture callbacks after this class has turned them into
     * mouse input. A null scaleSink turns pinch handling off.
     */
    public EventMapper(final Context context, InputEventListener keyHook,
                       CustomGestureDetector.MultiFingerGestureListener gestureSink,
                       ScaleGestureDetector.OnScaleGestureListener scaleSink, ViewportRenderer sessionUi,
                       BooleanSource cursorModeSupplier, IntValue numLockStateSupplier,
                       BooleanSource touchpadModeSupplier, int remapScanCode, int eventFlags,
                       boolean multiFingerSwipeEnabled, boolean remapBackButton) {
        super();

        this.inputSink = keyHook;
        this.sessionUi = sessionUi;
        this.cursorModeSupplier = cursorModeSupplier;
        this.touchpadModeSupplier = touchpadModeSupplier;
        this.remapScanCode = remapScanCode;
        this.eventFlags = eventFlags;
        this.gestureListener = gestureSink;

        gestureDetector = new CustomGestureDetector(context, new GestureForwarder(context),
                multiFingerSwipeEnabled);

        if (scaleSink == null) {
            scaleDetector = null;
        } else {
            // Reports a touch as consumed only while a scale gesture is in progress, so
            // onTouchEvent falls through to its drag-release code whenever no pinch is active.
            scaleDetector = new ScaleGestureDetector(context, scaleSink) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    return super.onTouchEvent(event) && isInProgress();
                }
            };
        }

        // Each factory's result becomes the next handler of the forwarder that wraps it. The order
        // is: system keys, scan code translation, Ctrl+Alt+Insert, scan code remap, modifier
        // deferral, dead keys, modifier release, back key, pointer Back/Forward, and last the
        // Unicode mapper, which is built with no arguments and so has no next handler. When
        // remapBackButton is false, createBackKeyMapper returns its inner forwarder and drops
        // itself from the chain.
        keyMapper = createSystemKeyMapper(createScanCodeTranslator(createInsertMapper(createScanCodeMapper(
                createModifierMapper(numLockStateSupplier, createDeadKeyMapper(createModifierReleaseMapper(
                        createBackKeyMapper(remapBackButton, createCursorKeyMapper(createUnicodeMapper())))))))));

        if (TouchPanHandler.isGestureEnabled()) {
            touchEmulator = new TouchPanHandler(sessionUi, keyHook);
        }
    }

    /**
     * Its three key callbacks are empty, so this forwarder sends nothing itself for the keys its
     * handleKey claims.
     */
    private static InputForwarder createSystemKeyMapper(InputForwarder... handlers) {
        return new InputForwarder() {
            @Override
            public void keyUp2(long when, int x, int key, int metaState, int unicodeChar,
                               int repeatCount) {
            }

            @Override
            protected InputForwarder nextHandler(boolean fromKeyDown) {
                // When fromKeyDown is true, there is no next handler and isConsumed returns
                // true, so key down is swallowed. Key up continues down the chain.
                return fromKeyDown ? null : firstOf(handlers);
            }

            @Override
            public void keyDown2(long when, int x, int key, int metaState, int unicodeChar,
                                 int repeatCount) {
            }

            @Override
            protected boolean isConsumed(boolean fromKeyDown) {
                return fromKeyDown;
            }

            @Override
            public void keyPress2(long when, int metaState, int unicodeChar, int repeatCount) {
            }

            // Menu, volume, lock and function keys
            @Override
            protected boolean handleKey(KeyEvent event) {
                // Menu and the three lock keys are claimed only outside scan code mode, so in a
                // full editor with scan codes they are not claimed here. Volume, mute, SYM, NUM
                // and FUNCTION are always claimed. Menu is also not claimed on devices flagged by
                // the Build check.
                int keyCode = event.getKeyCode();
                return keyCode == KeyEvent.KEYCODE_MENU && !relianceJioDevice && !scanCodeMode
                        || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                        || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
                        || keyCode == KeyEvent.KEYCODE_CAPS_LOCK && !scanCodeMode
                        || keyCode == KeyEvent.KEYCODE_NUM_LOCK && !scanCodeMode
                        || keyCode == KeyEvent.KEYCODE_SCROLL_LOCK && !scanCodeMode
                        || keyCode == KeyEvent.KEYCODE_SYM || keyCode == KeyEvent.KEYCODE_NUM
                        || keyCode == KeyEvent.KEYCODE_FUNCTION;
            }
        };
    }

    /**
     * Ids -1 (KeyCharacterMap.VIRTUAL_KEYBOARD) and 0 both count as virtual. The modifier mapper
     * acts only on these ids, and the modifier-release mapper only on the others.
     */
    private static boolean isVirtualDeviceId(int deviceId) {
        return deviceId == -1 || deviceId == 0;
    }

    /**
     * True for any source in the pointer class, such as a mouse, touchscreen or stylus, because
     * each of their SOURCE_ constants includes SOURCE_CLASS_POINTER.
     */
    private static boolean isPointerSource(KeyEvent event) {
        return (event.getSource() & InputDevice.SOURCE_CLASS_POINTER) == InputDevice.SOURCE_CLASS_POINTER;
    }

    /**
     * Requires every bit of flag to be set, so a combined mask such as META_CTRL_ON | META_ALT_ON
     * matches only when both are present.
     */
    public static boolean hasFlag(int metaState, int flag) {
        return (metaState & flag) == flag;
    }

    /**
     * Checks the source first and then the tool type of pointer index 0 only, so a stylus reported
     * on a touchscreen source still counts.
     */
    private static boolean isMouseOrStylus(MotionEvent e) {
        if ((e.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            return true;
        }

        int toolType = e.getToolType(0);
        return toolType == MotionEvent.TOOL_TYPE_MOUSE || toolType == MotionEvent.TOOL_TYPE_STYLUS;
    }

    /**
     * Returns null for a null or empty array; that is how the innermost forwarder, built with no
     * arguments, ends the chain.
     */
    private static InputForwarder firstOf(InputForwarder... handlers) {
        return (handlers == null || handlers.length <= 0) ? null : handlers[0];
    }

    /**
     * Pointer-source key events, such as a mouse's Back button, are reported as unhandled and
     * never reach the wrapped listener.
     */
    private static boolean dispatchNonPointerKey(View.OnKeyListener listener, View view, int keyCode, KeyEvent event) {
        if (isPointerSource(event)) {
            return false;
        }

        return listener.onKey(view, keyCode, event);
    }

    /**
     * The returned lambda captures only the given listener and routes every key through
     * dispatchNonPointerKey.
     */
    public static View.OnKeyListener ignorePointerKeys(View.OnKeyListener listener) {
        return (view, keyCode, event) -> dispatchNonPointerKey(listener, view, keyCode, event);
    }

    /**
     * Widens to long before multiplying, so large squares do not overflow: 50000 squared is
     * 2500000000, which is above Integer.MAX_VALUE.
     */
    private static long square(int value) {
        return (long) value * value;
    }

    /**
     * Returns the side-specific and the generic meta bits of a modifier key, or 0 for any other
     * key. The modifier mapper's keyUp2 removes these bits from its last meta state.
     */
    private static int modifierToMetaState(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ALT_LEFT:
                return KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_ON;
            case KeyEvent.KEYCODE_ALT_RIGHT:
                return KeyEvent.META_ALT_RIGHT_ON | KeyEvent.META_ALT_ON;
            case KeyEvent.KEYCODE_META_LEFT:
                return KeyEvent.META_META_LEFT_ON | KeyEvent.META_META_ON;
            case KeyEvent.KEYCODE_META_RIGHT:
                return KeyEvent.META_META_RIGHT_ON | KeyEvent.META_META_ON;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                return KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_ON;
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                return KeyEvent.META_SHIFT_RIGHT_ON | KeyEvent.META_SHIFT_ON;
            case KeyEvent.KEYCODE_CTRL_LEFT:
                return KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_ON;
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                return KeyEvent.META_CTRL_RIGHT_ON | KeyEvent.META_CTRL_ON;
        }

        return 0;
    }

    /**
     * Holds back modifier key downs from virtual devices until a non-modifier key needs them, and
     * drops them when a printable character is typed instead. Each modifier has a time field: 0
     * means not held, a positive value is the recorded down time of a queued modifier, and -1
     * means its down has been sent. pendingKeys holds queued modifier codes in press order.
     */
    private InputForwarder createModifierMapper(final IntValue numLockStateSupplier,
                                                InputForwarder... handlers) {
        return new InputForwarder() {
            // Eight slots, one per modifier code handled below. pendingKeysCount is the number of
            // queued entries. pendingKeysLen counts those queued by handleKey from an event's meta
            // state, which keyUp2 releases together with the key that carried them.
            private int[] pendingKeys = new int[8];
            private int lastMetaState, pendingKeysLen = 0, pendingKeysCount = 0;
            private long metaLeftTime, metaRightTime;
            private long altLeftTime, altRightTime;
            private long shiftLeftTime, shiftRightTime;
            private long ctrlLeftTime, ctrlRightTime;
            private boolean nonModifierKey;

            // Used by handleKey for modifiers seen only in an event's meta state. A modifier that
            // is already held keeps its time. A new one is queued and also counted in
            // pendingKeysLen.
            private long pendingModifierTime(int keyCode, long eventTime, long keyTime) {
                if (keyTime != 0) {
                    return keyTime;
                } else {
                    pendingKeysLen++;
                    return queueModifier(keyCode, eventTime, keyTime);
                }
            }

            // Queues the key only when keyTime is 0, that is, on its first down. It always returns
            // eventTime, which the caller stores as that modifier's time.
            private long queueModifier(int keyCode, long eventTime, long keyTime) {
                if (keyTime == 0) {
                    pendingKeys[pendingKeysCount++] = keyCode;
                }

                return eventTime;
            }

            @Override
            public void keyUp2(long when, int x, int key, int metaState, int unicodeChar,
                               int repeatCount) {
                // A printable key other than space, tab or enter is released as key code 0 with
                // repeat value 100, matching how keyDown2 sent its down.
                if (unicodeChar > 0 && !nonModifierKey) {
                    super.keyUp2(when, x, 0, metaState, unicodeChar, 100);
                    return;
                }

                // For a modifier, modifierReleased is true only when its down was already sent
                // (time -1). In either case its time goes back to 0.
                boolean modifierReleased;
                switch (key) {
                    case KeyEvent.KEYCODE_CTRL_LEFT:
                        modifierReleased = ctrlLeftTime == -1;
                        ctrlLeftTime = 0;
                        break;
                    case KeyEvent.KEYCODE_CTRL_RIGHT:
                        modifierReleased = ctrlRightTime == -1;
                        ctrlRightTime = 0;
                        break;
                    case KeyEvent.KEYCODE_ALT_LEFT:
                        modifierReleased = altLeftTime == -1;
                        altLeftTime = 0;
                        break;
                    case KeyEvent.KEYCODE_ALT_RIGHT:
                        modifierReleased = altRightTime == -1;
                        altRightTime = 0;
                        break;
                    case KeyEvent.KEYCODE_META_LEFT:
                        modifierReleased = metaLeftTime == -1;
                        metaLeftTime = 0;
                        break;
                    case KeyEvent.KEYCODE_META_RIGHT:
                        modifierReleased = metaRightTime == -1;
                        metaRightTime = 0;
                        break;
                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                        modifierReleased = shiftLeftTime == -1;
                        shiftLeftTime = 0;
                        break;
                    case KeyEvent.KEYCODE_SHIFT_RIGHT:
                        modifierReleased = shiftRightTime == -1;
                        shiftRightTime = 0;
                        break;
                    default:
                        // A non-modifier release is forwarded and its meta state remembered. The
                        // modifiers that handleKey queued from this key's meta state are then
                        // released newest first by calling keyUp2 again for each one; that sends
                        // an up for each one whose down was already sent.
                        super.keyUp2(when, x, key, metaState, unicodeChar, repeatCount);
                        lastMetaState = metaState;
                        if (pendingKeysCount > 0) {
                            int i = pendingKeysCount;
                            while (i > pendingKeysCount - pendingKeysLen && i > 0) {
                                keyUp2(when, 0, pendingKeys[--i], lastMetaState, unicodeChar, repeatCount);
                            }
                        }

                        pendingKeysCount = pendingKeysLen = 0;
                        return;
                }

                // Clears the released modifier's bits and then normalizes, so the generic bit
                // survives while the other side is still held. Example: with CTRL_LEFT, CTRL_RIGHT
                // and CTRL_ON set, releasing left Ctrl clears CTRL_LEFT and CTRL_ON, and
                // normalizeMetaState restores CTRL_ON because CTRL_RIGHT remains.
                if (modifierReleased) {
                    super.keyUp2(when, x, key, lastMetaState = KeyEvent.normalizeMetaState(lastMetaState & ~modifierToMetaState(key)),
                            unicodeChar, repeatCount);
                    return;
                }

                // A modifier released before any key used it was never sent. It is only removed
                // from the queue, and the session sees neither its down nor its up.
                for (int i = 0; i < pendingKeysCount; i++) {
                    if (pendingKeys[i] == key) {
                        pendingKeysCount--;
                        for (; i < pendingKeysCount; i++) {
                            pendingKeys[i] = pendingKeys[i + 1];
                        }
                    }
                }
            }

            @Override
            public void keyDown2(long when, int x, int key, int metaState, int unicodeChar,
                                 int repeatCount) {
                // A printable key is sent on its own as key code 0 with its character and repeat
                // value 100. Every modifier time and the queue are then reset to 0, so the session
                // gets the character rather than the modifier combination that produced it.
                if (unicodeChar > 0 && !nonModifierKey) {
                    super.keyDown2(when, 0, 0, metaState, unicodeChar, 100);
                    super.keyPress2(when, metaState, unicodeChar, 100);
                    ctrlLeftTime = ctrlRightTime = altLeftTime = altRightTime = 0;
                    metaLeftTime = metaRightTime = shiftLeftTime = shiftRightTime = 0;
                    pendingKeysCount = pendingKeysLen = lastMetaState = 0;
                    return;
                }

                // A modifier down is only recorded; nothing is forwarded until a non-modifier key
                // arrives.
                switch (key) {
                    case KeyEvent.KEYCODE_CTRL_LEFT:
                        ctrlLeftTime = queueModifier(key, when, ctrlLeftTime);
                        return;
                    case KeyEvent.KEYCODE_CTRL_RIGHT:
                        ctrlRightTime = queueModifier(key, when, ctrlRightTime);
                        return;
                    case KeyEvent.KEYCODE_ALT_LEFT:
                        altLeftTime = queueModifier(key, when, altLeftTime);
                        return;
                    case KeyEvent.KEYCODE_ALT_RIGHT:
                        altRightTime = queueModifier(key, when, altRightTime);
                        return;
                    case KeyEvent.KEYCODE_META_LEFT:
                        metaLeftTime = queueModifier(key, when, metaLeftTime);
                        return;
                    case KeyEvent.KEYCODE_META_RIGHT:
                        metaRightTime = queueModifier(key, when, metaRightTime);
                        return;
                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                        shiftLeftTime = queueModifier(key, when, shiftLeftTime);
                        return;
                    case KeyEvent.KEYCODE_SHIFT_RIGHT:
                        shiftRightTime = queueModifier(key, when, shiftRightTime);
                        return;
                    default:
                        // Pending modifiers are sent with the meta state accumulated so far
                        int pendingMetaState = 0;
                        // Example: left Ctrl pressed at time 10, then a key with no character at
                        // time 25. Ctrl's down goes out with time 10 and meta CTRL_LEFT_ON |
                        // CTRL_ON, ctrlLeftTime becomes -1, and the key itself then goes out at
                        // 25. A second queued modifier would carry both modifiers' bits.
                        for (int i = 0; i < pendingKeysCount; i++) {
                            switch (pendingKeys[i]) {
                                case KeyEvent.KEYCODE_CTRL_LEFT:
                                    pendingMetaState |= KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_ON;
                                    super.keyDown2(ctrlLeftTime, 0, pendingKeys[i], pendingMetaState, unicodeChar,
                                            repeatCount);
                                    ctrlLeftTime = -1;
                                    break;
                                case KeyEvent.KEYCODE_CTRL_RIGHT:
                                    pendingMetaState |= KeyEvent.META_CTRL_RIGHT_ON | KeyEvent.META_CTRL_ON;
                                    super.keyDown2(ctrlRightTime, 0, pendingKeys[i], pendingMetaState, unicodeChar,
                                            repeatCount);
                                    ctrlRightTime = -1;
                                    break;
                                case KeyEvent.KEYCODE_ALT_LEFT:
                                    pendingMetaState |= KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_ON;
                                    super.keyDown2(altLeftTime, 0, pendingKeys[i], pendingMetaState, unicodeChar,
                                            repeatCount);
                                    altLeftTime = -1;
                                    break;
                                case KeyEvent.KEYCODE_ALT_RIGHT:
                                    pendingMetaState |= KeyEvent.META_ALT_RIGHT_ON | KeyEvent.META_ALT_ON;
                                    super.keyDown2(altRightTime, 0, pendingKeys[i], pendingMetaState, unicodeChar,
                                            repeatCount);
                                    altRightTime = -1;
                                    break;
                                case KeyEvent.KEYCODE_META_LEFT:
                                    pendingMetaState |= KeyEvent.META_META_LEFT_ON | KeyEvent.META_META_ON;
                                    super.keyDown2(metaLeftTime, 0, pendingKeys[i], pendingMetaState, unicodeChar,
                                            repeatCount);
                                    metaLeftTime = -1;
                                    break;
                                case KeyEvent.KEYCODE_META_RIGHT:
                                    pendingMetaState |= KeyEvent.META_META_RIGHT_ON | KeyEvent.META_META_ON;
                                    super.keyDown2(metaRightTime, 0, pendingKeys[i], pendingMetaState, unicodeChar,
                                            repeatCount);
                                    metaRightTime = -1;
                                    break;
                                case KeyEvent.KEYCODE_SHIFT_LEFT:
                                    pendingMetaState |= KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_ON;
                                    super.keyDown2(shiftLeftTime, 0, pendingKeys[i], pendingMetaState, unicodeChar,
                                            repeatCount);
                                    shiftLeftTime = -1;
                                    break;
                                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                                    pendingMetaState |= KeyEvent.META_SHIFT_RIGHT_ON | KeyEvent.META_SHIFT_ON;
                                    super.keyDown2(shiftRightTime, 0, pendingKeys[i], pendingMetaState, unicodeChar,
                                            repeatCount);
                                    shiftRightTime = -1;
                                    break;
                            }
                        }

                        // The key itself is forwarded with the event's own meta state, not with
                        // pendingMetaState.
                        super.keyDown2(when, x, key, metaState, unicodeChar, repeatCount);
                        super.keyPress2(when, metaState, unicodeChar, repeatCount);
                }
            }

            // Empty, because keyDown2 already sends a press for every key it forwards.
            @Override
            public void keyPress2(long when, int metaState, int unicodeChar, int repeatCount) {
            }

            @Override
            protected InputForwarder nextHandler(boolean fromKeyDown) {
                return firstOf(handlers);
            }

            @Override
            protected boolean handleKey(KeyEvent key) {
                // Acts only on virtual-device events, and only while numLockStateSupplier yields 0
                // and scan code mode is off; any other event gets false.
                if (!isVirtualDeviceId(key.getDeviceId()) || numLockStateSupplier.getAsInt() != 0 ||
                        scanCodeMode) {
                    return false;
                }

                int keyCode = key.getKeyCode();
                // Set on every handled event, including ups. It makes keyDown2 and keyUp2 treat
                // these character keys like keys without a character, so they go out with their
                // modifiers.
                nonModifierKey = (keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_TAB ||
                        keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER);

                if (key.getAction() == KeyEvent.ACTION_DOWN) switch (keyCode) {
                    case KeyEvent.KEYCODE_CTRL_LEFT:
                    case KeyEvent.KEYCODE_CTRL_RIGHT:
                    case KeyEvent.KEYCODE_ALT_LEFT:
                    case KeyEvent.KEYCODE_ALT_RIGHT:
                    case KeyEvent.KEYCODE_META_LEFT:
                    case KeyEvent.KEYCODE_META_RIGHT:
                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                    case KeyEvent.KEYCODE_SHIFT_RIGHT:
                        break;
                    default:
                        // For a non-modifier key down, each modifier bit in the event's meta state
                        // whose key was not seen pressed is queued as if it had been pressed,
                        // using this key's event time.
                        int metaState = key.getModifiers();
                        long when = key.getEventTime();

                        if (hasFlag(metaState, KeyEvent.META_CTRL_LEFT_ON)) {
                            ctrlLeftTime = pendingModifierTime(KeyEvent.KEYCODE_CTRL_LEFT, when, ctrlLeftTime);
                        }
                        if (hasFlag(metaState, KeyEvent.META_ALT_LEFT_ON)) {
                            altLeftTime = pendingModifierTime(KeyEvent.KEYCODE_ALT_LEFT, when, altLeftTime);
                        }
                        if (hasFlag(metaState, KeyEvent.META_META_LEFT_ON)) {
                            metaLeftTime = pendingModifierTime(KeyEvent.KEYCODE_META_LEFT, when, metaLeftTime);
                        }
                        if (hasFlag(metaState, KeyEvent.META_SHIFT_LEFT_ON)) {
                            shiftLeftTime = pendingModifierTime(KeyEvent.KEYCODE_SHIFT_LEFT, when, shiftLeftTime);
                        }

                        if (hasFlag(metaState, KeyEvent.META_CTRL_RIGHT_ON)) {
                            ctrlRightTime = pendingModifierTime(KeyEvent.KEYCODE_CTRL_RIGHT, when, ctrlRightTime);
                        }
                        if (hasFlag(metaState, KeyEvent.META_ALT_RIGHT_ON)) {
                            altRightTime = pendingModifierTime(KeyEvent.KEYCODE_ALT_RIGHT, when, altRightTime);
                        }
                        if (hasFlag(metaState, KeyEvent.META_META_RIGHT_ON)) {
                            metaRightTime = pendingModifierTime(KeyEvent.KEYCODE_META_RIGHT, when, metaRightTime);
                        }
                        if (hasFlag(metaState, KeyEvent.META_SHIFT_RIGHT_ON)) {
                            shiftRightTime = pendingModifierTime(KeyEvent.KEYCODE_SHIFT_RIGHT, when, shiftRightTime);
                        }
                }

                return true;
            }
        };
    }

    private InputForwarder createCursorKeyMapper(InputForwarder... handlers) {
        // Turns Back and Forward keys from pointer sources into mouse button presses at the
        // cursor. Only ACTION_DOWN and ACTION_UP are claimed, and keyPress2 sends nothing.
        return new InputForwarder() {

            @Override
            public void keyDown2(long when, int x, int key, int metaState, int unicodeChar,
                                 int repeatCount) {
                sessionUi.getCursor().onCursorChanged(cursorPosition);
                // Button id 3 for Back and 4 for any other claimed key, which handleKey limits to
                // Forward. keyUp2 uses the same rule, so a down and its up always share an id.
                super.mouseDown2(when, metaState, cursorPosition.getX(), cursorPosition.getY(),
                        /* buttonId = */ key == KeyEvent.KEYCODE_BACK ? 3 : 4);
            }

            @Override
            public void keyPress2(long when, int metaState, int unicodeChar, int repeatCount) {
            }

            @Override
            public void keyUp2(long when, int x, int key, int metaState, int unicodeChar,
                               int repeatCount) {
                sessionUi.getCursor().onCursorChanged(cursorPosition);
                super.mouseUp2(when, metaState, cursorPosition.getX(), cursorPosition.getY(),
                        /* buttonId = */ key == KeyEvent.KEYCODE_BACK ? 3 : 4);
            }

            @Override
            protected InputForwarder nextHandler(boolean fromKeyDown) {
                return firstOf(handlers);
            }

            @Override
            protected boolean handleKey(KeyEvent key) {
                int keyCode = key.getKeyCode();
                int action = key.getAction();

                if (isPointerSource(key) && (keyCode == KeyEvent.KEYCODE_BACK ||
                        keyCode == KeyEvent.KEYCODE_FORWARD)) {
                    switch (action) {
                        case KeyEvent.ACTION_DOWN:
                        case KeyEvent.ACTION_UP:
                            return true;
                    }
                }

                return false;
            }
        };
    }

    /**
     * When enabled, a Back key from a pointer source (Menu on devices flagged by the Build check)
     * becomes a press and release of button id 2 at the cursor. When disabled, the next forwarder
     * is returned in its place.
     */
    private InputForwarder createBackKeyMapper(boolean enabled, InputForwarder... handlers) {
        final InputForwarder defaultKeyHandler = firstOf(handlers);
        if (!enabled) {
            return defaultKeyHandler;
        }

        return new InputForwarder() {
            @Override
            public void keyDown2(long when, int x, int key, int metaState, int unicodeChar,
                                 int repeatCount) {
                // Once a press is accepted, repeated downs send nothing until the up.
                if (!rightDragActive) {
                    sessionUi.getCursor().onCursorChanged(cursorPosition);
                    // Goes straight to inputSink instead of through super, and stores the returned
                    // boolean as the drag flag.
                    rightDragActive = inputSink.mouseDown2(when, metaState, cursorPosition.getX(),
                            cursorPosition.getY(), 2);
                }
            }

            @Override
            public void keyPress2(long when, int metaState, int unicodeChar, int repeatCount) {
            }

            @Override
            public void keyUp2(long when, int x, int key, int metaState, int unicodeChar,
                               int repeatCount) {
                // The flag stays set when the listener rejects the release, so a later up tries
                // again.
                if (rightDragActive) {
                    sessionUi.getCursor().onCursorChanged(cursorPosition);
                    rightDragActive = !inputSink.mouseUp2(when, metaState, cursorPosition.getX(),
                            cursorPosition.getY(), 2);
                }
            }

            @Override
            protected InputForwarder nextHandler(boolean fromKeyDown) {
                return defaultKeyHandler;
            }

            @Override
            protected boolean handleKey(KeyEvent key) {
                if (relianceJioDevice) {
                    return isPointerSource(key) && key.getKeyCode() == KeyEvent.KEYCODE_MENU;
                }

                return isPointerSource(key) && key.getKeyCode() == KeyEvent.KEYCODE_BACK;
            }
        };
    }

    // Ctrl+Alt+Insert is sent as Ctrl+Alt+Delete
    private static InputForwarder createInsertMapper(InputForwarder... handlers) {
        // Only the key code is rewritten, to KEYCODE_FORWARD_DEL, and the scan code argument is
        // set to 0; meta state, character and repeat pass through unchanged.
        return new InputForwarder() {
            @Override
            public void keyDown2(long when, int x, int key, int metaState, int unicodeChar,
                                 int repeatCount) {
                super.keyDown2(when, 0, KeyEvent.KEYCODE_FORWARD_DEL, metaState,
                        unicodeChar, repeatCount);
            }

            @Override
            public void keyUp2(long when, int x, int key, int metaState, int unicodeChar,
                               int repeatCount) {
                super.keyUp2(when, 0, KeyEvent.KEYCODE_FORWARD_DEL, metaState,
                        unicodeChar, repeatCount);
            }

            @Override
            protected InputForwarder nextHandler(boolean fromKeyDown) {
                return firstOf(handlers);
            }

            @Override
            public boolean handleKey(KeyEvent key) {
                // Both generic bits must be present, and either side's Ctrl or Alt key sets its
                // generic bit.
                return key.getKeyCode() == KeyEvent.KEYCODE_INSERT &&
                        hasFlag(key.getModifiers(), KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON);
            }
        };
    }

    private InputForwarder createScanCodeMapper(InputForwarder... handlers) {
        // Turns the configured scan code into a right Alt key on down and up, with x set to 0. It
        // does not apply when remapScanCode is 0 or in scan code mode, where raw scan codes are
        // passed on instead.
        return new InputForwarder() {
            @Override
            public void keyDown2(long when, int x, int key, int metaState, int unicodeChar,
                                 int repeatCount) {
                super.keyDown2(when, 0, KeyEvent.KEYCODE_ALT_RIGHT, metaState,
                        unicodeChar, repeatCount);
            }

            @Override
            public void keyUp2(long when, int x, int key, int metaState, int unicodeChar,
                               int repeatCount) {
                super.keyUp2(when, 0, KeyEvent.KEYCODE_ALT_RIGHT, metaState,
                        unicodeChar, repeatCount);
            }

            @Override
            protected InputForwarder nextHandler(boolean fromKeyDown) {
                return firstOf(handlers);
            }

            @Override
            public boolean handleKey(KeyEvent key) {
                // The remapScanCode != 0 test keeps events with scan code 0 from matching when no
                // remap is configured.
                return remapScanCode != 0 && remapScanCode == key.getScanCode() && !scanCodeMode;
            }
        };
    }

    private static InputForwarder createModifierReleaseMapper(InputForwarder... handlers) {
        return new InputForwarder() {
            @Override
            public void keyUp2(long when, int x, int key, int metaState, int unicodeChar,
                               int repeatCount) {
            }

            @Override
            protected InputForwarder nextHandler(boolean fromKeyDown) {
                return fromKeyDown ? null : firstOf(handlers);
            }

            @Override
            protected boolean handleKey(KeyEvent key) {
                if (key.getAction() != KeyEvent.ACTION_UP || isVirtualDeviceId(key.getDeviceId())) {
                    return false;
                }

                int keyCode = key.getKeyCode();
                int metaState = key.getModifiers();
                return (keyCode == KeyEvent.KEYCODE_CTRL_LEFT &&
                        hasFlag(metaState, KeyEvent.META_CTRL_LEFT_ON)) ||
                        (keyCode == KeyEvent.KEYCODE_CTRL_RIGHT &&
                                hasFlag(metaState, KeyEvent.META_CTRL_RIGHT_ON)) ||
                        (keyCode == KeyEvent.KEYCODE_ALT_LEFT &&
                                hasFlag(metaState, KeyEvent.META_ALT_LEFT_ON)) ||
                        (keyCode == KeyEvent.KEYCODE_ALT_RIGHT &&
                                hasFlag(metaState, KeyEvent.META_ALT_RIGHT_ON)) ||
                        (keyCode == KeyEvent.KEYCODE_META_LEFT &&
                                hasFlag(metaState, KeyEvent.META_META_LEFT_ON)) ||
                        (keyCode == KeyEvent.KEYCODE_META_RIGHT &&
                                hasFlag(metaState, KeyEvent.META_META_RIGHT_ON)) ||
                        (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT &&
                                hasFlag(metaState, KeyEvent.META_SHIFT_LEFT_ON)) ||
                        (keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT &&
                                hasFlag(metaState, KeyEvent.META_SHIFT_RIGHT_ON));
            }
        };
    }

    private static InputForwarder createScanCodeTranslator(InputForwarder... handlers) {
        // In scan code mode, stores for each event the scan code to send, found in a table built
        // on first use. keyDown2 and keyUp2 put that stored value in x only when the incoming x is
        // nonzero, so events sent with x 0 stay 0.
        return new InputForwarder() {
            // Raw map, filled once on first use in scan code mode and kept for the life of this
            // forwarder.
            private HashMap scanCodeMap = new HashMap<Integer, Integer>();
            // Holds the value stored by the latest handleKey in scan code mode; it is not reset
            // when that mode ends.
            private Integer scanCode = 0;

            @Override
            public void keyDown2(long when, int x, int key, int metaState, int unicodeChar,
                                 int repeatCount) {
                // x is nonzero only when the caller passed a raw scan code, as onKeyDown and
                // onKeyUp do in scan code mode.
                super.keyDown2(when, (x != 0) ? scanCode : 0, key, metaState, unicodeChar,
                        repeatCount);
            }

            @Override
            public void keyPress2(long when, int metaState, int unicodeChar, int repeatCount) {
            }

            @Override
            public void keyUp2(long when, int x, int key, int metaState, int unicodeChar,
                               int repeatCount) {
                super.keyUp2(when, (x != 0) ? scanCode : 0, key, metaState, unicodeChar,
                        repeatCount);
            }

            @Override
            protected InputForwarder nextHandler(boolean fromKeyDown) {
                return firstOf(handlers);
            }

            @Override
            public boolean handleKey(KeyEvent event) {
                if (scanCodeMode) {
                    // Device scan code -> scan code sent to the session
                    if (scanCodeMap.isEmpty()) {
                        scanCodeMap.put(99, 57399);
                        scanCodeMap.put(119, 14753093);
                        scanCodeMap.put(110, 57426);
                        scanCodeMap.put(102, 57415);
                        scanCodeMap.put(104, 57417);
                        scanCodeMap.put(111, 57427);
                        scanCodeMap.put(107, 57423);
                        scanCodeMap.put(109, 57425);
                        scanCodeMap.put(106, 57421);
                        scanCodeMap.put(105, 57419);
                        scanCodeMap.put(108, 57424);
                        scanCodeMap.put(103, 57416);
                        scanCodeMap.put(98, 57397);
                        scanCodeMap.put(96, 57372);
                        scanCodeMap.put(127, 57437);
                        scanCodeMap.put(116, 57438);
                        scanCodeMap.put(117, 89);
                        scanCodeMap.put(183, 100);
                        scanCodeMap.put(184, 101);
                        scanCodeMap.put(185, 102);
                        scanCodeMap.put(186, 103);
                        scanCodeMap.put(187, 104);
                        scanCodeMap.put(188, 105);
                        scanCodeMap.put(189, 106);
                        scanCodeMap.put(190, 107);
                        scanCodeMap.put(191, 108);
                        scanCodeMap.put(192, 109);
                        scanCodeMap.put(193, 110);
                        scanCodeMap.put(194, 118);
                        scanCodeMap.put(138, 57403);
                        scanCodeMap.put(131, 57352);
                        scanCodeMap.put(137, 57367);
                        scanCodeMap.put(133, 57368);
                        scanCodeMap.put(135, 57354);
                        scanCodeMap.put(113, 57376);
                        scanCodeMap.put(115, 57392);
                        scanCodeMap.put(114, 57390);
                        scanCodeMap.put(121, 126);
                        scanCodeMap.put(89, 115);
                        scanCodeMap.put(93, 112);
                        scanCodeMap.put(124, 125);
                        scanCodeMap.put(92, 121);
                        scanCodeMap.put(94, 123);
                        scanCodeMap.put(122, 114);
                        scanCodeMap.put(123, 113);
                        scanCodeMap.put(90, 120);
                        scanCodeMap.put(91, 119);
                        scanCodeMap.put(125, 57435);
                        scanCodeMap.put(97, 57373);
                        scanCodeMap.put(100, 57400);
                        scanCodeMap.put(126, 57436);
                        scanCodeMap.put(163, 57369);
                        scanCodeMap.put(165, 57360);
                        scanCodeMap.put(166, 57380);
                        scanCodeMap.put(161, 57388);
                        scanCodeMap.put(164, 57378);
                        scanCodeMap.put(171, 57453);
                        scanCodeMap.put(155, 57452);
                        scanCodeMap.put(140, 57377);
                        scanCodeMap.put(144, 57451);
                        scanCodeMap.put(217, 57445);
                        scanCodeMap.put(172, 57394);
                        scanCodeMap.put(158, 57450);
                        scanCodeMap.put(159, 57449);
                        scanCodeMap.put(128, 57448);
                        scanCodeMap.put(173, 57447);
                        scanCodeMap.put(156, 57446);
                    }

                    // The device scan code is its own default, so codes missing from the table,
                    // such as 30, are sent unchanged.
                    scanCode = (Integer) scanCodeMap.getOrDefault(event.getScanCode(), event.getScanCode());
                    return true;
                }

                return false;
            }
        };
    }

    private InputForwarder createDeadKeyMapper(InputForwarder... handlers) {
        // Handles dead-key events outside scan code mode; those are events whose unicode char has
        // the KeyCharacterMap.COMBINING_ACCENT bit, 0x80000000. For key downs, nextHandler returns
        // null, as in the other forwarders that use this pattern.
        return new InputForwarder() {
            @Override
            public void keyPress2(long when, int metaState, int unicodeChar, int repeatCount) {
                // The mask strips the accent bit, and the char cast keeps the low 16 bits. Five
                // accent characters are replaced by fixed code points, while any other dead key
                // keeps its original value with the flag bit still set. The press always goes out
                // with meta state 0.
                char deadKey = (char) (unicodeChar & 0x7fffffff);
                switch (deadKey) {
                    case '^':
                        unicodeChar = 0x302;
                        break;
                    case '~':
                        unicodeChar = 0x303;
                        break;
                    case '`':
                        unicodeChar = 0x300;
                        break;
                    case '\'':
                        unicodeChar = 0x301;
                        break;
                    case '\"':
                        unicodeChar = 0x30b;
                        break;
                }

                super.keyPress2(when, 0, unicodeChar, repeatCount);
            }

            @Override
            protected InputForwarder nextHandler(boolean fromKeyDown) {
                return fromKeyDown ? null : firstOf(handlers);
            }

            @Override
            protected boolean handleKey(KeyEvent event) {
                return (event.getUnicodeChar() & 0x80000000) != 0 && !scanCodeMode;
            }
        };
    }

    private static InputForwarder createUnicodeMapper(InputForwarder... handlers) {
        // Handles Ctrl or Meta combinations, and Alt combinations that produce no character,
        // outside scan code mode. It sends the keymap's character for the key instead of the one
        // given to keyPress2.
        return new InputForwarder() {
            private int pendingUnicode;

            @Override
            public void keyPress2(long when, int metaState, int unicodeChar, int repeatCount) {
                // Sends only the value stored by handleKey, so it depends on handleKey having run
                // for the same event.
                super.keyPress2(when, metaState, pendingUnicode, repeatCount);
            }

            @Override
            protected InputForwarder nextHandler(boolean fromKeyDown) {
                return firstOf(handlers);
            }

            @Override
            protected boolean handleKey(KeyEvent event) {
                int metaState = event.getModifiers();
                // Returns false unless Ctrl is on, Meta is on, or Alt is on with no character.
                // Because && binds tighter than ||, scanCodeMode on its own forces false.
                if ((metaState & KeyEvent.META_CTRL_ON) == 0 && ((metaState & KeyEvent.META_ALT_ON) == 0 ||
                        event.getUnicodeChar() != 0) && (metaState & KeyEvent.META_META_ON) == 0 || scanCodeMode) {
                    return false;
                }

                int keyCode = event.getKeyCode();
                // Shift is used in the lookup only when held with a key other than Ctrl, Alt or
                // Shift, and Ctrl, Alt and Meta bits are never passed to it. So Ctrl+Shift+A looks
                // up the shifted character, and Ctrl+A the plain one.
                if ((metaState & KeyEvent.META_SHIFT_ON) == KeyEvent.META_SHIFT_ON &&
                        keyCode != KeyEvent.KEYCODE_CTRL_LEFT && keyCode != KeyEvent.KEYCODE_CTRL_RIGHT &&
                        keyCode != KeyEvent.KEYCODE_ALT_LEFT && keyCode != KeyEvent.KEYCODE_ALT_RIGHT &&
                        keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT) {
                    pendingUnicode = event.getUnicodeChar(KeyEvent.META_SHIFT_ON);
                } else {
                    pendingUnicode = event.getUnicodeChar(0);
                }

                return true;
            }
        };
    }

    @Override
    public void setInputConnection2(BaseSessionConnection listener) {
        // May be replaced or set to null at any time. onKeyMultiple and onKeyUp copy it to a local
        // before use.
        textInputHandler = listener;
    }

    protected boolean handleScroll(MotionEvent e, float distX, float distY) {
        // Vertical-dominant motion becomes a wheel event: a fixed ±60 per event for mouse or
        // stylus, and -distY for touch. Otherwise a nonzero horizontal distance becomes a single
        // Right or Left arrow press and release, whatever its size. Only two zero distances return
        // false. Example: distX 5 and distY 5 is not vertical-dominant, so one Right arrow is
        // sent.
        if (Math.abs(distY) > Math.abs(distX)) {
            if (isMouseOrStylus(e)) {
                inputSink.mouseWheel(e.getEventTime(), e.getX(), e.getY(), (distY > 0) ? -60 : 60);
            } else {
                inputSink.mouseWheel(e.getEventTime(), e.getX(), e.getY(), -distY);
            }

            return true;
        } else if (distX != 0) {
            long eventTime = e.getEventTime();
            int keyCode = (distX > 0) ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
            int metaState = e.getMetaState();

            inputSink.keyDown2(eventTime, 0, keyCode, metaState, 0, -1);
            inputSink.keyUp2(eventTime, 0, keyCode, metaState, 0, -1);
            return true;
        }

        return false;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Hover moves update the remote pointer. Scroll events negate AXIS_VSCROLL before calling
        // handleScroll, so a mouse notch with AXIS_VSCROLL 1 gives distY -1 and a wheel value of
        // 60. Every other action returns false.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_HOVER_MOVE:
                inputSink.mouseMove(event.getEventTime(), event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_SCROLL:
                handleScroll(event, event.getAxisValue(MotionEvent.AXIS_HSCROLL),
                        -event.getAxisValue(MotionEvent.AXIS_VSCROLL));
                return true;
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Recomputed on every key down before dispatch, so each forwarder's test sees this event's
        // mode. onKeyUp and onWindowFocusChanged reuse the value from the latest key down.
        scanCodeMode = textInputHandler != null && textInputHandler.isFullEditor() && event.getScanCode() != 0;

        // When dispatch returns null, nothing is sent and false is returned, leaving the key to
        // Android.
        InputEventListener hook = keyMapper.dispatch(event, inputSink);
        if (hook == null) {
            return false;
        }

        long when = event.getEventTime();
        int unicodeChar = event.getUnicodeChar();
        int metaState = event.getModifiers();

        // A key whose character equals the first code point of the editor text is not forwarded;
        // only true is returned. onKeyUp clears the editable on the matching release.
        if (textInputHandler != null && textInputHandler.getEditorText().length() > 0 &&
                textInputHandler.getEditorText().codePointAt(0) == unicodeChar) {
            return true;
        }

        // Built only for their key codes and characters, which are sent in place of the real lock
        // keys.
        KeyEvent numLock = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUM_LOCK);
        KeyEvent capsLock = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAPS_LOCK);
        KeyEvent scrollLock = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SCROLL_LOCK);

        // On the first key, all three lock keys are sent whatever their state, each with only its
        // own meta bit. Later, outside scan code mode, a lock key goes out only when the event's
        // state differs from the stored one. Example: caps stored as false and the event reports
        // caps on, so one CAPS_LOCK down is sent and capsLockState becomes true. Only downs are
        // sent for lock keys.
        if (firstKeyEvent) {
            numLockState = event.isNumLockOn();
            hook.keyDown2(when, 0, numLock.getKeyCode(),
                    event.getMetaState() & KeyEvent.META_NUM_LOCK_ON,
                    numLock.getUnicodeChar(), -1);

            capsLockState = event.isCapsLockOn();
            hook.keyDown2(when, 0, capsLock.getKeyCode(),
                    event.getMetaState() & KeyEvent.META_CAPS_LOCK_ON,
                    capsLock.getUnicodeChar(), -1);

            scrollLockState = event.isScrollLockOn();
            hook.keyDown2(when, 0, scrollLock.getKeyCode(),
                    event.getMetaState() & KeyEvent.META_SCROLL_LOCK_ON,
                    scrollLock.getUnicodeChar(), -1);

            firstKeyEvent = false;
        } else if (!scanCodeMode) {
            if (event.isNumLockOn() != numLockState) {
                hook.keyDown2(when, 0, numLock.getKeyCode(),
                        event.getMetaState() & KeyEvent.META_NUM_LOCK_ON,
                        numLock.getUnicodeChar(), -1);
                numLockState = !numLockState;
            }

            if (event.isCapsLockOn() != capsLockState) {
                hook.keyDown2(when, 0, capsLock.getKeyCode(),
                        event.getMetaState() & KeyEvent.META_CAPS_LOCK_ON,
                        capsLock.getUnicodeChar(), -1);
                capsLockState = !capsLockState;
            }

            if (event.isScrollLockOn() != scrollLockState) {
                hook.keyDown2(when, 0, scrollLock.getKeyCode(),
                        event.getMetaState() & KeyEvent.META_SCROLL_LOCK_ON,
                        scrollLock.getUnicodeChar(), -1);
                scrollLockState = !scrollLockState;
            }
        }

        // In scan code mode the raw scan code goes in x for the scan code translator; otherwise x
        // is 0. The press passes eventFlags as its repeat argument.
        hook.keyDown2(when, scanCodeMode ? event.getScanCode() : 0, event.getKeyCode(),
                metaState, unicodeChar, -1);
        hook.keyPress2(when, metaState, unicodeChar, eventFlags);
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Long presses are never handled here.
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        InputEventListener hook = keyMapper.dispatch(event, inputSink);
        if (hook == null) {
            return false;
        }

        long when = event.getEventTime();
        int metaState = event.getModifiers();

        // A known key code is sent as repeatCount rounds of down, press and up, each carrying the
        // event's character. A repeatCount of 0 sends nothing but still returns true.
        if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
            int unicodeChar = event.getUnicodeChar();
            while (repeatCount-- > 0) {
                hook.keyDown2(when, 0, keyCode, metaState, unicodeChar, -1);
                hook.keyPress2(when, metaState, unicodeChar, -1);
                hook.keyUp2(when, 0, keyCode, metaState, unicodeChar, -1);
            }

            return true;
        }

        // KEYCODE_UNKNOWN carries a string instead. If it equals the editor text or the composing
        // text, that buffer is cleared and nothing is sent.
        String editableText = event.getCharacters();
        final BaseSessionConnection inputConnection = textInputHandler;
        if (inputConnection != null && editableText.equals(inputConnection.getEditorText())) {
            inputConnection.clearEditable();
            return true;
        }

        if (inputConnection != null && editableText.equals(inputConnection.getComposingText())) {
            inputConnection.clearComposing();
            return true;
        }

        // Each UTF-16 char is sent as a KEYCODE_UNKNOWN down, press and up with repeat value 100.
        for (int i = 0; i < editableText.length(); ++i) {
            char key = editableText.charAt(i);
            hook.keyDown2(when, 0, KeyEvent.KEYCODE_UNKNOWN, metaState, key, 100);
            hook.keyPress2(when, metaState, key, 100);
            hook.keyUp2(when, 0, KeyEvent.KEYCODE_UNKNOWN, metaState, key, 100);
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        InputEventListener hook = keyMapper.dispatch(event, inputSink);
        if (hook == null) {
            return false;
        }

        // Mirrors the check in onKeyDown: when the release's character equals the editor's first
        // code point, the editable is cleared instead of sending the up.
        final BaseSessionConnection inputConnection = textInputHandler;
        if (inputConnection != null && inputConnection.getEditorText().length() > 0 &&
                inputConnection.getEditorText().codePointAt(0) == event.getUnicodeChar()) {
            inputConnection.clearEditable();
            return true;
        }

        // Uses the scanCodeMode left by the latest onKeyDown.
        int x = scanCodeMode ? event.getScanCode() : 0;
        hook.keyUp2(event.getEventTime(), x, event.getKeyCode(), event.getModifiers(),
                event.getUnicodeChar(), -1);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs for every touch event, before any detector sees it.
        gestureListener.onFling(EMPTY_MOTION_EVENT, EMPTY_MOTION_EVENT, 0, 0);

        // The touch pan handler sees the raw event only in cursor mode and only when it exists.
        if (TouchPanHandler.isGestureEnabled() && cursorModeSupplier.getAsBoolean()&& touchEmulator != null){
            touchEmulator.onTouchEvent(event);
        }

        // Cleared before the gesture detector runs. On ACTION_DOWN, onDown sets it again, so only
        // non-move actions after the down, such as up, cancel or a second pointer, stop a later
        // onShowPress.
        if (event.getAction() != MotionEvent.ACTION_MOVE) {
            pendingShowPress = false;
        }

        // Events the gesture detector does not take go to the scale detector and then to drag
        // release. Only ACTION_UP ends a drag here, and any other unclaimed event returns false.
        if (!gestureDetector.onTouchEvent(event)) {
            if (scaleDetector != null && scaleDetector.onTouchEvent(event)) {
                return true;
            }

            // In cursor mode the release is first moved to the cursor. A mouse or stylus release
            // with the secondary button state ends a right drag; otherwise an active left drag is
            // ended before a right one.
            if (leftDragActive || rightDragActive) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (cursorModeSupplier.getAsBoolean()) {
                        sessionUi.getCursor().onCursorChanged(cursorPosition);
                        event.setLocation(cursorPosition.getX(), cursorPosition.getY());
                    }

                    if (rightDragActive && isMouseOrStylus(event) &&
                            event.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
                        rightDragActive = !inputSink.mouseUp2(event.getEventTime(), event.getMetaState(),
                                event.getX(), event.getY(), 2);
                    } else if (leftDragActive) {
                        leftDragActive = !inputSink.mouseUp2(event.getEventTime(), event.getMetaState(),
                                event.getX(), event.getY(), 0);
                    } else {
                        // Reached when only a right drag is active and the release does not come
                        // from a secondary button on a mouse or stylus.
                        rightDragActive = !inputSink.mouseUp2(event.getEventTime(), event.getMetaState(),
                                event.getX(), event.getY(), 2);
                    }

                    return true;
                }
            }

            return false;
        }

        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent e) {
        // Horizontal-dominant events may send arrow keys. The others, ties included, go to
        // trackballMove.
        if (Math.abs(e.getX()) > Math.abs(e.getY())) {
            // No arrow key is sent, and the horizontal counter does not change, while a vertical
            // event came less than 500 ms earlier.
            boolean sendKeys = (lastVerticalTrackTime == 0) ||
                    (e.getEventTime() - lastVerticalTrackTime) > 500;

            if (sendKeys) {
                // Keys are only sent on every fifth quick horizontal movement
                if (lastHorizontalTrackTime == 0) {
                    horizontalTrackCount = 1;
                    sendKeys = false;
                } else if (e.getEventTime() - lastHorizontalTrackTime < 500) {
                    if (++horizontalTrackCount == 5) {
                        horizontalTrackCount = 0;
                    } else {
                        sendKeys = false;
                    }
                } else {
                    horizontalTrackCount = 1;
                    sendKeys = false;
                }

                lastHorizontalTrackTime = e.getEventTime();
            }

            if (sendKeys) {
                float direction = e.getX();
                // The sign of getX chooses Right or Left, and one press and release is sent
                // whatever the magnitude.
                if (direction != 0) {
                    long when = e.getEventTime();
                    int keyCode = (direction > 0) ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
                    int metaState = e.getMetaState();

                    inputSink.keyDown2(when, 0, keyCode, metaState, 0, -1);
                    inputSink.keyUp2(when, 0, keyCode, metaState, 0, -1);
                }
            }
        } else {
            // The vertical count follows the same timing rules. trackballMove is sent for every
            // event here with nonzero y, whatever the timing, and y is passed twice.
            boolean sendKeys = (lastHorizontalTrackTime == 0) ||
                    (e.getEventTime() - lastHorizontalTrackTime) > 500;

            if (sendKeys) {
                if (lastVerticalTrackTime == 0) {
                    verticalTrackCount = 1;
                } else if (e.getEventTime() - lastVerticalTrackTime < 500) {
                    if (++verticalTrackCount == 3) {
                        verticalTrackCount = 0;
                    }
                } else {
                    verticalTrackCount = 1;
                }

                lastVerticalTrackTime = e.getEventTime();
            }

            if (e.getY() != 0) {
                inputSink.trackballMove(e.getEventTime(), e.getX(), e.getY(), e.getY());
            }
        }

        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing focus in scan code mode makes the next key down send all three lock keys again.
        // Focus changes always reach inputSink.
        if (!hasFocus && scanCodeMode) {
            firstKeyEvent = true;
        }

        inputSink.onWindowFocusChanged(hasFocus);
    }

    /**
     * Receives CustomGestureDetector callbacks and turns single-finger gestures into mouse
     * presses, moves and wheel input on inputSink. It forwards multi-finger callbacks, and some
     * single-finger ones, to gestureListener. It shares the drag flags and pendingShowPress with
     * the enclosing EventMapper.
     */
    private class GestureForwarder implements CustomGestureDetector.MultiFingerGestureListener {
        /**
         * Squared double-tap radius in pixels, from 50 times the display density, rounded. At
         * density 2.0, (int) 100.5 is 100, so the slop is 10000.
         */
        private final long doubleTapSlop;
        private int lastTapX;
        private int lastTapY;
        /**
         * lastDownTime holds the time of the latest onDown and is reset to 0 once checked.
         * lastTapTime is 0 when no tap is waiting for a second one.
         */
        private long lastDownTime;
        private long lastTapTime;

        private GestureForwarder(Context context) {
            doubleTapSlop = square(
                    (int) (50 * context.getResources().getDisplayMetrics().density + 0.5f));
        }

        /**
         * True when more than 700 ms passed since the last onDown. The down time is cleared either
         * way, so one down yields at most one true. Mouse and stylus events always return false
         * and leave the time as it is.
         */
        private boolean isLongPressCandidate(MotionEvent e) {
            if (isMouseOrStylus(e)) {
                return false;
            }

            boolean result = lastDownTime > 0 && e.getEventTime() - lastDownTime > 700;
            lastDownTime = 0;
            return result;
        }

        @Override
        public boolean onTwoFingerTap2(MotionEvent event) {
            // Multi-finger taps and swipes pass straight to gestureListener, with no mouse input
            // from this class.
            return gestureListener.onTwoFingerTap2(event);
        }

        @Override
        public boolean onTwoFingerSwipe2(CustomGestureDetector.MultiFingerGestureDirection dir,
                                         MotionEvent e1, MotionEvent e2, float vpx1, float vpy1, float vpx2, float vpy2,
                                         float distanceX, float distanceY) {
            return gestureListener.onTwoFingerSwipe2(dir, e1, e2, vpx1, vpy1, vpx2, vpy2, distanceX, distanceY);
        }

        @Override
        public boolean onTwoFingerSwipeSimple(CustomGestureDetector.MultiFingerGestureDirection dir,
                                              MotionEvent e1, MotionEvent e2, float vpx1, float vpy1, float vpx2, float vpy2) {
            return gestureListener.onTwoFingerSwipeSimple(dir, e1, e2, vpx1, vpy1, vpx2, vpy2);
        }

        @Override
        public boolean onThreeFingerTap2(MotionEvent event) {
            return gestureListener.onThreeFingerTap2(event);
        }

        @Override
        public boolean onTwoFingerScroll2(CustomGestureDetector.MultiFingerGestureDirection dir,
                                          MotionEvent e1, MotionEvent e2, float distance) {
            // LEFT and RIGHT set distX, and UP and DOWN set distY. Any other direction leaves both
            // at 0, for which handleScroll sends nothing. The listener is called afterwards in
            // every case.
            float distX = 0.0f, distY = 0.0f;
            switch (dir) {
                case LEFT:
                case RIGHT:
                    distX = distance;
                    break;
                case UP:
                case DOWN:
                    distY = distance;
                    break;

            }
            handleScroll(e2, distX, distY);

            gestureListener.onTwoFingerScroll2(dir, e1, e2, distance);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Mouse and stylus presses go to the session at once, as id 2 for the secondary button
            // state and id 0 otherwise. Touch downs send nothing yet; onScroll and onSingleTapUp
            // later choose between a drag, a tap and a long-press click.
            lastDownTime = event.getEventTime();
            pendingShowPress = true;

            if (isMouseOrStylus(event)) {
                if (event.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
                    rightDragActive = inputSink.mouseDown2(event.getEventTime(), event.getMetaState(),
                            event.getX(), event.getY(), 2);
                } else {
                    leftDragActive = inputSink.mouseDown2(event.getEventTime(), event.getMetaState(),
                            event.getX(), event.getY(), 0);
                }
            }

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            // Flings reach the listener only when neither touchpad nor cursor mode is on and no
            // drag is active; otherwise false is returned.
            if (touchpadModeSupplier.getAsBoolean() || leftDragActive || rightDragActive ||
                    cursorModeSupplier.getAsBoolean()) {
                return false;
            }

            gestureListener.onFling(e1, e2, vx, vy);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            // Only forwarded. The right click for a long press is made in onSingleTapUp, and the
            // long-press drag in onScroll.
            gestureListener.onLongPress(event);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            // Null events are logged and reported as handled.
            if (e1 == null || e2 == null) {
                LogFacade.logDebug("EventMapper", "e1 or e2 is null, returning true");
                return true;
            }

            // v decides whether this scroll starts a left drag. No drag may be active, and either
            // the touch was held more than 700 ms before this check, or neither touchpad nor
            // cursor mode is on and the whole session is visible. Example: down at 1000 ms and
            // first scroll at 1800 ms gives 800 > 700, so a drag starts. A first scroll at 1200 ms
            // clears the down time, so a long hold can no longer start a drag in this gesture.
            boolean v = !leftDragActive && !rightDragActive && (isLongPressCandidate(e2) ||
                    (!touchpadModeSupplier.getAsBoolean() && !cursorModeSupplier.getAsBoolean() &&
                            sessionUi.getViewportInfo2().isDisplayingWholeSession()));

            // In touchpad mode a scroll that starts no drag becomes wheel or arrow input and goes
            // no further.
            if (touchpadModeSupplier.getAsBoolean() && !v && !leftDragActive && !rightDragActive && !cursorModeSupplier.getAsBoolean()) {
                EventMapper.this.handleScroll(e2, dx, dy);
                return true;
            }

            // GestureDetector reports dx and dy as old minus new position, so subtracting them
            // moves the cursor the way the finger moved. The result is clamped to the display view
            // size. Example: cursor at (10, 20), dx 30 and dy -5 give x -20, clamped to 0, and y
            // 25. e1 and e2 then take the old and new positions, so the later steps use cursor
            // coordinates.
            if (cursorModeSupplier.getAsBoolean()) {
                sessionUi.getCursor().onCursorChanged(cursorPosition);
                int x = cursorPosition.getX() - (int) dx;
                int y = cursorPosition.getY() - (int) dy;
                ViewportInfo.ImmutableDimension bounds =
                        sessionUi.getViewportInfo2().getDisplayViewSize();
                if (x < 0) {
                    x = 0;
                } else if (x > bounds.x) {
                    x = bounds.x;
                }
                if (y < 0) {
                    y = 0;
                } else if (y > bounds.y) {
                    y = bounds.y;
                }

                e1.setLocation(cursorPosition.getX(), cursorPosition.getY());
                e2.setLocation(x, y);
            }

            if (v) {
                // The drag press uses e1, the start of the scroll, which in cursor mode is the old
                // cursor position.
                leftDragActive = inputSink.mouseDown2(e1.getEventTime(), e1.getMetaState(),
                        e1.getX(), e1.getY(), 0);
            }

            // When TouchPanHandler gestures are off, cursor mode moves the remote pointer even
            // with no button down.
            boolean gestureDrag = !TouchPanHandler.isGestureEnabled() ? cursorModeSupplier.getAsBoolean() : false;
            if (leftDragActive || rightDragActive || gestureDrag) {
                inputSink.mouseMove(e2.getEventTime(), e2.getX(), e2.getY());
            }
            if (!rightDragActive) {
                // The listener gets the real events only during a left drag and EMPTY_MOTION_EVENT
                // otherwise, and it gets no onScroll at all during a right drag.
                gestureListener.onScroll(leftDragActive ? e1 : EMPTY_MOTION_EVENT,
                        leftDragActive ? e2 : EMPTY_MOTION_EVENT, dx, dy);
            }

            return true;
        }

        @Override
        public void onShowPress(MotionEvent event) {
            // Not forwarded once pendingShowPress is cleared, or while a mouse button is pressed.
            if (pendingShowPress && !ReceiverViewUtils.isMouseButtonPressed(event)) {
                gestureListener.onShowPress(event);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // In cursor mode the tap happens at the cursor instead of under the finger.
            if (cursorModeSupplier.getAsBoolean()) {
                sessionUi.getCursor().onCursorChanged(cursorPosition);
                event.setLocation(cursorPosition.getX(), cursorPosition.getY());
            }

            // A second tap within 300 ms and inside the slop radius is snapped onto the first
            // tap's position, and lastTapTime is cleared so a third tap starts over. Example at
            // density 2.0: a tap 60 px right of and 70 px below the last one gives 3600 + 4900 =
            // 8500, which is under 10000, so it is snapped.
            if (lastTapTime != 0 && (event.getEventTime() - lastTapTime) <= 300 &&
                    square(lastTapX - (int) event.getX()) +
                            square(lastTapY - (int) event.getY()) < doubleTapSlop) {
                event.setLocation(lastTapX, lastTapY);
                lastTapTime = 0;
            } else {
                lastTapX = (int) event.getX();
                lastTapY = (int) event.getY();
                lastTapTime = event.getEventTime();
            }

            // A touch held more than 700 ms becomes a press of button id 2, and the release just
            // below completes it as one click at the same spot.
            if (!leftDragActive && !rightDragActive && isLongPressCandidate(event)) {
                if (inputSink.mouseDown2(event.getEventTime(), event.getMetaState(), event.getX(),
                        event.getY(), 2)) {
                    rightDragActive = true;
                    gestureListener.onDown(event);
                }
            }

            // If a right press is active and its release is accepted, the tap ends there.
            // Otherwise a left press and release are sent, and each flag changes only when the
            // listener accepts the call; gestureListener.onDown and onSingleTapUp are called to
            // match.
            if (rightDragActive && inputSink.mouseUp2(event.getEventTime(), event.getMetaState(), event.getX(),
                    event.getY(), 2)) {
                rightDragActive = false;
                gestureListener.onSingleTapUp(event);
            } else {
                if (!leftDragActive) {
                    if (inputSink.mouseDown2(event.getEventTime(), event.getMetaState(), event.getX(),
                            event.getY(), 0)) {
                        leftDragActive = true;
                        gestureListener.onDown(event);
                    }
                }

                if (leftDragActive) {
                    if (inputSink.mouseUp2(event.getEventTime(), event.getMetaState(), event.getX(),
                            event.getY(), 0)) {
                        leftDragActive = false;
                        gestureListener.onSingleTapUp(event);
                    }
                }
            }

            return true;
        }
    }
}
