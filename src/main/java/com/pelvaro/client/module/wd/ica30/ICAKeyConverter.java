/*
 * Translates an Android key code into the ICA key code sent to the host, returning NOT_ICAKEY (-1)
 * when the key has no ICA equivalent. getICAKey first passes through codes that already carry an
 * ICA value shifted above Android's largest key code. It then checks Enter, Tab and Backspace and
 * finally walks a chain of nested switches. Every case in that chain is a distinct Android KEYCODE
 * value, so the order of nesting does not change the result. The unicode and extra arguments are
 * never read.
 */
package com.pelvaro.client.module.wd.ica30;

import android.view.KeyEvent;

public class ICAKeyConverter {
    /**
     * Codes at or above KeyEvent.getMaxKeyCode() plus this offset are taken as ICA codes shifted
     * past the Android range; getICAKey subtracts the literal 100, which equals this constant, and
     * then the maximum.
     */
    public static final int CITRIX_KEY_OFFSET = 100;
    /**
     * ICA codes do not follow Android's order: keypad add, subtract and decimal sit at 32 to 34,
     * divide at 52 and multiply at 7.
     */
    public static final short ICA_ADD = (short) 33;
    public static final short ICA_ALT = (short) 8;
    public static final short ICA_BACK_SPACE = (short) 1;
    public static final short ICA_CAPS_LOCK = (short) 10;
    public static final short ICA_CONTROL = (short) 4;
    public static final short ICA_DECIMAL = (short) 34;
    public static final short ICA_DELETE = (short) 57;
    public static final short ICA_DIVIDE = (short) 52;
    public static final short ICA_DOWN_KEY = (short) 62;
    /**
     * Negative like NOT_ICAKEY, so these cannot collide with a shifted code from the first branch
     * of getICAKey, which is always zero or more.
     */
    public static final short ICA_EISU = (short) -2;
    public static final short ICA_END = (short) 58;
    public static final short ICA_ENTER = (short) 3;
    public static final short ICA_ESCAPE = (short) 0;
    /**
     * F1 to F10 take 11 to 20 in order, but F11 and F12 continue at 35 and 36.
     */
    public static final short ICA_F1 = (short) 11;
    public static final short ICA_F10 = (short) 20;
    public static final short ICA_F11 = (short) 35;
    public static final short ICA_F12 = (short) 36;
    public static final short ICA_F2 = (short) 12;
    public static final short ICA_F3 = (short) 13;
    public static final short ICA_F4 = (short) 14;
    public static final short ICA_F5 = (short) 15;
    public static final short ICA_F6 = (short) 16;
    public static final short ICA_F7 = (short) 17;
    public static final short ICA_F8 = (short) 18;
    public static final short ICA_F9 = (short) 19;
    public static final short ICA_HANKAKU = (short) 69;
    public static final short ICA_HENKAN = (short) 71;
    public static final short ICA_HIRAGANA = (short) 72;
    public static final short ICA_HOME = (short) 55;
    public static final short ICA_INPUT_ON_OFF = (short) -3;
    public static final short ICA_INSERT = (short) 54;
    public static final short ICA_LEFT_KEY = (short) 61;
    public static final short ICA_MUHENKAN = (short) 70;
    public static final short ICA_MULTIPLY = (short) 7;
    /**
     * Keypad digits are numbered by keypad row from the top: 7, 8 and 9 get 22 to 24, then 4, 5
     * and 6 get 25 to 27, then 1, 2 and 3 get 28 to 30, and 0 gets 31, so Android NUMPAD_7 (151)
     * maps to 22.
     */
    public static final short ICA_NUMPAD0 = (short) 31;
    public static final short ICA_NUMPAD1 = (short) 28;
    public static final short ICA_NUMPAD2 = (short) 29;
    public static final short ICA_NUMPAD3 = (short) 30;
    public static final short ICA_NUMPAD4 = (short) 25;
    public static final short ICA_NUMPAD5 = (short) 26;
    public static final short ICA_NUMPAD6 = (short) 27;
    public static final short ICA_NUMPAD7 = (short) 22;
    public static final short ICA_NUMPAD8 = (short) 23;
    public static final short ICA_NUMPAD9 = (short) 24;
    public static final short ICA_NUMPAD_ENTER = (short) 50;
    public static final short ICA_NUM_LOCK = (short) 37;
    public static final short ICA_PAGE_DOWN = (short) 59;
    public static final short ICA_PAGE_UP = (short) 56;
    public static final short ICA_PAUSE = (short) 67;
    public static final short ICA_PRINTSCREEN = (short) 68;
    /**
     * Right-hand modifiers have codes of their own (right Shift 6, right Control 51, right Alt 53,
     * right Windows 65), separate from the left ones.
     */
    public static final short ICA_RIGHT_ALT = (short) 53;
    public static final short ICA_RIGHT_CONTROL = (short) 51;
    public static final short ICA_RIGHT_KEY = (short) 63;
    public static final short ICA_RIGHT_SHIFT = (short) 6;
    public static final short ICA_RIGHT_WINDOWS = (short) 65;
    public static final short ICA_SCROLL_LOCK = (short) 21;
    public static final short ICA_SHIFT = (short) 5;
    public static final short ICA_SUBTRACT = (short) 32;
    public static final short ICA_TAB = (short) 2;
    public static final short ICA_UP_KEY = (short) 60;
    public static final short ICA_WINDOWS = (short) 64;
    /**
     * Returned for any Android key code that none of the checks in getICAKey match.
     */
    public static final short NOT_ICAKEY = (short) -1;

