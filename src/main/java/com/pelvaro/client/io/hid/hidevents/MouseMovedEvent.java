/*
 * Carries a pointer position and time to the active driver's mouseMotionMoved when the protocol
 * thread processes it, returning true so it is not retried.
 */
package com.pelvaro.client.io.hid.hidevents;

import com.pelvaro.client.asyncProtocolGenerator.AsyncWorkItem;
import com.pelvaro.client.graphics.CtxPoint;
import com.pelvaro.client.io.hid.HidDriverQuery;

public class MouseMovedEvent extends AsyncWorkItem {
	
	int m_buttonNumber; 
	private HidDriverQuery m_driver;
	
	int m_x;
	int m_y;
	
	long m_eventTime;
	
	public MouseMovedEvent(HidDriverQuery driver, int x, int y, long eventTime) {
		m_driver = driver;
		
		m_x = x;
		m_y = y;
		
		m_eventTime = eventTime;
	}
	
	@Override
	public boolean processWorkItem() {
        // No button state is sent; the two middle arguments are fixed at 0.
        m_driver.getActiveInputDriver().mouseMotionMoved(m_eventTime, 0, 0, m_x, m_y, false);	
        return true;
	}

}
