/*
 * Defines the non-sticky extended-keyboard keys as fixed static instances, each tied to a view id,
 * a key id and an ICA code passed up to EKICAKey. Each key id is a single distinct bit, so several
 * ids can be OR-ed into one long without overlap. When a key is executed it presses and releases
 * every sticky key around its own down and up events, then empties the sticky list, so sticky
 * modifiers apply to just one key press.
 */
package com.pelvaro.client.gui.extendedkeyboard.keys;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.io.hid.IAndroidHidDispatcher;

import java.util.ArrayList;

public class EKCommonKey extends EKICAKey implements IEKAction
{
    /**
     * Private, so the constants below are the only instances of this class.
     */
    private EKCommonKey(int viewid, long keyid, short icaid)
    {
        super(viewid, keyid, icaid);
    }

    /**
     * Arguments are view id, key id bit, then ICA code; DelKey sets bit 8 (0x100) and the bits
     * rise in order through PgUpKey.
     */
    public final static EKKey DelKey = new EKCommonKey(R.id.btnDel, 0x000100L,
            (short) 0x39);
    public final static EKKey EndKey = new EKCommonKey(R.id.btnEnd, 0x000200L,
            (short) 0x3a);
    public final static EKKey EscapeKey = new EKCommonKey(R.id.btnEsc,
            0x000400L, (short) 0x00);
    public final static EKKey F1Key = new EKCommonKey(R.id.btnF1, 0x000800L,
            (short) 0x0b);
    public final static EKKey F2Key = new EKCommonKey(R.id.btnF2, 0x001000L,
            (short) 0x0c);
    public final static EKKey F3Key = new EKCommonKey(R.id.btnF3, 0x002000L,
            (short) 0x0d);
    public final static EKKey F4Key = new EKCommonKey(R.id.btnF4, 0x004000L,
            (short) 0x0e);
    public final static EKKey F5Key = new EKCommonKey(R.id.btnF5, 0x008000L,
            (short) 0x0f);
    public final static EKKey F6Key = new EKCommonKey(R.id.btnF6, 0x010000L,
            (short) 0x10);
    public final static EKKey F7Key = new EKCommonKey(R.id.btnF7, 0x020000L,
            (short) 0x11);
    public final static EKKey F8Key = new EKCommonKey(R.id.btnF8, 0x040000L,
            (short) 0x12);
    public final static EKKey F9Key = new EKCommonKey(R.id.btnF9, 0x080000L,
            (short) 0x13);
    public final static EKKey F10Key = new EKCommonKey(R.id.btnF10, 0x100000L,
            (short) 0x14);
    public final static EKKey F11Key = new EKCommonKey(R.id.btnF11, 0x200000L,
            (short) 0x23);
    public final static EKKey F12Key = new EKCommonKey(R.id.btnF12, 0x400000L,
            (short) 0x24);
    public final static EKKey HomeKey = new EKCommonKey(R.id.btnHome, 0x800000L,
            (short) 0x37);
    public final static EKKey InsertKey = new EKCommonKey(R.id.btnInsert,
            0x1000000L, (short) 0x36);
    public final static EKKey PgDownKey = new EKCommonKey(R.id.btnPgDown,
            0x2000000L, (short) 0x3b);
    public final static EKKey PgUpKey = new EKCommonKey(R.id.btnPgUp,
            0x4000000L, (short) 0x38);
    /**
     * The key ids skip some bits here; TabKey takes bit 33 (0x200000000), BackspaceKey bit 38 and
     * the arrow keys bits 40 to 43.
     */
    public final static EKKey TabKey = new EKCommonKey(R.id.btnTab,
            0x200000000L, (short) 0x02);
    public final static EKKey BackspaceKey = new EKCommonKey(
            R.id.btnBackspace, 0x4000000000L, (short) 0x01);
    public final static EKKey UpKey = new EKCommonKey(R.id.btnUpKey,
            0x10000000000L, (short) 0x003c);
    public final static EKKey DownKey = new EKCommonKey(R.id.btnDownKey,
            0x20000000000L, (short) 0x003e);
    public final static EKKey LeftKey = new EKCommonKey(R.id.btnLeftKey,
            0x40000000000L, (short) 0x003d);
    public final static EKKey RightKey = new EKCommonKey(R.id.btnRightKey,
            0x80000000000L, (short) 0x003f);

    /**
     * Sends events in a fixed nesting: all sticky downs, this key's down then up, then all sticky
     * ups, so the host sees the key pressed while every selected sticky key is held.
     */
    @Override
    public boolean execute(IAndroidHidDispatcher hid,
            ArrayList<EKStickyKey> sticky_keys)
    {
        // Check if we have any Sticky down that needs to be sent
        for (IEKStickyAction sk : sticky_keys)
        {
            sk.executeDown(hid);
        }

        // The down and up events come from the m_kd and m_ku fields inherited from the superclass,
        // each passing its own down time, key code and Unicode character.
        hid.keyDown(m_kd.getDownTime(), m_kd.getKeyCode(),
                m_kd.getUnicodeChar(), -1);
        hid.keyUp(m_ku.getDownTime(), m_ku.getKeyCode(), m_ku.getUnicodeChar(),
                -1);

        // Check if we have any Sticky up that needs to be sent
        for (IEKStickyAction sk : sticky_keys)
        {
            // Sticky ups are sent in the same list order as the downs, not in reverse.
            sk.executeUp(hid);
        }

        // Empties the caller's own list, so the sticky selection is used up by this one key press.
        sticky_keys.clear();

        // Returns true on every call, after all events have been sent.
        return true;
    }
}
