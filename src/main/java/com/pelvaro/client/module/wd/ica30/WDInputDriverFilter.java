/*
 * Turns keyboard and mouse callbacks from the input chain into calls on a WinstationDriver. Key
 * events are mapped by ICAKeyConverter. Events with no mapping, or from seven listed virtual
 * codes, go out as scan codes. The rest go out as special-key packets, and the lock keys also
 * refresh the LED state. icaKeyPressed, set by each key event, decides whether the following
 * keyboardTyped character is sent, so a key already sent as a special key is not sent again as a
 * character. Mouse buttons are looked up in clickTypes, and releases shift that value left by one
 * bit.
 */
package com.pelvaro.client.module.wd.ica30;

import app.input.EventMapper;

import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.ClientUtil;

import app.session.input.InputDriver;

/**
 * The following class is used to intercept input from the Activity UI
 * and pass it to the winstation driver.
 */
public class WDInputDriverFilter implements InputDriver {
    private final WinstationDriver wd;

    /**
     * True only after a press of a key that has an ICA mapping, until the next key event;
     * keyboardTyped drops characters while it is set.
     */
    private boolean icaKeyPressed = false;

    public WDInputDriverFilter(WinstationDriver wd) {
        this.wd = wd;
    }

    @Override
    public void keyboardReleased(long when, int modifierKeys, int keyCode, int icaKeyCode, char uchar, int modifierKeysMask) {
        handleKeyboard(when, modifierKeys, keyCode, icaKeyCode, uchar, modifierKeysMask, false);
    }

    @Override
    public void keyboardPressed(long when, int modifierKeys, int keyCode, int icaKeyCode, char uchar, int modifierKeysMask) {
        handleKeyboard(when, modifierKeys, keyCode, icaKeyCode, uchar, modifierKeysMask, true);
    }

    /**
     * LED bits combined by getLEDFlags. Example: caps and num lock on give 0x40 | 0x20 = 0x60.
     */
    private static final byte CAPS_LOCK_FLAG = 0x40;
    private static final byte NUM_LOCK_FLAG = 0x20;
    private static final byte SCROLL_LOCK_FLAG = 0x10;

    /**
     * Last known lock states, updated only on the press of the matching lock key, from the
     * modifier bits of that event.
     */
    private boolean capsLockDown = false;
    private boolean numLockDown = false;
    private boolean scrollLockDown = false;

    /**
     * Static, so it is shared by every filter instance and can be read through
     * getIcakeyPressedFlag without a filter reference.
     */
    private static boolean icaKeyPressedFlag = false;

    public static boolean getIcakeyPressedFlag() {
        return icaKeyPressedFlag;
    }

    private byte getLEDFlags() {
        byte flags = 0;
        if (capsLockDown)
            flags |= CAPS_LOCK_FLAG;
        if (numLockDown)
            flags |= NUM_LOCK_FLAG;
        if (scrollLockDown)
            flags |= SCROLL_LOCK_FLAG;
        return flags;
    }

