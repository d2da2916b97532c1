/*
 * Makes the same driver call as UnicodeKeyDownEvent: keyboardPressed with zero modifiers and key
 * code, plus the character and IME location. The constructor takes the character before the event
 * time, and the item completes after one run.
 */
package com.pelvaro.client.io.hid.hidevents;

import com.pelvaro.client.asyncProtocolGenerator.AsyncWorkItem;
import com.pelvaro.client.io.hid.HidDriverQuery;

public class UnicodeKeyDownNonImeEvent extends AsyncWorkItem {

	HidDriverQuery m_driver;
	long m_eventTime;
	char m_unicodeChar;
	int m_keyLocationIme;
	
	public UnicodeKeyDownNonImeEvent(HidDriverQuery driver, char unicodeChar, long eventTime, int keyLocationIme)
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
