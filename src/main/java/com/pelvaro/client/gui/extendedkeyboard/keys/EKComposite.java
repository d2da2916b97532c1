/*
 * Defines fixed shortcut keys for the extended keyboard, each a static constant that pairs a view
 * id and a keyid with an anonymous action replaying a scripted sequence of events on the HID
 * dispatcher. The private constructor means these constants are the only instances, and execute
 * just forwards to the stored action. Shortcuts that combine keys press the first ICA id, tap the
 * others, then release, building each event through EKICAKey.buildKeyEvent with false for down and
 * true for up. None of the actions reads the sticky-key list, and every one returns true.
 */
package com.pelvaro.client.gui.extendedkeyboard.keys;

import android.view.KeyEvent;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.io.hid.IAndroidHidDispatcher;

import java.util.ArrayList;

/**
 * Every keyid in this file and in EKStickyKey is a distinct power of two, for example 2^39 for
 * RTLKey and 2^4 for CtrlKey. A new key that keeps this pattern needs a bit not yet used, such as
 * 2^33 or 2^38.
 */
public class EKComposite extends EKKey implements IEKAction
{
    /**
     * The scripted behaviour for this key; set once by the constructor and called by execute.
     */
    private final IEKAction m_action;

    private EKComposite(final int viewid, final long keyid, final IEKAction action)
    {
        super(viewid, keyid);
        m_action = action;
    }

