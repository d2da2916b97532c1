/*
 * Turns toolbar buttons into synthesized key events and keeps the toolbar's modifier buttons in
 * step with the keys sent through the input listener chain. create stacks two forwarding listeners
 * over the given one: withStickyRelease wraps it first, and withModifierSync wraps that.
 * withModifierSync adds the active toolbar modifiers to every key and mouse event and presses and
 * releases them around it. withStickyRelease passes or withholds modifier key-ups depending on
 * which toolbar modifiers are locked. A ModifierState, shared by both wrappers, the button
 * listeners and getAsInt, holds two bit sets of KeyEvent meta flags; a modifier button cycles
 * through off, active for the next input, and locked.
 */
package app.keyboard.toolbar;

import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.resources.ViewIds;
import app.session.input.InputEventListener;

import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.util.IntValue;

/**
 * The superclass forwards every event to the chain built by create; getAsInt exposes the combined
 * active and locked meta flags of the shared state.
 */
public class ModifierKeys extends InputEventListener.ForwardingInputListener implements IntValue {
    private final ModifierState state;
    /**
     * The four flags releaseStickyFlags walks when un-pressing buttons; toKeyCode maps each of
     * them to its toolbar view id.
     */
    private static final int[] modifierFlags = { KeyEvent.META_SHIFT_ON, KeyEvent.META_CTRL_ON, KeyEvent.META_ALT_ON, KeyEvent.META_META_ON };

    /**
     * One toolbar button: mask is the bit updateVisibility tests, viewId locates the view, and
     * keySequence is a flat list of key code and unicode pairs, where a code of 0 marks a pair
     * that sendSequence and cycleState skip.
     */
    public static class ModifierKey {

        private final long mask;
        private final int viewId;
        private final int[] keySequence;

        private ModifierKey(long mask, int viewId, int... keySequence) {
            this.mask = mask;
            this.viewId = viewId;
            this.keySequence = keySequence;
        }

        /**
         * Sends the whole sequence, all pairs down in order, then up.
         */
        private void tap(final InputEventListener listener, long eventTime) {
            sendSequence(listener, eventTime, 0, keySequence.length);
        }

        /* Sends Ctrl+Alt+Forward-Delete. */
        public static void tapCtrlAlt(InputEventListener listener) {
            // Builds a throwaway key with the same sequence as the keyCtrlAltDel table entry and
            // uses the current wall-clock time as the event time.
            new ModifierKey(8L, ViewIds.keyCtrlAltDel, KeyEvent.KEYCODE_CTRL_LEFT, 0, KeyEvent.KEYCODE_ALT_LEFT, 0, KeyEvent.KEYCODE_FORWARD_DEL, 0).tap(listener, System.currentTimeMillis());
        }

        /* Send a sequence of key events to the listener. */
        private void sendSequence(final InputEventListener listener, long eventTime, int offset, int length) {
            // Pairs are read at i and i+1, so offset must be even and length a multiple of two;
            // downs go in array order, so earlier keys such as Ctrl in Ctrl+C are already down
            // when later keys are pressed.
            int i = offset;
            // Send key down events with a printable character
            while (i < offset + length) {
                if (keySequence[i] != 0) {
                    // Each non-zero code gets a keyDown2 followed by a keyPress2 carrying the
                    // paired unicode, which is 0 for keys with no character such as Ctrl or F5.
                    listener.keyDown2(eventTime, 0, keySequence[i], 0, keySequence[i + 1], -1);
                    listener.keyPress2(eventTime, 0, keySequence[i + 1], -1);
                }
                i += 2;
            }

            // Send the key up events in reverse order.
            i = offset + length - 2;
            // Walks back from the last pair of the range, so modifiers come up after the keys they
            // were held for.
            while (i >= 0) {
                if (keySequence[i] != 0) {
                    listener.keyUp2(eventTime, 0, keySequence[i], 0, keySequence[1], -1);
                }
                i -= 2;
            }
        }

        /**
         * Advances the button's cycle position modulo 3 and returns it. Example for the Ctrl
         * button: tap one goes 0→1 and sets META_CTRL_ON in active; tap two goes 1→2 and adds it
         * to sticky as well; tap three goes 2→0, clearing both bits and sending key-ups for
         * CTRL_LEFT and CTRL_RIGHT.
         */
        private int cycleState(final InputEventListener listener, long eventTime, int oldState, int mask, ModifierState state) {
            int newState = (oldState + 1) % 3;
            if (newState == 1) {
                state.active |= mask;
            } else if (newState == 2) {
                state.sticky |= mask;
            } else {
                // No key-downs are sent when entering states 1 or 2; withModifierSync synthesizes
                // them per event from state.active, so only the exit to 0 needs explicit key-ups.
                state.active &= ~mask;
                state.sticky &= ~mask;
                // send key-up for all keys in this state
                for (int i = 0; i < keySequence.length; i += 2) {
                    if (keySequence[i] != 0) {
                        listener.keyUp2(eventTime, 0, keySequence[i], 0, keySequence[i + 1], -1);
                    }
                }
            }
            return newState;
        }

