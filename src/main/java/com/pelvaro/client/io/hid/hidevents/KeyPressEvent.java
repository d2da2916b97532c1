/*
 * Carries a typed character with its modifiers, time and IME location to the active driver's
 * keyboardTyped on the protocol thread, returning true so the item is not retried.
 */
package com.pelvaro.client.io.hid.hidevents;

import com.pelvaro.client.asyncProtocolGenerator.AsyncWorkItem;
import com.pelvaro.client.io.hid.HidDriverQuery;

public class KeyPressEvent extends AsyncWorkItem {

	private HidDriverQuery m_driver;
    private int m_modifiers;
    private long m_downTime;
    private char m_unicodeChar;
    private int m_keyLocationIme;
    
    public KeyPressEvent(HidDriverQuery driver, long downTime, int modifiers, char unicodeChar, int keyLocationIme)
    {
    	m_driver = driver;
        // Unlike the key down and key up items, this item stores the modifiers it is given and
        // forwards them.
        m_modifiers = modifiers;
        m_downTime = downTime;
        m_unicodeChar = unicodeChar;
        m_keyLocationIme = keyLocationIme;
    }

	@Override
	public boolean processWorkItem() {
        m_driver.getActiveInputDriver().keyboardTyped(m_downTime, m_modifiers, m_unicodeChar, m_keyLocationIme);
		return true;
	}

}