    /**
     * Sends id 8 down, id 2 down, id 2 up, id 8 up, so the second id is tapped while the first is
     * held; 8 is also the id AltKey uses.
     */
    public static final EKKey AltTabKey = new EKComposite(R.id.btnAltTab, 2, new IEKAction()
    {
        @Override
        public boolean execute(IAndroidHidDispatcher hid, ArrayList<EKStickyKey> sk)
        {
            KeyEvent kd = EKICAKey.buildKeyEvent(8, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            kd = EKICAKey.buildKeyEvent(2, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            KeyEvent ku = EKICAKey.buildKeyEvent(2, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            ku = EKICAKey.buildKeyEvent(8, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            return true;
        }
    });

    /**
     * Holds id 4, the id CtrlKey uses, and sends the character 'c' with key code 0 as down, press
     * and up before releasing id 4. Cut, Paste, Save and Undo repeat this shape with 'x', 'v', 's'
     * and 'z'.
     */
    public static final EKKey CopyKey = new EKComposite(R.id.btnCopy, 4, new IEKAction()
    {
        @Override
        public boolean execute(IAndroidHidDispatcher hid, ArrayList<EKStickyKey> sk)
        {
            KeyEvent kd = EKICAKey.buildKeyEvent(4, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            // Each of these three calls reads the clock on its own, so their timestamps can
            // differ. The press call sits between down and up, unlike the ICA-id events, which
            // send only down and up.
            hid.keyDown(System.currentTimeMillis(), 0, 'c', -1);
            hid.keyPress(System.currentTimeMillis(), 0, 'c', -1);
            hid.keyUp(System.currentTimeMillis(), 0, 'c', -1);

            KeyEvent ku = EKICAKey.buildKeyEvent(4, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            return true;
        }
    });

    /**
     * Same nested shape as AltTab, but with id 4 held around a tap of id 0.
     */
    public static final EKKey CtrlEscKey = new EKComposite(R.id.btnCtrlEsc, 32, new IEKAction()
    {
        @Override
        public boolean execute(IAndroidHidDispatcher hid, ArrayList<EKStickyKey> sk)
        {
            KeyEvent kd = EKICAKey.buildKeyEvent(4, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            kd = EKICAKey.buildKeyEvent(0, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            KeyEvent ku = EKICAKey.buildKeyEvent(0, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            ku = EKICAKey.buildKeyEvent(4, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            return true;
        }
    });

    /**
     * keyid 549755813888 is 2^39. This action keeps state: m_rtlEnabled lives in the single
     * anonymous instance behind the static constant, so it persists across every press while the
     * class is loaded.
     */
    public static final EKKey RTLKey = new EKComposite(R.id.btnRTL, 549755813888l, new IEKAction()
    {
        // Starts false, so the first press sends ids 51 and 6 and the second sends 4 and 5; the
        // pair then alternates with each call.
        private boolean m_rtlEnabled = false;

        @Override
        public boolean execute(IAndroidHidDispatcher hid, ArrayList<EKStickyKey> sk)
        {
            // Both ids are chosen from the flag before it flips at the end, so the pair sent
            // reflects the state before this press.
            short ctrl = m_rtlEnabled ? (short) 4 : (short) 51;
            short shift = m_rtlEnabled ? (short) 5 : (short) 6;

            KeyEvent kd = EKICAKey.buildKeyEvent(ctrl, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            kd = EKICAKey.buildKeyEvent(shift, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            // Unlike the other two-key shortcuts here, the first id is released before the second,
            // so releases follow press order rather than reverse order.
            KeyEvent ku = EKICAKey.buildKeyEvent(ctrl, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            ku = EKICAKey.buildKeyEvent(shift, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            // Toggled only after all four events are sent; the flag counts presses of this key and
            // is not set from anything the dispatcher reports.
            m_rtlEnabled = !m_rtlEnabled;

            return true;
        }
    });

    /**
     * Presses ids 4, 8 and 57 in that order and releases them in reverse as 57, 8, 4, so all three
     * are down together at one point.
     */
    public static final EKKey CtrlAltDelKey = new EKComposite(R.id.btnCtrlAltDel, 8, new IEKAction()
    {
        @Override
        public boolean execute(IAndroidHidDispatcher hid, ArrayList<EKStickyKey> sk)
        {
            KeyEvent kd = EKICAKey.buildKeyEvent(4, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            kd = EKICAKey.buildKeyEvent(8, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            kd = EKICAKey.buildKeyEvent(57, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            KeyEvent ku = EKICAKey.buildKeyEvent(57, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            ku = EKICAKey.buildKeyEvent(8, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            ku = EKICAKey.buildKeyEvent(4, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            return true;
        }
    });

    public static final EKKey CutKey = new EKComposite(R.id.btnCut, 128, new IEKAction()
    {
        @Override
        public boolean execute(IAndroidHidDispatcher hid, ArrayList<EKStickyKey> sk)
        {
            KeyEvent kd = EKICAKey.buildKeyEvent(4, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            hid.keyDown(System.currentTimeMillis(), 0, 'x', -1);
            hid.keyPress(System.currentTimeMillis(), 0, 'x', -1);
            hid.keyUp(System.currentTimeMillis(), 0, 'x', -1);

            KeyEvent ku = EKICAKey.buildKeyEvent(4, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            return true;
        }
    });

    public static final EKKey PasteKey = new EKComposite(R.id.btnPaste, 134217728, new IEKAction()
    {
        @Override
        public boolean execute(IAndroidHidDispatcher hid, ArrayList<EKStickyKey> sk)
        {
            KeyEvent kd = EKICAKey.buildKeyEvent(4, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            hid.keyDown(System.currentTimeMillis(), 0, 'v', -1);
            hid.keyPress(System.currentTimeMillis(), 0, 'v', -1);
            hid.keyUp(System.currentTimeMillis(), 0, 'v', -1);

            KeyEvent ku = EKICAKey.buildKeyEvent(4, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            return true;
        }
    });

    /**
     * Taps id 15 alone with a single down and up. SlideShowKey sends the identical sequence, so
     * the two differ only in view id and keyid.
     */
    public static final EKKey RefreshKey = new EKComposite(R.id.btnRefresh, 268435456, new IEKAction()
    {
        @Override
        public boolean execute(IAndroidHidDispatcher hid, ArrayList<EKStickyKey> sk)
        {
            KeyEvent kd = EKICAKey.buildKeyEvent(15, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            KeyEvent ku = EKICAKey.buildKeyEvent(15, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            return true;
        }
    });

    public static final EKKey SaveKey = new EKComposite(R.id.btnSave, 536870912, new IEKAction()
    {
        @Override
        public boolean execute(IAndroidHidDispatcher hid, ArrayList<EKStickyKey> sk)
        {
            KeyEvent kd = EKICAKey.buildKeyEvent(4, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            hid.keyDown(System.currentTimeMillis(), 0, 's', -1);
            hid.keyPress(System.currentTimeMillis(), 0, 's', -1);
            hid.keyUp(System.currentTimeMillis(), 0, 's', -1);

            KeyEvent ku = EKICAKey.buildKeyEvent(4, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            return true;
        }
    });

    /**
     * keyid 2147483648 is 2^31 and needs the long suffix because it exceeds Integer.MAX_VALUE; the
     * same holds for every larger keyid below.
     */
    public static final EKKey SlideShowKey = new EKComposite(R.id.btnSlideShow, 2147483648l, new IEKAction()
    {
        @Override
        public boolean execute(IAndroidHidDispatcher hid, ArrayList<EKStickyKey> sk)
        {
            KeyEvent kd = EKICAKey.buildKeyEvent(15, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            KeyEvent ku = EKICAKey.buildKeyEvent(15, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            return true;
        }
    });

    /**
     * Taps id 64 alone, the same id WinKey holds as a sticky key.
     */
    public static final EKKey StartMenuKey = new EKComposite(R.id.btnStartMenu, 4294967296l, new IEKAction()
    {
        @Override
        public boolean execute(IAndroidHidDispatcher hid, ArrayList<EKStickyKey> sk)
        {
            KeyEvent kd = EKICAKey.buildKeyEvent(64, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            KeyEvent ku = EKICAKey.buildKeyEvent(64, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            return true;
        }
    });

    public static final EKKey UndoKey = new EKComposite(R.id.btnUndo, 17179869184l, new IEKAction()
    {
        @Override
        public boolean execute(IAndroidHidDispatcher hid, ArrayList<EKStickyKey> sk)
        {
            KeyEvent kd = EKICAKey.buildKeyEvent(4, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            hid.keyDown(System.currentTimeMillis(), 0, 'z', -1);
            hid.keyPress(System.currentTimeMillis(), 0, 'z', -1);
            hid.keyUp(System.currentTimeMillis(), 0, 'z', -1);

            KeyEvent ku = EKICAKey.buildKeyEvent(4, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            return true;
        }
    });

    /**
     * Holds id 8 while tapping id 5; these are the ids AltKey and ShiftKey use.
     */
    public static final EKKey IMELanguageKey = new EKComposite(R.id.btnIMELanguage, 68719476736l, new IEKAction()
    {
        @Override
        public boolean execute(IAndroidHidDispatcher hid, ArrayList<EKStickyKey> sk)
        {
            KeyEvent kd = EKICAKey.buildKeyEvent(8, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            kd = EKICAKey.buildKeyEvent(5, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            KeyEvent ku = EKICAKey.buildKeyEvent(5, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            ku = EKICAKey.buildKeyEvent(8, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            return true;
        }
    });

    public static final EKKey IMEModeKey = new EKComposite(R.id.btnIMEMode, 137438953472l, new IEKAction()
    {
        @Override
        public boolean execute(IAndroidHidDispatcher hid, ArrayList<EKStickyKey> sk)
        {
            // IME mode toggle key depends on the platform language; 0 means no key is sent
            int icaKeyCode = 0;

            // The tests run Japanese, then Korean, then Chinese, and the first true one picks the
            // id. For example, a Korean platform sends id 8 down and then up.
            if (Platform.isJapanese())
            {
                icaKeyCode = 69;
            }
            else if (Platform.isKorean())
            {
                icaKeyCode = 8;
            }
            else if (Platform.isChinese())
            {
                icaKeyCode = 5;
            }

            // When no language matches, nothing reaches the dispatcher, yet the method still
            // returns true like the others.
            if (icaKeyCode != 0)
            {
                KeyEvent kd = EKICAKey.buildKeyEvent(icaKeyCode, false);
                hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

                KeyEvent ku = EKICAKey.buildKeyEvent(icaKeyCode, true);
                hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);
            }

            return true;
        }
    });

    /**
     * Nested like AltTab: id 8 held around a tap of id 14.
     */
    public static final EKKey AltF4Key = new EKComposite(R.id.btnAltF4, 64, new IEKAction()
    {
        @Override
        public boolean execute(IAndroidHidDispatcher hid, ArrayList<EKStickyKey> sk)
        {
            KeyEvent kd = EKICAKey.buildKeyEvent(8, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            kd = EKICAKey.buildKeyEvent(14, false);
            hid.keyDown(kd.getDownTime(), kd.getKeyCode(), kd.getUnicodeChar(), -1);

            KeyEvent ku = EKICAKey.buildKeyEvent(14, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            ku = EKICAKey.buildKeyEvent(8, true);
            hid.keyUp(ku.getDownTime(), ku.getKeyCode(), ku.getUnicodeChar(), -1);

            return true;
        }
    });

    /**
     * Passes the dispatcher and the list unchanged to the stored action and returns its result,
     * which every action in this file sets to true.
     */
    @Override
    public boolean execute(IAndroidHidDispatcher hid, final ArrayList<EKStickyKey> sticky_keys)
    {
        return m_action.execute(hid, sticky_keys);
    }
}
