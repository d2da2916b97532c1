/*
 * Turns taps on an on-screen row of extra keys (function keys, arrows, modifiers and shortcut
 * combinations) into keyDown, keyPress and keyUp calls on an IAndroidHidDispatcher. create stacks
 * two wrappers in front of the given hid: modifierFilter, which surrounds each key and mouse event
 * with presses and releases of the modifiers held on screen, and latchFilter beneath it, which
 * holds back key-ups of latched modifiers and unpresses single-use modifier buttons once used. One
 * ModifierFlags instance is shared by the button listeners, both wrappers and getAsInt. update
 * shows or hides buttons from a bit mask of KEY_ constants.
 */
package com.pelvaro.client.gui.extendedkeyboard;

import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.io.hid.IAndroidHidDispatcher;
import com.pelvaro.client.util.CtxIntSupplier;

/**
 * Calls made on this object itself pass into the modifierFilter/latchFilter chain built by create,
 * so outside key events are decorated with on-screen modifiers just like the button events.
 */
public class EKeyboard extends IAndroidHidDispatcher.PassThroughIAndroidHidDispatcher implements CtxIntSupplier {

    // +++++ member fields +++++
    private final ModifierFlags m_modifierFlags;

    /**
     * Reports the union of momentary and latched on-screen modifiers as KeyEvent META_ flags, for
     * example META_CTRL_ON | META_SHIFT_ON while both buttons are engaged.
     */
    @Override
    public int getAsInt() {
        return m_modifierFlags.getAsInt();
    }

    // +++++ helper classes and enums +++++

    private static class Key {
        /**
         * m_keyid is this key's single visibility bit from the KEY_ constants, and m_viewid is the
         * id of the button it is bound to.
         */
        private final long m_keyid;
        private final int m_viewid;
        /**
         * Flat list of (key code, Unicode char) pairs, so the length is always even; a pair whose
         * key code is 0 is skipped when sending.
         */
        private final int[] m_keyCodes;

        private Key(long keyid, int viewid, int... keyCodes) {
            m_keyid = keyid;
            m_viewid = viewid;
            m_keyCodes = keyCodes;
        }

        /**
         * Presses every pair in the range in order, with a keyPress after each keyDown, and then
         * releases them in reverse, so Ctrl then X is let go as X then Ctrl. Flags are always sent
         * as 0 because the surrounding filters add any held modifiers.
         */
        private void sendCodes(IAndroidHidDispatcher hid, long eventTime, int start, int length) {
            // if we have a list of keys, we don't want to present the modifiers to the caller
            int i;

            for (i = start; i < (start + length); i += 2) {
                if (m_keyCodes[i] != 0) {
                    hid.keyDown(eventTime, m_keyCodes[i], 0, m_keyCodes[i + 1], -1);
                    hid.keyPress(eventTime, 0, m_keyCodes[i + 1], -1);
                }
            }

            // The release walk starts at the last pair of the range, which is why it begins at
            // (start + length) - 2 and steps back by two.
            for (i = (start + length) - 2; i >= 0; i -= 2) {
                if (m_keyCodes[i] != 0) hid.keyUp(eventTime, m_keyCodes[i], 0, m_keyCodes[i + 1], -1);
            }
        }

        private void sendCodesForCompositeKey(IAndroidHidDispatcher hid, long eventTime) {
            this.sendCodes(hid, eventTime, 0, m_keyCodes.length);
        }

        /**
         * The pair list is split in halves: when the button is not yet pressed the first half is
         * sent, otherwise the second. For the RTL entry with eight ints, enabled=false sends
         * indices 0 to 3 (the right Ctrl and Shift) and enabled=true starts at index 4 (the left
         * Ctrl and Shift). The returned value becomes the button's new pressed state.
         */
        private boolean sendCodesForToggleKey(IAndroidHidDispatcher hid, long eventTime, boolean enabled) {
            this.sendCodes(hid, eventTime, enabled ? m_keyCodes.length / 2 : 0, m_keyCodes.length / 2);
            return !enabled;
        }

