/*
 * Release counterpart of MouseDownEvent. The stored position, button and time go to the active
 * driver's mouseButtonReleased with the same fixed extra arguments, and the item completes on its
 * first run.
 */
package com.pelvaro.client.io.hid.hidevents;

import com.pelvaro.client.asyncProtocolGenerator.AsyncWorkItem;
import com.pelvaro.client.graphics.CtxPoint;
import com.pelvaro.client.io.hid.HidDriverQuery;

public class MouseUpEvent extends AsyncWorkItem {

	private HidDriverQuery m_driver;
	
	int m_x;
	int m_y;
	int m_buttonNumber; 
	
	long m_eventTime;
	
	public MouseUpEvent(HidDriverQuery driver, int x, int y, int buttonNumber, long eventTime) {
		m_driver = driver;
		
		m_x = x;
		m_y = y;
		m_buttonNumber = buttonNumber;
		
		m_eventTime = eventTime;
	}
	
	@Override
	public boolean processWorkItem() {
		m_driver.getActiveInputDriver().mouseButtonReleased(m_eventTime, m_buttonNumber, 0, 1, m_x, m_y, false);
		return true;
	}

}
