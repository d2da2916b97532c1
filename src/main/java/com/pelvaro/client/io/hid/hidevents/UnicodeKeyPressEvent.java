/*
 * Passes a typed character with zero modifiers, its time and IME location to the active driver's
 * keyboardTyped on the protocol thread. It returns true, so the queue drops the item after one
 * run.
 */
package com.pelvaro.client.io.hid.hidevents;

import com.pelvaro.client.asyncProtocolGenerator.AsyncWorkItem;
import com.pelvaro.client.io.hid.HidDriverQuery;

public class UnicodeKeyPressEvent extends AsyncWorkItem {

	HidDriverQuery m_driver;
	private char m_unicodeChar;
	private long m_eventTime;
	private int m_keyLocationIme;
	
	public UnicodeKeyPressEvent(HidDriverQuery driver, char unicodeChar, long eventTime, int keyLocationIme)
	{
		m_driver = driver;
		m_unicodeChar = unicodeChar;
		m_eventTime = eventTime;
		m_keyLocationIme = keyLocationIme;
	}
	
	@Override
	public boolean processWorkItem() {
		m_driver.getActiveInputDriver().keyboardTyped(m_eventTime, 0, m_unicodeChar, m_keyLocationIme);
		return true;
	}

}