        /**
         * Advances the modifier button through released (0), momentary (1) and latched (2): three
         * taps from 0 go 1, 2, 0. No keyDown is sent here; the modifier only reaches the host when
         * modifierFilter injects it around the next key or mouse event.
         */
        private int sendCodesForModifier(IAndroidHidDispatcher hid, long eventTime, int state, int modifierFlag, ModifierFlags modifiers) {
            state = (state + 1) % 3;
            switch (state) {
                case 0:
                    // state: released
                    modifiers.modifiers = modifiers.modifiers & ~modifierFlag;
                    // Both masks are cleared before the key-ups are sent so that
                    // latchFilter.clearModifiers no longer sees this modifier as latched and lets
                    // the key-up through; only the codes latchFilter saw pressed are forwarded.
                    modifiers.latches = modifiers.latches & ~modifierFlag;

                    for (int i = 0; i < m_keyCodes.length; i += 2) {
                        if (m_keyCodes[i] != 0) {
                            hid.keyUp(eventTime, m_keyCodes[i], 0, m_keyCodes[i + 1], -1);
                        }
                    }
                    break;

                // Latching keeps the bit set in modifiers as well, because state 2 is only reached
                // from state 1.
                case 1:
                    // state: momentary registration
                    modifiers.modifiers = modifiers.modifiers | modifierFlag;
                    break;

                case 2:
                    // state: latched registration
                    modifiers.latches = modifiers.latches | modifierFlag;
                    break;
            }

            return state;
        }
    }

    /**
     * Each KEY_ constant is one distinct bit, 0 to 43, one per entry in Keys. The 1L is needed
     * because Java masks int shift distances to five bits, so an int 1 << 38 would equal 1 << 6.
     */
    public static final long KEY_BACKSPACE = 1L << 38;
    public static final long KEY_DOWN = 1L << 41;
    public static final long KEY_UP = 1L << 40;
    public static final long KEY_RIGHT = 1L << 43;
    public static final long KEY_LEFT = 1L << 42;
    public static final long KEY_CTRL = 1L << 4;
    public static final long KEY_ALT = 1L << 0;
    public static final long KEY_WIN = 1L << 35;
    public static final long KEY_SHIFT = 1L << 30;
    public static final long KEY_ALT_TAB = 1L << 1;
    public static final long KEY_CTRL_ESC = 1L << 5;
    public static final long KEY_CUT = 1L << 7;
    public static final long KEY_COPY = 1L << 2;
    public static final long KEY_PASTE = 1L << 27;
    public static final long KEY_UNDO = 1L << 34;
    public static final long KEY_SAVE = 1L << 29;
    public static final long KEY_TAB = 1L << 33;
    public static final long KEY_ESC = 1L << 10;
    public static final long KEY_DEL = 1L << 8;
    public static final long KEY_F1 = 1L << 11;
    public static final long KEY_F2 = 1L << 12;
    public static final long KEY_F3 = 1L << 13;
    public static final long KEY_F4 = 1L << 14;
    public static final long KEY_F5 = 1L << 15;
    public static final long KEY_F6 = 1L << 16;
    public static final long KEY_F7 = 1L << 17;
    public static final long KEY_F8 = 1L << 18;
    public static final long KEY_F9 = 1L << 19;
    public static final long KEY_F10 = 1L << 20;
    public static final long KEY_F11 = 1L << 21;
    public static final long KEY_F12 = 1L << 22;
    public static final long KEY_PGDWN = 1L << 25;
    public static final long KEY_PGUP = 1L << 26;
    public static final long KEY_INSERT = 1L << 24;
    public static final long KEY_HOME = 1L << 23;
    public static final long KEY_END = 1L << 9;
    public static final long KEY_ALTF4 = 1L << 6;
    public static final long KEY_SLDSHW = 1L << 31;
    public static final long KEY_STARTMENU = 1L << 32;
    public static final long KEY_REFRESH = 1L << 28;
    public static final long KEY_IMELANGUAGE = 1L << 36;
    public static final long KEY_IMEMODE = 1L << 37;
    public static final long KEY_CTLATDL = 1L << 3;
    public static final long KEY_RTL = 1L << 39;


    public static final boolean DEFAULT_KEYBOARD_ENABLED_STATE = true;
    /**
     * Visibility mask used when nothing else is configured: ten keys, the three modifiers Ctrl,
     * Alt and Win, the clipboard and undo shortcuts, and Tab, Esc and Del.
     */
    public static final long DEFAULT_KEYBOARD_STATE = KEY_CTRL |
                                                      KEY_ALT |
                                                      KEY_WIN |
                                                      KEY_CUT |
                                                      KEY_COPY |
                                                      KEY_PASTE |
                                                      KEY_UNDO |
                                                      KEY_TAB |
                                                      KEY_ESC |
                                                      KEY_DEL;