        /**
         * Sends one half of the sequence, chosen by the view's pressed state, and returns the
         * inverse of that state as the view's new pressed state. Example with keyCtrlShift's 8
         * entries: half is 4, so an unpressed view sends from entries 0–3 (CTRL_RIGHT,
         * SHIFT_RIGHT) and a pressed view from entries 4–7 (CTRL_LEFT, SHIFT_LEFT).
         */
        private boolean setPressed(final InputEventListener listener, long eventTime, boolean isPressed) {
            int newState = keySequence.length / 2;
            int offset = isPressed ? newState : 0;
            int length = newState;
            sendSequence(listener, eventTime, offset, length);
            return !isPressed;
        }

        /**
         * Static accessors that let the outer class's static helpers reach the private members.
         */
        static long getMask(ModifierKey modifierKey) {
            return modifierKey.mask;
        }

        static int getViewId(ModifierKey modifierKey) {
            return modifierKey.viewId;
        }

        static void tap(ModifierKey modifierKey, InputEventListener listener, long eventTime) {
            modifierKey.tap(listener, eventTime);
        }

        static int cycle(ModifierKey modifierKey, InputEventListener listener, long eventTime, int oldState, int mask, ModifierState state) {
            return modifierKey.cycleState(listener, eventTime, oldState, mask, state);
        }

        static boolean togglePressed(ModifierKey modifierKey, InputEventListener listener, long eventTime, boolean isPressed) {
            return modifierKey.setPressed(listener, eventTime, isPressed);
        }
    }

    /**
     * The wrapping order matters: sticky release sits under modifier sync, so the modifier key-ups
     * that sync synthesizes after each input pass through the sticky check and clear unlocked
     * modifiers. Without a toolbar, releaseStickyFlags passes every held modifier key-up straight
     * through.
     */
    public static ModifierKeys create(InputEventListener inputEventListener, View toolbar, Runnable invalidate) {
        // One state instance is shared by both wrappers, the button listeners and getAsInt.
        final ModifierState state = new ModifierState();
        inputEventListener = withStickyRelease(inputEventListener, state, toolbar);
        // modifier sync is only added when there is a toolbar
        if (toolbar != null) inputEventListener = withModifierSync(inputEventListener, state);
        return new ModifierKeys(inputEventListener, state, invalidate, toolbar);
    }