    /* Misc key input handling for native: */
    private void handleKeyboard(long when, int modifierKeys, int virtualKeyCode, int keyCode, char publicCharacter, int literalCharacter, boolean keyDown) {
        // The callbacks pass their keyCode as virtualKeyCode, icaKeyCode as keyCode, uchar as
        // publicCharacter and modifierKeysMask as literalCharacter, so the names here differ from
        // the callers'.
        short key;

        // First setup internal state
        key = ICAKeyConverter.getICAKey(keyCode, publicCharacter, literalCharacter);
        // These seven virtual codes take the scan-code path even when ICAKeyConverter returns a
        // key for them; 0xffff means there is no mapping.
        if (key == (short) 0xffff || virtualKeyCode == 41 || virtualKeyCode == 58 || virtualKeyCode == 69 || virtualKeyCode == 70 || virtualKeyCode == 112 || virtualKeyCode == 121 || virtualKeyCode == 123) {
            // No ICA key for this event: send it as a scan code
            icaKeyPressed = false;

            // A zero virtual code sends nothing, although icaKeyPressed has still been cleared.
            if (virtualKeyCode != 0) {
                boolean pressed = true;
                if (keyDown) {
                    pressed = true;
                } else {
                    pressed = false;
                }
                wd.writePacketKeyboardScanCode(
                        virtualKeyCode,
                        pressed);
            }
            return;
        } else {
            icaKeyPressed = keyDown;

            // Keys whose state is published through getIcakeyPressedFlag()
            if (key == 4 || key == 51 || key == 8 || key == 53 || key == 64 || key == 65) {
                // Only the six listed keys change the static flag, on both press and release.
                icaKeyPressedFlag = keyDown;
            }

            if (key == 10) {
                // Caps lock
                if (keyDown) {
                    // Lock LEDs are refreshed only on press, from the state bit in modifierKeys;
                    // the release sends nothing.
                    capsLockDown = EventMapper.hasFlag(modifierKeys, 1048576);
                    wd.writePacketSetLed(getLEDFlags());
                }
            } else if (key == 21) {
                // Scroll lock
                if (keyDown) {
                    scrollLockDown = EventMapper.hasFlag(modifierKeys, 4194304);
                    wd.writePacketSetLed(getLEDFlags());
                }
            } else if (key == 37) {
                // Num lock
                if (wd.isNumLockCorrection()) {
                    // With num-lock correction, the key itself is also forwarded on both press and
                    // release, before the LED update.
                    wd.writeSpecialKey(key, keyDown);
                }
                if (keyDown) {
                    numLockDown = EventMapper.hasFlag(modifierKeys, 2097152);
                    wd.writePacketSetLed(getLEDFlags());
                }
            } else if (key == -3) {
                // Key -3 is forwarded as special key 69 only when ClientUtil accepts the keyboard
                // layout; otherwise it is dropped.
                String decision = wd.getmKeyboardLayout();
                if (ClientUtil.isJapaneseServerImeOnly(decision)) {
                    wd.writeSpecialKey((short) 69, keyDown);
                }
            } else {
                // -2 becomes 10 only here, after the caps-lock branch has already been tested, so
                // it is sent as key 10 without touching the LED state.
                if (key == -2)
                    key = 10;
                // For keys that need special processing, the press sends a full down-up pair and
                // the release is ignored.
                if (ICAKeyConverter.needSpecialProcess(keyCode)) {
                    if (keyDown) {
                        wd.writeSpecialKeyUpDown(key);
                    }
                } else {
                    wd.writeSpecialKey(key, keyDown);
                }
            }
        }
    }

    @Override
    public void keyboardTyped(long when, int modifierKeys, char publicCharacter, int literalCharacter) {
        if (!icaKeyPressed && !PlatformUtils.isInvalidChar(publicCharacter)) {
            // keyDown is true only when literalCharacter is 100; writeCharacterKey then picks a
            // single event or a down-up pair.
            wd.writeCharacterKey(publicCharacter, (literalCharacter == 100));
        }
    }

    /**
     * Indexed by the button argument paramInt1, so only 0 to 4 are valid; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    static private final int[] clickTypes = {2, 32, 8, 2, 8};

    @Override
    public void mouseButtonPressed(long paramLong, int paramInt1,
                                   int paramInt2, int paramInt3,
                                   int absScreenX,
                                   int absScreenY,
                                   boolean isPopupTrigger) {
        int display = 0;
        short clickType = (short) clickTypes[paramInt1];

        switch (paramInt1) {
            // Buttons 3 and 4 go through the extended call with a zero extra value instead of
            // submitMouseData.
            case 4:
                wd.submitExtendedMouseData(absScreenX, absScreenY, clickType, (short) 0);
                return;
            case 3:
                wd.submitExtendedMouseData(absScreenX, absScreenY, clickType, (short) 0);
                return;
            default:
                // A click count of 2 sets bit 0x80. Example: a double-click of button 0 sends 2 |
                // 0x80 = 130.
                if (paramInt3 == 2) {
                    // Double click
                    clickType |= 0x80;
                }
                wd.submitMouseData(absScreenX, absScreenY, clickType | display);
        } // switch

    }

    @Override
    public void mouseButtonReleased(long paramLong, int paramInt1,
                                    int paramInt2, int paramInt3,
                                    int absScreenX,
                                    int absScreenY,
                                    boolean isPopupTrigger) {

        short clickType = (short) clickTypes[paramInt1];
        switch (paramInt1) {
            default:
                // Shift to create up value
                clickType <<= 1;
                wd.submitMouseData(absScreenX, absScreenY, clickType);
                break;
            case 3:
                wd.submitExtendedMouseData(absScreenX, absScreenY, clickType << 1, (short) 0);
                break;
            case 4:
                wd.submitExtendedMouseData(absScreenX, absScreenY, clickType << 1, (short) 0);
        } // switch
    }

    @Override
    public void mouseMotionMoved(long when, int modifierKeys, int clickCount, int absScreenX, int absScreenY, boolean dragged) {
        // Motion always sends action code 1, whether or not the pointer is dragged.
        wd.submitMouseData(absScreenX, absScreenY, 1);
    }

    @Override
    public void mouseWheelMoved(long when, int absScreenX, int absScreenY, int wheelRotation) {
        // The wheel rotation is truncated to a short and sent with code 32, the same value
        // clickTypes holds for button 1.
        wd.submitExtendedMouseData(absScreenX, absScreenY, 32, (short) wheelRotation);
    }

}