    /**
     * Table of all 44 buttons. Modifier entries list both left and right codes so a release sends
     * both. Combination entries list their keys in press order, and the RTL entry holds two halves
     * for the toggle. Its construction calls getIMEModeCode once, when the class is loaded.
     */
    private static Key[] Keys = {
                                 new Key(KEY_TAB, R.id.btnTab, KeyEvent.KEYCODE_TAB,'\t'),
                                 new Key(KEY_ESC, R.id.btnEsc, KeyEvent.KEYCODE_ESCAPE,0),
                                 new Key(KEY_DEL, R.id.btnDel, KeyEvent.KEYCODE_FORWARD_DEL,0),
                                 new Key(KEY_F1, R.id.btnF1, KeyEvent.KEYCODE_F1,0),
                                 new Key(KEY_F2, R.id.btnF2, KeyEvent.KEYCODE_F2,0),
                                 new Key(KEY_F3, R.id.btnF3, KeyEvent.KEYCODE_F3,0),
                                 new Key(KEY_F4, R.id.btnF4, KeyEvent.KEYCODE_F4,0),
                                 new Key(KEY_F5, R.id.btnF5, KeyEvent.KEYCODE_F5,0),
                                 new Key(KEY_F6, R.id.btnF6, KeyEvent.KEYCODE_F6,0),
                                 new Key(KEY_F7, R.id.btnF7, KeyEvent.KEYCODE_F7,0),
                                 new Key(KEY_F8, R.id.btnF8, KeyEvent.KEYCODE_F8,0),
                                 new Key(KEY_F9, R.id.btnF9, KeyEvent.KEYCODE_F9,0),
                                 new Key(KEY_F10, R.id.btnF10, KeyEvent.KEYCODE_F10,0),
                                 new Key(KEY_F11, R.id.btnF11, KeyEvent.KEYCODE_F11,0),
                                 new Key(KEY_F12, R.id.btnF12, KeyEvent.KEYCODE_F12,0),
                                 new Key(KEY_END, R.id.btnEnd, KeyEvent.KEYCODE_MOVE_END,0),
                                 new Key(KEY_HOME, R.id.btnHome, KeyEvent.KEYCODE_MOVE_HOME,0),
                                 new Key(KEY_INSERT, R.id.btnInsert, KeyEvent.KEYCODE_INSERT,0),
                                 new Key(KEY_PGDWN, R.id.btnPgDown, KeyEvent.KEYCODE_PAGE_DOWN,0),
                                 new Key(KEY_PGUP, R.id.btnPgUp, KeyEvent.KEYCODE_PAGE_UP,0),
                                 new Key(KEY_BACKSPACE, R.id.btnBackspace, KeyEvent.KEYCODE_DEL,0),
                                 new Key(KEY_UP, R.id.btnUpKey, KeyEvent.KEYCODE_DPAD_UP,0),
                                 new Key(KEY_DOWN, R.id.btnDownKey, KeyEvent.KEYCODE_DPAD_DOWN,0),
                                 new Key(KEY_LEFT, R.id.btnLeftKey, KeyEvent.KEYCODE_DPAD_LEFT,0),
                                 new Key(KEY_RIGHT, R.id.btnRightKey, KeyEvent.KEYCODE_DPAD_RIGHT,0),
                                 new Key(KEY_CTRL, R.id.btnCtrl, KeyEvent.KEYCODE_CTRL_LEFT,0, KeyEvent.KEYCODE_CTRL_RIGHT,0),
                                 new Key(KEY_ALT, R.id.btnAlt, KeyEvent.KEYCODE_ALT_LEFT,0, KeyEvent.KEYCODE_ALT_RIGHT,0),
                                 new Key(KEY_WIN, R.id.btnWin, KeyEvent.KEYCODE_META_LEFT,0, KeyEvent.KEYCODE_META_RIGHT,0),
                                 new Key(KEY_SHIFT, R.id.btnShift, KeyEvent.KEYCODE_SHIFT_LEFT,0, KeyEvent.KEYCODE_SHIFT_RIGHT,0),
                                 new Key(KEY_ALT_TAB, R.id.btnAltTab, KeyEvent.KEYCODE_ALT_LEFT,0, KeyEvent.KEYCODE_TAB,'\t'),
                                 new Key(KEY_CTRL_ESC, R.id.btnCtrlEsc, KeyEvent.KEYCODE_CTRL_LEFT,0, KeyEvent.KEYCODE_ESCAPE,0),
                                 new Key(KEY_CUT, R.id.btnCut, KeyEvent.KEYCODE_CTRL_LEFT,0, KeyEvent.KEYCODE_X,'x'),
                                 new Key(KEY_COPY, R.id.btnCopy, KeyEvent.KEYCODE_CTRL_LEFT,0, KeyEvent.KEYCODE_C,'c'),
                                 new Key(KEY_PASTE, R.id.btnPaste, KeyEvent.KEYCODE_CTRL_LEFT,0, KeyEvent.KEYCODE_X,'v'),
                                 new Key(KEY_UNDO, R.id.btnUndo, KeyEvent.KEYCODE_CTRL_LEFT,0, KeyEvent.KEYCODE_X,'z'),
                                 new Key(KEY_SAVE, R.id.btnSave, KeyEvent.KEYCODE_CTRL_LEFT,0, KeyEvent.KEYCODE_X,'s'),
                                 new Key(KEY_CTLATDL, R.id.btnCtrlAltDel, KeyEvent.KEYCODE_CTRL_LEFT,0, KeyEvent.KEYCODE_ALT_LEFT,0, KeyEvent.KEYCODE_FORWARD_DEL,0),
                                 new Key(KEY_STARTMENU, R.id.btnStartMenu, KeyEvent.KEYCODE_META_LEFT,0),

                                 new Key(KEY_IMELANGUAGE, R.id.btnIMELanguage, KeyEvent.KEYCODE_ALT_LEFT,0, KeyEvent.KEYCODE_SHIFT_LEFT,0),
                                 new Key(KEY_ALTF4, R.id.btnAltF4, KeyEvent.KEYCODE_ALT_LEFT,0, KeyEvent.KEYCODE_F4,0),
                                 new Key(KEY_SLDSHW, R.id.btnSlideShow, KeyEvent.KEYCODE_F5,0),
                                 new Key(KEY_REFRESH, R.id.btnRefresh, KeyEvent.KEYCODE_F5,0),
                                 new Key(KEY_IMEMODE, R.id.btnIMEMode, getIMEModeCode(),0),
                                 new Key(KEY_RTL, R.id.btnRTL, KeyEvent.KEYCODE_CTRL_RIGHT,0, KeyEvent.KEYCODE_SHIFT_RIGHT,0, KeyEvent.KEYCODE_CTRL_LEFT,0, KeyEvent.KEYCODE_SHIFT_LEFT,0)
    };

