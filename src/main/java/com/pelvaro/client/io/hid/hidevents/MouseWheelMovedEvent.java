/*
 * Turns a vertical scroll distance into one wheel step for the active input driver, passing this
 * item as the event source.
 */
package com.pelvaro.client.io.hid.hidevents;

import com.pelvaro.client.asyncProtocolGenerator.AsyncWorkItem;
import com.pelvaro.client.io.hid.HidDriverQuery;

public class MouseWheelMovedEvent extends AsyncWorkItem {

	HidDriverQuery m_driver;
	float m_distanceY;
	long m_eventTime;
	
	public MouseWheelMovedEvent(HidDriverQuery driver, float distanceY, long eventTime) {
		m_driver = driver;
		m_distanceY = distanceY;
		m_eventTime = eventTime;
	}
	
	@Override
	public boolean processWorkItem() {
        // Only the sign matters: a distance of 12.5 sends -60, while any negative distance, and
        // zero, sends +60.
        if (m_distanceY > 0) {
            m_driver.getActiveInputDriver().mouseWheelMoved(this, m_eventTime, -60);
        }
        else {
            m_driver.getActiveInputDriver().mouseWheelMoved(this, m_eventTime, 60);
        }
		return true;
	}

}
