/*
 * Maps vertical trackball motion to a single wheel step on the active input driver, using the same
 * step sizes of plus or minus 60 as MouseWheelMovedEvent.
 */
package com.pelvaro.client.io.hid.hidevents;

import com.pelvaro.client.asyncProtocolGenerator.AsyncWorkItem;
import com.pelvaro.client.io.hid.HidDriverQuery;

public class TrackballMovedEvent extends AsyncWorkItem {

	HidDriverQuery m_driver;
	float m_y;
	long m_eventTime;
	
	public TrackballMovedEvent(HidDriverQuery driver, float y, long eventTime) {
		m_driver = driver;
		m_y = y;
		m_eventTime = eventTime;
	}
	
	@Override
	public boolean processWorkItem() {
        // Positive y sends -60 and negative y sends +60. When y is exactly 0 nothing is sent,
        // though the item still reports completion.
        if (m_y>0) {
            m_driver.getActiveInputDriver().mouseWheelMoved(this, m_eventTime, -60);
        }
        else if (m_y<0) {
            m_driver.getActiveInputDriver().mouseWheelMoved(this, m_eventTime, 60);
        }
		
		return true;
	}

}