    /**
     * Every button in Keys must exist in the given view, since findViewById's result is used
     * without a null check; a key whose bit is clear in kmap is set to GONE and so takes no layout
     * space.
     */
    public static void update(View view, long kmap) {
        for (Key key : Keys) {
            final View vkey = view.findViewById(key.m_viewid);
            vkey.setVisibility(((key.m_keyid & kmap) != 0) ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * Only the RTL button toggles; every other key is either a modifier or a one-shot combination.
     */
    private static boolean isToggleKey(int viewId) {
        return viewId == R.id.btnRTL;
    }

    /**
     * Returns 0 for any button that is not Ctrl, Alt, Win or Shift, which the constructor uses to
     * tell modifier buttons from the rest.
     */
    private static int getModifierByViewId(int viewid) {
        return viewid == R.id.btnCtrl ? KeyEvent.META_CTRL_ON :
                   (viewid == R.id.btnAlt ? KeyEvent.META_ALT_ON :
                       (viewid == R.id.btnWin ? KeyEvent.META_META_ON :
                           (viewid == R.id.btnShift ? KeyEvent.META_SHIFT_ON :
                               0)));
    }

    /**
     * Inverse of getModifierByViewId for a single flag; a combined or unknown flag gives view id
     * 0.
     */
    private static int getViewIdByModifier(int modifier) {
        int viewId = 0;
        switch (modifier) {
            case KeyEvent.META_CTRL_ON:
                viewId = R.id.btnCtrl;
                break;
            case KeyEvent.META_ALT_ON:
                viewId = R.id.btnAlt;
                break;
            case KeyEvent.META_META_ON:
                viewId = R.id.btnWin;
                break;
            case KeyEvent.META_SHIFT_ON:
                viewId = R.id.btnShift;
                break;
        }
        return viewId;
    }

    // +++++ constructor +++++

    private EKeyboard(@NonNull IAndroidHidDispatcher hid, @NonNull final ModifierFlags modifierFlags, @NonNull final Runnable onClickAction, View view) {
        // The hid received here is the filter chain from create, and the listeners below also send
        // through it, so button events get the same modifier handling.
        super(hid);

        m_modifierFlags = modifierFlags;

        // try to connect the controls
        if (view != null) {
            final Context c = view.getContext();
            // The detector only gives haptic feedback, a 40 ms vibration on tap and on long press;
            // it is fed touches from the modifier and toggle buttons, not from the click-driven
            // keys.
            final GestureDetector gd = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
                private final Vibrator m_vibrator = (Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE);

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    m_vibrator.vibrate(40);
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    m_vibrator.vibrate(40);
                }
            });

            for (final Key key : Keys) {
                final int viewid = key.m_viewid;
                final View vkey = view.findViewById(viewid);
                final int modifierFlag = getModifierByViewId(viewid);

                // Modifier and toggle buttons use touch listeners that return true, so Android
                // never runs the button's own touch handling and the pressed look stays under this
                // code's control as a state indicator.
                if (modifierFlag != 0) {
                    vkey.setOnTouchListener(new View.OnTouchListener() {
                        // The listener's own copy of this button's cycle position, 0 to 2.
                        private int state = 0;
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            gd.onTouchEvent(event);
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                // latchFilter unpresses a momentary modifier once it has been
                                // used, so a cleared pressed state with a nonzero state means the
                                // state is stale. Example: tap Ctrl (state 1), type C, tap Ctrl
                                // again: the state resets to 0 and advances to 1 instead of
                                // latching at 2.
                                if (!v.isPressed() && state != 0) {
                                    state = 0;
                                }

                                state = key.sendCodesForModifier(hid, event.getEventTime(), state, modifierFlag, modifierFlags);
                                final Button button = (Button)v;
                                // Pressed marks momentary, green text marks latched (the button
                                // stays pressed from state 1), and released restores the normal
                                // look.
                                switch (state) {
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

                                // The caller's callback runs after the modifier state changes, so
                                // it can read the new value through getAsInt.
                                onClickAction.run();
                            }
                            return true;
                        }
                    });
                }
                else if (isToggleKey(viewid)) {
                    vkey.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            gd.onTouchEvent(event);
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                // The button's pressed state serves as the toggle memory: it
                                // selects which half of the pair list is sent and is then replaced
                                // by the inverse.
                                v.setPressed(key.sendCodesForToggleKey(hid, event.getEventTime(), v.isPressed()));
                                onClickAction.run();
                            }
                            return true;
                        }
                    });
                }
                else {
                    // Plain and combination keys use an ordinary click, so their codes go out once
                    // per completed tap and pass through modifierFilter with any held modifiers.
                    vkey.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickAction.run();
                            // The callback runs before the codes are sent, and the wall-clock time
                            // serves as the event time because a click carries no MotionEvent.
                            key.sendCodesForCompositeKey(hid, System.currentTimeMillis());
                        }
                    });
                }
            }
        }
    }

    /**
     * The four modifier flags that clearModifiers walks to find which buttons to unpress. The name
     * can match the nested class because Java keeps field and type names in separate namespaces.
     */
    private static final int[] ModifierFlags = {
        KeyEvent.META_CTRL_ON,
        KeyEvent.META_ALT_ON,
        KeyEvent.META_META_ON,
        KeyEvent.META_SHIFT_ON
    };

    /**
     * Shared modifier state: modifiers holds every engaged on-screen modifier, latched ones
     * included, and latches holds only the latched subset.
     */
    private static class ModifierFlags implements CtxIntSupplier {
        int modifiers;
        int latches;

        @Override
        public int getAsInt() { return this.modifiers | this.latches; }
    }

    /**
     * The chain is EKeyboard, then modifierFilter, then latchFilter, then hid. Modifier presses
     * injected by modifierFilter therefore pass through latchFilter, which can hold back their
     * release.
     */
    public static EKeyboard create(@NonNull IAndroidHidDispatcher hid, View view, Runnable onClickAction) {
        final ModifierFlags modifierFlags = new ModifierFlags();
        IAndroidHidDispatcher internalHid = latchFilter(hid, modifierFlags, view);
        // Without a view there are no modifier buttons, modifierFlags stays 0, and modifierFilter
        // would add nothing, so it is left out.
        if (view != null) internalHid = modifierFilter(internalHid, modifierFlags);
        return new EKeyboard(internalHid, modifierFlags, onClickAction, view);
    }

    private static IAndroidHidDispatcher modifierFilter(IAndroidHidDispatcher hid, final ModifierFlags modifierFlags) {
        return new IAndroidHidDispatcher.PassThroughIAndroidHidDispatcher(hid) {
            // helper methods
            private int addModifiers(long eventTime, int modifiers, int modifiersToAdd) {
                // Presses each requested modifier in the fixed order Ctrl, Alt, Meta, Shift, using
                // the left key, and reports the flags accumulated so far with each press. Example:
                // keyflags 0 and CTRL|SHIFT to add sends Ctrl down with CTRL, then Shift down with
                // CTRL|SHIFT, and returns CTRL|SHIFT.
                if (isModifierPressed(modifiersToAdd, KeyEvent.META_CTRL_ON)) {
                    modifiers = modifiers | KeyEvent.META_CTRL_ON;
                    super.keyDown(eventTime, KeyEvent.KEYCODE_CTRL_LEFT, modifiers, 0, -1);
                }
                if (isModifierPressed(modifiersToAdd, KeyEvent.META_ALT_ON)) {
                    modifiers = modifiers | KeyEvent.META_ALT_ON;
                    super.keyDown(eventTime, KeyEvent.KEYCODE_ALT_LEFT, modifiers, 0, -1);
                }
                if (isModifierPressed(modifiersToAdd, KeyEvent.META_META_ON)) {
                    modifiers = modifiers | KeyEvent.META_META_ON;
                    super.keyDown(eventTime, KeyEvent.KEYCODE_META_LEFT, modifiers, 0, -1);
                }
                if (isModifierPressed(modifiersToAdd, KeyEvent.META_SHIFT_ON)) {
                    modifiers = modifiers | KeyEvent.META_SHIFT_ON;
                    super.keyDown(eventTime, KeyEvent.KEYCODE_SHIFT_LEFT, modifiers, 0, -1);
                }
                return modifiers;
            }

            // Sends the key-ups with the flags left after each removal, so the last key-up,
            // Ctrl's, carries only the flags the caller passed in.
            private void removeModifiers(long eventTime, int modifiers, int modifiersToRemove) {
                // have to be removed in reverse order from the addition ordering of left->rights
                if (isModifierPressed(modifiersToRemove, KeyEvent.META_SHIFT_ON)) {
                    modifiers = modifiers & ~KeyEvent.META_SHIFT_ON;
                    super.keyUp(eventTime, KeyEvent.KEYCODE_SHIFT_LEFT, modifiers, 0, -1);
                }
                if (isModifierPressed(modifiersToRemove, KeyEvent.META_META_ON)) {
                    modifiers = modifiers & ~KeyEvent.META_META_ON;
                    super.keyUp(eventTime, KeyEvent.KEYCODE_META_LEFT, modifiers, 0, -1);
                }
                if (isModifierPressed(modifiersToRemove, KeyEvent.META_ALT_ON)) {
                    modifiers = modifiers & ~KeyEvent.META_ALT_ON;
                    super.keyUp(eventTime, KeyEvent.KEYCODE_ALT_LEFT, modifiers, 0, -1);
                }
                if (isModifierPressed(modifiersToRemove, KeyEvent.META_CTRL_ON)) {
                    modifiers = modifiers & ~KeyEvent.META_CTRL_ON;
                    super.keyUp(eventTime, KeyEvent.KEYCODE_CTRL_LEFT, modifiers, 0, -1);
                }
            }

            // Flips the case only for a Shift added from the screen, since a Shift already in the
            // caller's flags has already shaped the character; 'c' becomes 'C', and characters
            // without case come back unchanged.
            private int toggleUnicodeCase(int unicodeChar, int modifiers) {
                if (isModifierPressed(modifiers, KeyEvent.META_SHIFT_ON)) {
                    unicodeChar = Character.isUpperCase(unicodeChar)
                            ? Character.toLowerCase(unicodeChar)
                            : Character.toUpperCase(unicodeChar);
                }
                return unicodeChar;
            }

            // class members
            @Override
            public boolean mouseDown(long eventTime, int keyflags, float x, float y, int bnum) {
                // Only modifiers the caller did not already report are injected, so a mouse
                // Ctrl+click from a held Ctrl button presses Ctrl once.
                return super.mouseDown(eventTime, addModifiers(eventTime, keyflags, modifierFlags.modifiers & ~keyflags), x, y, bnum);
            }

            // Nothing is pressed here: the modifiers added at mouseDown are reported in the flags
            // and released only after the button-up has gone through.
            @Override
            public boolean mouseUp(long eventTime, int keyflags, float x, float y, int bnum) {
                // check to see if and extended keyboard key is pressed along with a mouse click, like CTRL+click multi select...
                // first for adding modifiers
                int modifiersToProcess = modifierFlags.modifiers & ~keyflags;
                keyflags = keyflags | modifiersToProcess;
                boolean result = super.mouseUp(eventTime, keyflags, x, y, bnum);

                // to follow after removing modifiers
                removeModifiers(eventTime, keyflags, modifiersToProcess);
                return result;
            }

            @Override
            public void keyPress(long eventTime, int keyflags, int unicodeChar, int rawCode) {
                // keyPress has a simpler request/response/terminated shape to it
                int modifiersToProcess = modifierFlags.modifiers & ~keyflags;
                // A keyPress carries no separate modifier presses, only the combined flags and the
                // case-adjusted character.
                super.keyPress(eventTime, keyflags | modifiersToProcess, toggleUnicodeCase(unicodeChar, modifiersToProcess), rawCode);
            }

            @Override
            public void keyDown(long eventTime, int keyCode, int keyflags, int unicodeChar, int rawCode) {
                int modifiersToProcess = modifierFlags.modifiers & ~keyflags;
                // The modifiers go down before the key, giving the host a sequence such as Ctrl
                // down, C down.
                super.keyDown(eventTime, keyCode, addModifiers(eventTime, keyflags, modifiersToProcess), toggleUnicodeCase(unicodeChar, modifiersToProcess), rawCode);
            }

            @Override
            public void keyUp(long eventTime, int keyCode, int keyflags, int unicodeChar, int rawCode) {
                int modifiersToProcess = modifierFlags.modifiers & ~keyflags;
                keyflags = keyflags | modifiersToProcess;
                super.keyUp(eventTime, keyCode, keyflags, toggleUnicodeCase(unicodeChar, modifiersToProcess), rawCode);
                // The modifiers are released after the key itself, giving C up, Ctrl up. Each
                // release then reaches latchFilter, which clears a momentary modifier from the
                // shared state.
                removeModifiers(eventTime, keyflags, modifiersToProcess);
            }
        };
    }

    private static IAndroidHidDispatcher latchFilter(IAndroidHidDispatcher hid, final ModifierFlags modifierFlags, final View view) {
        // Modifier codes this filter has seen pressed and not yet forwarded as released, one flag
        // per left and right key; a key-up is passed on only if its press was seen.
        return new IAndroidHidDispatcher.PassThroughIAndroidHidDispatcher(hid) {
            private boolean m_ctrlLeftKeyIsDown;
            private boolean m_altLeftKeyIsDown;
            private boolean m_metaLeftKeyIsDown;
            private boolean m_shiftLeftKeyIsDown;
            private boolean m_ctrlRightKeyIsDown;
            private boolean m_altRightKeyIsDown;
            private boolean m_metaRightKeyIsDown;
            private boolean m_shiftRightKeyIsDown;

            // Decides whether a modifier key-up may go on. A latched modifier is held back (false)
            // so it stays down on the host. Example: latches = CTRL, modifiers = CTRL: masking
            // leaves 0 and Ctrl's release is swallowed. If the modifier is not latched, it is
            // dropped from modifierFlags.modifiers, its button is unpressed, and the result is
            // true. Without a view the result is always true.
            private boolean clearModifiers(int modifiers) {
                boolean handleKeyUp = false;
                if (view != null && modifiers != 0) {
                    modifiers = modifiers & ~modifierFlags.latches;
                    if (modifiers != 0) {
                        modifierFlags.modifiers = modifierFlags.modifiers & ~modifiers;

                        for (int modifierFlag : ModifierFlags) {
                            if ((modifiers & modifierFlag) == modifierFlag) {
                                view.findViewById(getViewIdByModifier(modifierFlag)).setPressed(false);
                            }
                        }

                        // unlatched modifiers were released, so the keyUp may be propagated
                        handleKeyUp = true;
                    }
                } else {
                    handleKeyUp = true;
                }
                return handleKeyUp;
            }

            @Override
            public void keyDown(long eventTime, int keyCode, int keyflags, int unicodeChar, int rawCode) {
                // The press is forwarded first and then recorded; the flags only turn on here and
                // are turned off in keyUp when the release goes through.
                super.keyDown(eventTime, keyCode, keyflags, unicodeChar, rawCode);
                m_ctrlLeftKeyIsDown = m_ctrlLeftKeyIsDown || keyCode == KeyEvent.KEYCODE_CTRL_LEFT;
                m_altLeftKeyIsDown = m_altLeftKeyIsDown || keyCode == KeyEvent.KEYCODE_ALT_LEFT;
                m_metaLeftKeyIsDown = m_metaLeftKeyIsDown || keyCode == KeyEvent.KEYCODE_META_LEFT;
                m_shiftLeftKeyIsDown = m_shiftLeftKeyIsDown || keyCode == KeyEvent.KEYCODE_SHIFT_LEFT;

                m_ctrlRightKeyIsDown = m_ctrlRightKeyIsDown || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT;
                m_altRightKeyIsDown = m_altRightKeyIsDown || keyCode == KeyEvent.KEYCODE_ALT_RIGHT;
                m_metaRightKeyIsDown = m_metaRightKeyIsDown || keyCode == KeyEvent.KEYCODE_META_RIGHT;
                m_shiftRightKeyIsDown = m_shiftRightKeyIsDown || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT;
            }

            @Override
            public void keyUp(long eventTime, int keyCode, int keyflags, int unicodeChar, int rawCode) {
                // Each modifier case strips its own flag from keyflags, since that modifier is no
                // longer held once it is released.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_CTRL_LEFT:
                        if (m_ctrlLeftKeyIsDown && clearModifiers(KeyEvent.META_CTRL_ON)) {
                            m_ctrlLeftKeyIsDown = false;
                            super.keyUp(eventTime, keyCode, keyflags & ~KeyEvent.META_CTRL_ON, unicodeChar, rawCode);
                        }
                        break;
                    case KeyEvent.KEYCODE_ALT_LEFT:
                        if (m_altLeftKeyIsDown && clearModifiers(KeyEvent.META_ALT_ON)) {
                            m_altLeftKeyIsDown = false;
                            super.keyUp(eventTime, keyCode, keyflags & ~KeyEvent.META_ALT_ON, unicodeChar, rawCode);
                        }
                        break;
                    case KeyEvent.KEYCODE_META_LEFT:
                        if (m_metaLeftKeyIsDown && clearModifiers(KeyEvent.META_META_ON)) {
                            m_metaLeftKeyIsDown = false;
                            super.keyUp(eventTime, keyCode, keyflags & ~KeyEvent.META_META_ON, unicodeChar, rawCode);
                        }
                        break;
                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                        if (m_shiftLeftKeyIsDown && clearModifiers(KeyEvent.META_SHIFT_ON)) {
                            m_shiftLeftKeyIsDown = false;
                            super.keyUp(eventTime, keyCode, keyflags & ~KeyEvent.META_SHIFT_ON, unicodeChar, rawCode);
                        }
                        break;

                    case KeyEvent.KEYCODE_CTRL_RIGHT:
                        // A right-hand release is forwarded only after a right-hand press, such as
                        // from the RTL key. The right codes sent when a modifier button is
                        // released, after only the left key was injected, are dropped here.
                        if (m_ctrlRightKeyIsDown && clearModifiers(KeyEvent.META_CTRL_ON)) {
                            m_ctrlRightKeyIsDown = false;
                            super.keyUp(eventTime, keyCode, keyflags & ~KeyEvent.META_CTRL_ON, unicodeChar, rawCode);
                        }
                        break;
                    case KeyEvent.KEYCODE_ALT_RIGHT:
                        if (m_altRightKeyIsDown && clearModifiers(KeyEvent.META_ALT_ON)) {
                            m_altRightKeyIsDown = false;
                            super.keyUp(eventTime, keyCode, keyflags & ~KeyEvent.META_ALT_ON, unicodeChar, rawCode);
                        }
                        break;
                    case KeyEvent.KEYCODE_META_RIGHT:
                        if (m_metaRightKeyIsDown && clearModifiers(KeyEvent.META_META_ON)) {
                            m_metaRightKeyIsDown = false;
                            super.keyUp(eventTime, keyCode, keyflags & ~KeyEvent.META_META_ON, unicodeChar, rawCode);
                        }
                        break;
                    case KeyEvent.KEYCODE_SHIFT_RIGHT:
                        if (m_shiftRightKeyIsDown && clearModifiers(KeyEvent.META_SHIFT_ON)) {
                            m_shiftRightKeyIsDown = false;
                            super.keyUp(eventTime, keyCode, keyflags & ~KeyEvent.META_SHIFT_ON, unicodeChar, rawCode);
                        }
                        break;
                    // Non-modifier keys always pass straight through.
                    default:
                        super.keyUp(eventTime, keyCode, keyflags, unicodeChar, rawCode);
                        break;
                }
            }
        };
    }

    /**
     * True only when every bit of modifiersToTest is set; callers pass one flag at a time.
     */
    private static boolean isModifierPressed(int modifiers, int modifiersToTest) {
        return (modifiers & modifiersToTest) == modifiersToTest;
    }

    /**
     * Picks the IME mode key code from the platform language checks once, when Keys is built; the
     * 0 fallback makes sendCodes skip the pair, so the button then sends nothing.
     */
    private static int getIMEModeCode()
    {
        if (Platform.isJapanese()) {
            return KeyEvent.getMaxKeyCode()+10+KeyEvent.KEYCODE_MINUS;
        } else if (Platform.isKorean()) {
            return KeyEvent.KEYCODE_ALT_RIGHT;
        } else if (Platform.isChinese()) {
            return KeyEvent.KEYCODE_SHIFT_LEFT;
        } else {
            return 0;                             // not foreseen
        }
    }
}
