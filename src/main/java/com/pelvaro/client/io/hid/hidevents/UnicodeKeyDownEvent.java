/*
 * Sends a character press to the active driver's keyboardPressed with modifiers and key code both
 * 0, so only the character and the IME location identify the key. It returns true, so the item is
 * processed once.
 */
package com.pelvaro.client.io.hid.hidevents;

import com.pelvaro.client.asyncProtocolGenerator.AsyncWorkItem;
import com.pelvaro.client.io.hid.HidDriverQuery;

public class UnicodeKeyDownEvent extends AsyncWorkItem {

	HidDriverQuery m_driver;	

	long m_eventTime;
	char m_unicodeChar; 
	int m_keyLocationIme;

	public UnicodeKeyDownEvent(HidDriverQuery driver, long eventTime, char unicodeChar, int keyLocationIme)
	{
		m_driver = driver;
		m_eventTime = eventTime;
		m_unicodeChar = unicodeChar;
		m_keyLocationIme = keyLocationIme;
	}
	
	@Override
	public boolean processWorkItem() {
		m_driver.getActiveInputDriver().keyboardPressed(m_eventTime, 0, 0, m_unicodeChar, m_keyLocationIme);
		return true;
	}

}