    /**
     * src is the already wrapped chain, so keys sent by the buttons also get the active toolbar
     * modifiers applied.
     */
    private ModifierKeys(InputEventListener src, ModifierState state,
                         Runnable invalidate, View toolbar) {
        super(src);
        this.state = state;

        // With no toolbar the instance only forwards events; no button listeners are installed.
        if (toolbar == null) return;

        // Vibration Feedback on button pressed.
        final Vibrator vibrator = (Vibrator) toolbar.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // One detector, shared by every button, vibrates for 40 ms on a long press or a single
        // tap; it only gives feedback, and the listeners below still act on ACTION_UP themselves.
        final GestureDetector gestureDetector = new GestureDetector(toolbar.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                vibrator.vibrate(40);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                vibrator.vibrate(40);
                return true;
            }
        });
        
        // Each table entry gets one of three behaviours: the four modifier views, which have a
        // non-zero flag, cycle off, active and locked; the keyCtrlShift view toggles held keys;
        // every other view taps its sequence on click. Each listed view id must exist in the
        // toolbar, since the result of findViewById is used without a check.
        for (ModifierKey addModifier: modifierKeys) {
            final ModifierKey modifier = addModifier;
            int viewIdToBeFind = ModifierKey.getViewId(addModifier);
            View findViewById = toolbar.findViewById(viewIdToBeFind);
            int maskValue = keyCodeToFlag(viewIdToBeFind);
            if (maskValue != 0) {
                // for sticky buttons use touch event to grab release input
                findViewById.setOnTouchListener(new View.OnTouchListener() {
                    // This button's cycle position, 0 to 2, as last returned by cycleState.
                    int clickState;
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        // Every touch event is consumed, but only ACTION_UP acts, so the cycle
                        // advances once per tap.
                        if (event.getAction() != MotionEvent.ACTION_UP) return true;
                        // releaseStickyFlags un-presses the view when a one-shot modifier has been
                        // used up; an unpressed view with a non-zero state therefore restarts the
                        // cycle at 0, so the next tap re-activates the modifier instead of locking
                        // it.
                        if (!v.isPressed() && clickState != 0) {
                            clickState = 0;
                        }
                        clickState = ModifierKey.cycle(modifier, src, event.getEventTime(), clickState, maskValue, state);
                        Button button = (Button) v;
                        // State 1 shows the button pressed, and 2 leaves it pressed and changes
                        // the text colour; 0 clears the pressed look and resets the text colour.
                        switch(clickState){
                            case 1:
                                button.setPressed(true);
                                break;
                            case 2:
                                button.setTextColor(Color.parseColor("#00ff00"));
                                break;
                            default:
                                button.setPressed(false);
                                button.setTextColor(Color.parseColor("#ffffff"));
                                break;
                        }
                        // Runs after the state change so whatever reads getAsInt sees the new
                        // bits.
                        invalidate.run();
                        return true;
                    }
                });
                ViewCompat.replaceAccessibilityAction(findViewById, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, null, null);
            } else if (isLockKey(viewIdToBeFind)) {
                findViewById.setOnTouchListener((v, event) -> {
                    return handleToggleTouch(gestureDetector, modifier, src , invalidate, v, event);
                });
            } else {
                findViewById.setOnClickListener(v -> handleClick(invalidate, modifier, src , v));
            }
        }
    }

    /**
     * Maps a toolbar view id to its KeyEvent meta flag; it returns 0 for any view other than the
     * four modifier buttons, which sends those views to the non-cycling branches in the
     * constructor.
     */
    private static int keyCodeToFlag(int flagid) {
        if (flagid == ViewIds.keyCtrl)
            return KeyEvent.META_CTRL_ON;
        else if (flagid == ViewIds.keyAlt)
            return KeyEvent.META_ALT_ON;
        else if (flagid == ViewIds.keyMeta)
            return KeyEvent.META_META_ON;
        else if (flagid == ViewIds.keyShift)
            return KeyEvent.META_SHIFT_ON;
        else return 0;
    }

    /**
     * Inverse of keyCodeToFlag, from one meta flag to its view id; a combined value such as
     * META_CTRL_ON | META_ALT_ON matches no case and returns 0.
     */
    private static int flagToKeyCode(int flag) {
        switch (flag) {
            case KeyEvent.META_SHIFT_ON:
                return ViewIds.keyShift;
            case KeyEvent.META_ALT_ON:
                return ViewIds.keyAlt;
            case KeyEvent.META_CTRL_ON:
                return ViewIds.keyCtrl;
            case KeyEvent.META_META_ON:
                return ViewIds.keyMeta;
            default:
                return 0;
        }
    }

    static int[] getModifierFlags() {
        return modifierFlags;
    }

    static int toKeyCode(int modifierFlag) {
        return flagToKeyCode(modifierFlag);
    }

    /**
     * True when every bit of mask is set in flags; for example, flags 0x3 with mask 0x1 gives
     * true, and mask 0 is always true.
     */
    static boolean hasFlags(int flags, int mask) {
        return containsAll(flags, mask);
    }

    private static boolean containsAll(int bitset, int bits) {
        return (bitset & bits) == bits;
    }

    /**
     * Only the keyCtrlShift view uses the press-to-hold toggle.
     */
    private static boolean isLockKey(int modifier) {
        return modifier == ViewIds.keyCtrlShift;
    }

    /**
     * The view's pressed state is the toggle: togglePressed receives the current state and returns
     * its inverse, which becomes the new pressed state.
     */
    private static boolean handleToggleTouch(GestureDetector gestureDetector, ModifierKey modifier, InputEventListener inputEventListener , Runnable invalidate, View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        v.setPressed(ModifierKey.togglePressed(modifier, inputEventListener, event.getEventTime(), v.isPressed()));
        invalidate.run();
        return true;
    }

    /**
     * Invalidates before tapping; the tap uses the wall-clock time rather than the touch event
     * time.
     */
    private static void handleClick(Runnable invalidate, ModifierKey modifier, InputEventListener inputEventListener , View v) {
        invalidate.run();
        ModifierKey.tap(modifier, inputEventListener, System.currentTimeMillis());
    }

    /**
     * Tracks which physical modifier codes have gone down through this layer and decides for each
     * modifier key-up whether it reaches the wrapped listener.
     */
    private static InputEventListener withStickyRelease(InputEventListener listener, ModifierState state, View toolbar) {
        return new ForwardingInputListener(listener) {
            // A flag is set once a key-down for that code has been forwarded, and cleared only
            // when its key-up is forwarded or focus is lost, so a key-up with no matching down is
            // dropped.
            private boolean ctrlLeftHeld, altLeftHeld, metaLeftHeld, shiftLeftHeld;
            private boolean ctrlRightHeld, altRightHeld, metaRightHeld, shiftRightHeld;

            // Returns whether the key-up may go on. Example: Ctrl active but not locked gives
            // toolbarFlags META_CTRL_ON, which survives the sticky mask, so it is cleared from
            // active, the Ctrl button is un-pressed and true is returned. If Ctrl is locked, the
            // mask leaves 0 and false withholds the key-up, so Ctrl stays down downstream.
            private boolean releaseStickyFlags(int toolbarFlags) {
                if (toolbar == null || toolbarFlags == 0) return true;
                toolbarFlags &= ~(state.sticky);
                if(toolbarFlags==0){
                    return false;
                }
                state.active &= ~toolbarFlags;
                for (int flag : getModifierFlags()) {
                    if ((toolbarFlags & flag) == flag) {
                        toolbar.findViewById(toKeyCode(flag)).setPressed(false);
                    }
                }
                return true;
            }

            @Override
            public void keyUp2(long eventTime, int deviceId, int keyCode, int modifiers, int unicode, int repeatCount) {

                // Each modifier key-up is forwarded with device id 0 and its own flag removed from
                // modifiers. Left and right codes share one flag, so releasing either one clears
                // the toolbar modifier.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_CTRL_LEFT:
                        if(ctrlLeftHeld && releaseStickyFlags(KeyEvent.META_CTRL_ON)){
                            ctrlLeftHeld=false;
                            super.keyUp2(eventTime, 0, keyCode, modifiers & ~KeyEvent.META_CTRL_ON, unicode, repeatCount);
                        }
                        break;
                    case KeyEvent.KEYCODE_ALT_LEFT:
                        if(altLeftHeld && releaseStickyFlags(KeyEvent.META_ALT_ON)) {
                            altLeftHeld=false;
                            super.keyUp2(eventTime, 0, keyCode, modifiers & ~KeyEvent.META_ALT_ON, unicode, repeatCount);
                        }
                        break;
                    case KeyEvent.KEYCODE_META_LEFT:
                        if(metaLeftHeld && releaseStickyFlags(KeyEvent.META_META_ON)) {
                            metaLeftHeld=false;
                            super.keyUp2(eventTime, 0, keyCode, modifiers & ~KeyEvent.META_META_ON, unicode, repeatCount);
                        }
                        break;
                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                        if(shiftLeftHeld && releaseStickyFlags(KeyEvent.META_SHIFT_ON)){
                            shiftLeftHeld=false;
                            super.keyUp2(eventTime, 0, keyCode, modifiers & ~KeyEvent.META_SHIFT_ON, unicode, repeatCount);
                        }
                        break;
                    case KeyEvent.KEYCODE_CTRL_RIGHT:
                        if(ctrlRightHeld && releaseStickyFlags(KeyEvent.META_CTRL_ON)){
                            ctrlRightHeld=false;
                            super.keyUp2(eventTime, 0, keyCode, modifiers & ~KeyEvent.META_CTRL_ON, unicode, repeatCount);
                        }
                        break;
                    case KeyEvent.KEYCODE_ALT_RIGHT:
                        if(altRightHeld && releaseStickyFlags(KeyEvent.META_ALT_ON)){
                            altRightHeld=false;
                            super.keyUp2(eventTime, 0, keyCode, modifiers & ~KeyEvent.META_ALT_ON, unicode, repeatCount);
                        }
                        break;
                    case KeyEvent.KEYCODE_META_RIGHT:
                        if(metaRightHeld && releaseStickyFlags(KeyEvent.META_META_ON)) {
                            metaRightHeld=false;
                            super.keyUp2(eventTime, 0, keyCode, modifiers & ~KeyEvent.META_META_ON, unicode, repeatCount);
                        }
                        break;
                    case KeyEvent.KEYCODE_SHIFT_RIGHT:
                        if(shiftRightHeld && releaseStickyFlags(KeyEvent.META_SHIFT_ON)){
                            shiftRightHeld=false;
                            super.keyUp2(eventTime, 0, keyCode, modifiers & ~KeyEvent.META_SHIFT_ON, unicode, repeatCount);
                        }
                        break;
                    // Any other key-up passes through unchanged, device id included.
                    default:
                        super.keyUp2(eventTime, deviceId, keyCode, modifiers, unicode, repeatCount);

                }
            }

            @Override
            public void keyDown2(long eventTime, int deviceId, int keyCode, int modifiers, int unicode, int repeatCount) {
                // The down is forwarded first and only then recorded as held; these flags are
                // never cleared here, only on a forwarded key-up or focus loss.
                super.keyDown2(eventTime, deviceId, keyCode, modifiers, unicode, repeatCount);

                ctrlLeftHeld = ctrlLeftHeld || keyCode == KeyEvent.KEYCODE_CTRL_LEFT;
                altLeftHeld = altLeftHeld || keyCode == KeyEvent.KEYCODE_ALT_LEFT;
                metaLeftHeld = metaLeftHeld || keyCode == KeyEvent.KEYCODE_META_LEFT;
                shiftLeftHeld = shiftLeftHeld || keyCode == KeyEvent.KEYCODE_SHIFT_LEFT;

                ctrlRightHeld = ctrlRightHeld || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT;
                altRightHeld = altRightHeld || keyCode == KeyEvent.KEYCODE_ALT_RIGHT;
                metaRightHeld = metaRightHeld || keyCode == KeyEvent.KEYCODE_META_RIGHT;
                shiftRightHeld = shiftRightHeld || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT;
            }
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                // On focus loss every held modifier is sent up with zero time and zero modifiers,
                // bypassing the sticky check; the shared state bits are left as they are.
                if (!hasFocus) {
                    if (altLeftHeld) {
                        altLeftHeld = false;
                        super.keyUp2(0, 0, KeyEvent.KEYCODE_ALT_LEFT, 0, 0, -1);  
                    }
                    if (altRightHeld) {
                        altRightHeld = false;
                        super.keyUp2(0, 0, KeyEvent.KEYCODE_ALT_RIGHT, 0, 0, -1);  
                    }
                    if (ctrlLeftHeld) {
                        ctrlLeftHeld = false;
                        super.keyUp2(0, 0, KeyEvent.KEYCODE_CTRL_LEFT, 0, 0, -1);  
                    }
                    if (ctrlRightHeld) {
                        ctrlRightHeld = false;
                        super.keyUp2(0, 0, KeyEvent.KEYCODE_CTRL_RIGHT, 0, 0, -1);  
                    }
                    if (metaLeftHeld) {
                        metaLeftHeld = false;
                        super.keyUp2(0, 0, KeyEvent.KEYCODE_META_LEFT, 0, 0, -1);  
                    }
                    if (metaRightHeld) {
                        metaRightHeld = false;
                        super.keyUp2(0, 0, KeyEvent.KEYCODE_META_RIGHT, 0, 0, -1);  
                    }
                    if (shiftLeftHeld) {
                        shiftLeftHeld = false;
                        super.keyUp2(0, 0, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0, -1);  
                    }
                    if (shiftRightHeld) {
                        shiftRightHeld = false;
                        super.keyUp2(0, 0, KeyEvent.KEYCODE_SHIFT_RIGHT, 0, 0, -1);  
                    }
                }
            }
        };
    }

    /**
     * Applies the toolbar's active modifiers to input from any source, synthesizing left-side
     * modifier key presses around each key or mouse event that lacks them.
     */
    private static InputEventListener withModifierSync(final InputEventListener listener, final ModifierState state) {
        return new ForwardingInputListener(listener) {
            // Presses the forced modifiers in the order Ctrl, Alt, Meta, Shift, with each down
            // carrying the flags gathered so far. Example: active Ctrl and Shift with event
            // modifiers 0 sends CTRL_LEFT down with META_CTRL_ON, then SHIFT_LEFT down with both
            // flags, and returns both flags.
            private int pressMissingModifiers(long eventTime, int modifiers, int forceMask) {
                if (hasFlags(forceMask, KeyEvent.META_CTRL_ON)) {
                    modifiers |= KeyEvent.META_CTRL_ON;
                    super.keyDown2(eventTime, 0, KeyEvent.KEYCODE_CTRL_LEFT, modifiers, 0, -1);
                }
                if (hasFlags(forceMask, KeyEvent.META_ALT_ON)) {
                    modifiers |= KeyEvent.META_ALT_ON;
                    super.keyDown2(eventTime, 0, KeyEvent.KEYCODE_ALT_LEFT, modifiers, 0, -1);
                }
                if (hasFlags(forceMask, KeyEvent.META_META_ON)) {
                    modifiers |= KeyEvent.META_META_ON;
                    super.keyDown2(eventTime, 0, KeyEvent.KEYCODE_META_LEFT, modifiers, 0, -1);
                }
                if (hasFlags(forceMask, KeyEvent.META_SHIFT_ON)) {
                    modifiers |= KeyEvent.META_SHIFT_ON;
                    super.keyDown2(eventTime, 0, KeyEvent.KEYCODE_SHIFT_LEFT, modifiers, 0, -1);
                }
                return modifiers;
            }
            // Releases the forced modifiers in the reverse order, Shift, Meta, Alt, Ctrl, with
            // each key-up carrying only the flags still held after it.
            private void releaseModifiers(long eventTime, int modifiers, int forceMask) {
                if (hasFlags(forceMask, KeyEvent.META_SHIFT_ON)) {
                    modifiers &= ~KeyEvent.META_SHIFT_ON;
                    super.keyUp2(eventTime, 0, KeyEvent.KEYCODE_SHIFT_LEFT, modifiers, 0, -1);
                }
                if (hasFlags(forceMask, KeyEvent.META_META_ON)) {
                    modifiers &= ~KeyEvent.META_META_ON;
                    super.keyUp2(eventTime, 0, KeyEvent.KEYCODE_META_LEFT, modifiers, 0, -1);
                }
                if (hasFlags(forceMask, KeyEvent.META_ALT_ON)) {
                    modifiers &= ~KeyEvent.META_ALT_ON;
                    super.keyUp2(eventTime, 0, KeyEvent.KEYCODE_ALT_LEFT, modifiers, 0, -1);
                }
                if (hasFlags(forceMask, KeyEvent.META_CTRL_ON)) {
                    modifiers &= ~KeyEvent.META_CTRL_ON;
                    super.keyUp2(eventTime, 0, KeyEvent.KEYCODE_CTRL_LEFT, modifiers, 0, -1);
                }
            }
            // Flips the character's case only when Shift is among the forced flags, so 'a' becomes
            // 'A' and 'A' becomes 'a'; the Character methods return characters without case
            // unchanged.
            private int applyShiftCase(int unicode, int flag){
                if(!hasFlags(flag, KeyEvent.META_SHIFT_ON)){
                    return unicode;
                }
                if(Character.isUpperCase(unicode)){
                    return Character.toLowerCase(unicode);
                }
                return  Character.toUpperCase(unicode);
            }
            @Override
            public void keyUp2(long eventTime, int deviceId, int keyCode, int modifiers, int unicode, int repeatCount) {
                // The key-up is forwarded first and the forced modifiers are released after it, so
                // they stay down for the whole key. Those releases reach withStickyRelease, which
                // clears any modifier that is not locked.
                int forceMask = state.active & ~modifiers;
                modifiers |= forceMask;
                unicode =applyShiftCase(unicode,forceMask);
                super.keyUp2(eventTime, deviceId, keyCode, modifiers, unicode, repeatCount);
                releaseModifiers(eventTime, modifiers, forceMask);
            }

            @Override
            public boolean mouseDown2(long eventTime, int modifiers, float x, float y, int buttonMask) {
                // Presses the missing modifiers before the button goes down; there is no character
                // to adjust.
                int forceMask = state.active & ~modifiers;
                modifiers = pressMissingModifiers(eventTime, modifiers, forceMask);
                return super.mouseDown2(eventTime, modifiers, x, y, buttonMask);
            }

            @Override
            public void keyDown2(long eventTime, int deviceId, int keyCode, int modifiers, int unicode, int repeatCount) {
                int forceMask = state.active & ~modifiers;
                modifiers = pressMissingModifiers(eventTime, modifiers, forceMask);
                unicode =applyShiftCase(unicode,forceMask);
                super.keyDown2(eventTime, deviceId, keyCode, modifiers, unicode, repeatCount);
            }

            @Override
            public void keyPress2(long eventTime, int modifiers, int unicode, int repeatCount) {
                // Only the flags and case are adjusted; no modifier key events are sent here,
                // because keyDown2 and keyUp2 produce them.
                int forceMask = state.active & ~modifiers;
                modifiers |= forceMask;
                unicode =applyShiftCase(unicode,forceMask);
                super.keyPress2(eventTime, modifiers, unicode, repeatCount);
            }

            @Override
            public boolean mouseUp2(long eventTime, int modifiers, float x, float y, int buttonMask) {
                // Same order as keyUp2: the button comes up first, then the forced modifiers are
                // released.
                int forceMask = state.active & ~modifiers;
                modifiers |= forceMask;
                boolean mouseUp = super.mouseUp2(eventTime, modifiers, x, y, buttonMask);
                releaseModifiers(eventTime, modifiers, forceMask);
                return mouseUp;
            }
        };
    }

    /**
     * Shows a button only when its mask bit is in modifiers; for example, modifiers 16 | 1 shows
     * keyCtrl and keyAlt and hides every other listed view. toolbar must not be null.
     */
    public static void updateVisibility(View toolbar, long modifiers) {
        for (ModifierKey modifier : modifierKeys) {
            View btn = toolbar.findViewById(ModifierKey.getViewId(modifier));
            btn.setVisibility((ModifierKey.getMask(modifier) & modifiers) != 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getAsInt() {
        return state.getAsInt();
    }

    /* Modifier flags that are currently active, and those that stay locked. */
    private static class ModifierState implements IntValue {
        int active;
        int sticky;

        @Override
        public int getAsInt() {
            // Combined bits of both sets, as returned through the outer getAsInt.
            return sticky | active;
        }
    }
    
    /**
     * Button table read by the constructor and updateVisibility; each entry is a mask, a view id,
     * then key code and unicode pairs.
     */
    private static ModifierKey[] modifierKeys;
    
    static {
        // Multi-pair entries press keys in the listed order; for example, keyCtrlC sends CTRL_LEFT
        // down, then C down with a press of 'c'. The keyInputSwitch code is picked from the device
        // locale once, when the class loads; if none of the three checks matches, it is 0,
        // sendSequence skips it, and the button sends nothing.
        modifierKeys = new ModifierKey[]{
                new ModifierKey(8589934592L, ViewIds.keyTab,
                        KeyEvent.KEYCODE_TAB, 9),
                new ModifierKey(1024L, ViewIds.keyEsc,
                        KeyEvent.KEYCODE_ESCAPE, 0),
                new ModifierKey(256L, ViewIds.keyDelete,
                        KeyEvent.KEYCODE_FORWARD_DEL, 0),
                new ModifierKey(2048L, ViewIds.keyF1,
                        KeyEvent.KEYCODE_F1, 0),
                new ModifierKey(4096L, ViewIds.keyF2,
                        KeyEvent.KEYCODE_F2, 0),
                new ModifierKey(8192L, ViewIds.keyF3,
                        KeyEvent.KEYCODE_F3, 0),
                new ModifierKey(16384L, ViewIds.keyF4,
                        KeyEvent.KEYCODE_F4, 0),
                new ModifierKey(32768L, ViewIds.keyF5,
                        KeyEvent.KEYCODE_F5, 0),
                new ModifierKey(65536L, ViewIds.keyF6,
                        KeyEvent.KEYCODE_F6, 0),
                new ModifierKey(131072L, ViewIds.keyF7,
                        KeyEvent.KEYCODE_F7, 0),
                new ModifierKey(262144L, ViewIds.keyF8,
                        KeyEvent.KEYCODE_F8, 0),
                new ModifierKey(524288L, ViewIds.keyF9,
                        KeyEvent.KEYCODE_F9, 0),
                new ModifierKey(1048576L, ViewIds.keyF10,
                        KeyEvent.KEYCODE_F10, 0),
                new ModifierKey(2097152L, ViewIds.keyF11,
                        KeyEvent.KEYCODE_F11, 0),
                new ModifierKey(4194304L, ViewIds.keyF12,
                        KeyEvent.KEYCODE_F12, 0),
                new ModifierKey(512L, ViewIds.keyEnd,
                        KeyEvent.KEYCODE_MOVE_END, 0),
                new ModifierKey(8388608L, ViewIds.keyHome,
                        KeyEvent.KEYCODE_MOVE_HOME, 0),
                new ModifierKey(16777216L, ViewIds.keyInsert,
                        KeyEvent.KEYCODE_INSERT, 0),
                new ModifierKey(33554432L, ViewIds.keyPageDown,
                        KeyEvent.KEYCODE_PAGE_DOWN, 0),
                new ModifierKey(67108864L, ViewIds.keyPageUp,
                        KeyEvent.KEYCODE_PAGE_UP, 0),
                new ModifierKey(274877906944L, ViewIds.keyBackspace,
                        KeyEvent.KEYCODE_DEL, 0),
                new ModifierKey(1099511627776L, ViewIds.keyUp,
                        KeyEvent.KEYCODE_DPAD_UP, 0),
                new ModifierKey(2199023255552L, ViewIds.keyDown,
                        KeyEvent.KEYCODE_DPAD_DOWN, 0),
                new ModifierKey(4398046511104L, ViewIds.keyLeft,
                        KeyEvent.KEYCODE_DPAD_LEFT, 0),
                new ModifierKey(8796093022208L, ViewIds.keyRight,
                        KeyEvent.KEYCODE_DPAD_RIGHT, 0),

                new ModifierKey(16L, ViewIds.keyCtrl,
                        KeyEvent.KEYCODE_CTRL_LEFT, 0, KeyEvent.KEYCODE_CTRL_RIGHT, 0),
                new ModifierKey(1L, ViewIds.keyAlt,
                        KeyEvent.KEYCODE_ALT_LEFT, 0, KeyEvent.KEYCODE_ALT_RIGHT, 0),
                new ModifierKey(34359738368L, ViewIds.keyMeta,
                        KeyEvent.KEYCODE_META_LEFT, 0, KeyEvent.KEYCODE_META_RIGHT, 0),
                new ModifierKey(1073741824L, ViewIds.keyShift,
                        KeyEvent.KEYCODE_SHIFT_LEFT, 0, KeyEvent.KEYCODE_SHIFT_RIGHT, 0),
                new ModifierKey(2L, ViewIds.keyAltTab,
                        KeyEvent.KEYCODE_ALT_LEFT, 0, KeyEvent.KEYCODE_TAB, 9),
                new ModifierKey(32L, ViewIds.keyCtrlEsc,
                        KeyEvent.KEYCODE_CTRL_LEFT, 0, KeyEvent.KEYCODE_ESCAPE, 0),

                new ModifierKey(128L, ViewIds.keyCtrlX,
                        KeyEvent.KEYCODE_CTRL_LEFT, 0, KeyEvent.KEYCODE_X, 'x'),
                new ModifierKey(4L, ViewIds.keyCtrlC,
                        KeyEvent.KEYCODE_CTRL_LEFT, 0, KeyEvent.KEYCODE_C, 'c'),

                new ModifierKey(134217728L, ViewIds.keyCtrlV, KeyEvent.KEYCODE_CTRL_LEFT, 0, KeyEvent.KEYCODE_X, 'v'),
                new ModifierKey(17179869184L, ViewIds.keyCtrlZ, KeyEvent.KEYCODE_CTRL_LEFT, 0, KeyEvent.KEYCODE_X, 'z'),
                new ModifierKey(536870912L, ViewIds.keyCtrlS, KeyEvent.KEYCODE_CTRL_LEFT, 0, KeyEvent.KEYCODE_X, 's'),
                new ModifierKey(8L, ViewIds.keyCtrlAltDel, KeyEvent.KEYCODE_CTRL_LEFT, 0, KeyEvent.KEYCODE_ALT_LEFT, 0, KeyEvent.KEYCODE_FORWARD_DEL, 0),

                new ModifierKey(4294967296L, ViewIds.keyMetaLeft,
                        KeyEvent.KEYCODE_META_LEFT, 0),
                new ModifierKey(68719476736L, ViewIds.keyAltShift,
                        KeyEvent.KEYCODE_ALT_LEFT, 0, KeyEvent.KEYCODE_SHIFT_LEFT, 0),
                new ModifierKey(64L, ViewIds.keyAltF4,
                        KeyEvent.KEYCODE_ALT_LEFT, 0, KeyEvent.KEYCODE_F4, 0),
                new ModifierKey(2147483648L, ViewIds.keyRefresh,
                        KeyEvent.KEYCODE_F5, 0),
                new ModifierKey(268435456L, ViewIds.keyReload,
                        KeyEvent.KEYCODE_F5, 0),
                new ModifierKey(137438953472L, ViewIds.keyInputSwitch,
                        PlatformUtils.isJapaneseLocale() ? KeyEvent.getMaxKeyCode() + 169 :
                                (PlatformUtils.isKoreanLocale() ? KeyEvent.KEYCODE_ALT_RIGHT :
                                        (PlatformUtils.isChineseLocale() ? KeyEvent.KEYCODE_SHIFT_LEFT : 0)),
                        0),
                new ModifierKey(549755813888L, ViewIds.keyCtrlShift,
                        KeyEvent.KEYCODE_CTRL_RIGHT, 0, KeyEvent.KEYCODE_SHIFT_RIGHT, 0, KeyEvent.KEYCODE_CTRL_LEFT, 0, KeyEvent.KEYCODE_SHIFT_LEFT, 0)
        };
    }
}