    public static short getICAKey(int createrKey, char unicode, int extra) {
        // Example: with M as KeyEvent.getMaxKeyCode(), a code of M + 103 becomes (M + 103 - 100) -
        // M = 3, ICA_ENTER; any code below M + 100 falls through to the Android mappings.
        if (createrKey >= KeyEvent.getMaxKeyCode() + CITRIX_KEY_OFFSET) {
            return (short) ((createrKey - 100) - KeyEvent.getMaxKeyCode());
        }
        // 66 is KEYCODE_ENTER, 61 KEYCODE_TAB and 67 KEYCODE_DEL, the Android backspace key, all
        // checked before the switch chain.
        if (createrKey == 66) {
            return ICA_ENTER;
        }
        if (createrKey == 61) {
            return ICA_TAB;
        }
        if (createrKey == 67) {
            return ICA_BACK_SPACE;
        }
        switch (createrKey) {
            // 19 to 22 are the D-pad arrows, and 23, the D-pad centre, is sent as Enter, so two
            // Android codes yield ICA_ENTER.
            case 22:
                return ICA_RIGHT_KEY;
            case 19:
                return ICA_UP_KEY;
            case 20:
                return ICA_DOWN_KEY;
            case 21:
                return ICA_LEFT_KEY;
            case 23:
                return ICA_ENTER;
            // 59 and 60 are left and right Shift; 57 and 58 in the next switch are left and right
            // Alt.
            case 59:
                return ICA_SHIFT;
            case 60:
                return ICA_RIGHT_SHIFT;
            default:
                switch (createrKey) {
                    case 57:
                        return ICA_ALT;
                    case 58:
                        return ICA_RIGHT_ALT;
                    default:
                        switch (createrKey) {
                            // 92 and 93 are KEYCODE_PAGE_UP and KEYCODE_PAGE_DOWN.
                            case 92:
                                return ICA_PAGE_UP;
                            case 93:
                                return ICA_PAGE_DOWN;
                            default:
                                switch (createrKey) {
                                    // 111 is Escape and 112 is KEYCODE_FORWARD_DEL, the
                                    // forward-deleting key, which becomes ICA_DELETE rather than
                                    // backspace.
                                    case 111:
                                        return ICA_ESCAPE;
                                    case 112:
                                        return ICA_DELETE;
                                    // 113 to 118 cover left and right Control, Caps Lock, Scroll
                                    // Lock, and left and right Meta, which map to the two Windows
                                    // keys.
                                    case 113:
                                        return ICA_CONTROL;
                                    case 114:
                                        return ICA_RIGHT_CONTROL;
                                    case 115:
                                        return ICA_CAPS_LOCK;
                                    case 116:
                                        return ICA_SCROLL_LOCK;
                                    case 117:
                                        return ICA_WINDOWS;
                                    case 118:
                                        return ICA_RIGHT_WINDOWS;
                                    default:
                                        switch (createrKey) {
                                            // 120 is KEYCODE_SYSRQ, sent as Print Screen, 121 is
                                            // KEYCODE_BREAK, sent as Pause, and 122 to 124 are
                                            // KEYCODE_MOVE_HOME, KEYCODE_MOVE_END and
                                            // KEYCODE_INSERT.
                                            case 120:
                                                return ICA_PRINTSCREEN;
                                            case 121:
                                                return ICA_PAUSE;
                                            case 122:
                                                return ICA_HOME;
                                            case 123:
                                                return ICA_END;
                                            case 124:
                                                return ICA_INSERT;
                                            default:
                                                switch (createrKey) {
                                                    // 131 to 142 are F1 to F12 and 143 is Num Lock,
                                                    // mapped one by one because the ICA function-key
                                                    // codes jump after F10.
                                                    case 131:
                                                        return ICA_F1;
                                                    case 132:
                                                        return ICA_F2;
                                                    case 133:
                                                        return ICA_F3;
                                                    case 134:
                                                        return ICA_F4;
                                                    case 135:
                                                        return ICA_F5;
                                                    case 136:
                                                        return ICA_F6;
                                                    case 137:
                                                        return ICA_F7;
                                                    case 138:
                                                        return ICA_F8;
                                                    case 139:
                                                        return ICA_F9;
                                                    case 140:
                                                        return ICA_F10;
                                                    case 141:
                                                        return ICA_F11;
                                                    case 142:
                                                        return ICA_F12;
                                                    case 143:
                                                        return ICA_NUM_LOCK;
                                                    // 144 to 153 are KEYCODE_NUMPAD_0 to
                                                    // KEYCODE_NUMPAD_9 in ascending digit order, while
                                                    // the ICA codes follow keypad rows, so each digit
                                                    // needs its own case rather than an offset.
                                                    case 144:
                                                        return ICA_NUMPAD0;
                                                    case 145:
                                                        return ICA_NUMPAD1;
                                                    case 146:
                                                        return ICA_NUMPAD2;
                                                    case 147:
                                                        return ICA_NUMPAD3;
                                                    case 148:
                                                        return ICA_NUMPAD4;
                                                    case 149:
                                                        return ICA_NUMPAD5;
                                                    case 150:
                                                        return ICA_NUMPAD6;
                                                    case 151:
                                                        return ICA_NUMPAD7;
                                                    case 152:
                                                        return ICA_NUMPAD8;
                                                    case 153:
                                                        return ICA_NUMPAD9;
                                                    // 154 to 158 are the keypad divide, multiply,
                                                    // subtract, add and decimal-point keys.
                                                    case 154:
                                                        return ICA_DIVIDE;
                                                    case 155:
                                                        return ICA_MULTIPLY;
                                                    case 156:
                                                        return ICA_SUBTRACT;
                                                    case 157:
                                                        return ICA_ADD;
                                                    case 158:
                                                        return ICA_DECIMAL;
                                                    default:
                                                        // 211 is KEYCODE_ZENKAKU_HANKAKU, 213
                                                        // KEYCODE_MUHENKAN and 214 KEYCODE_HENKAN, and 160
                                                        // is KEYCODE_NUMPAD_ENTER, which keeps an ICA code
                                                        // separate from the main Enter key.
                                                        int keyCreatUnicode = createrKey;
                                                        if (keyCreatUnicode == 211) {
                                                            return ICA_HANKAKU;
                                                        }
                                                        if (keyCreatUnicode == 213) {
                                                            return ICA_MUHENKAN;
                                                        }
                                                        if (keyCreatUnicode == 214) {
                                                            return ICA_HENKAN;
                                                        }
                                                        if (keyCreatUnicode == 160) {
                                                            return ICA_NUMPAD_ENTER;
                                                        }
                                                        // Any other code ends here, including every plain
                                                        // letter or digit key.
                                                        return NOT_ICAKEY;
                                                }
                                        }
                                }
                        }
                }
        }
    }

    /**
     * Returns false for every code, whatever kreateCode is.
     */
    public static boolean needSpecialProcess(int kreateCode) {
        return false;
    }
}
