/*
 * Adapts the platform ScaleGestureDetector to the ScaleGestureHelper listener, forwarding the
 * scale factor from each callback and, while scaling, the focus point as well. Touch events reach
 * the detector only when exactly two pointers, with IDs 0 and 1, are present. Any exception the
 * detector throws is swallowed, and the method then returns false.
 */
package com.pelvaro.client.gui.multitouch;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class FroyoScaleGestureHelper extends ScaleGestureHelper {

	ScaleGestureDetector m_sd;
	
	public FroyoScaleGestureHelper(Context context) {

		m_sd = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
			public void onScaleEnd(ScaleGestureDetector detector) {
				if (m_listener != null)
					m_listener.onScaleEnd();
			}
	
			// With no listener set this returns false, so the detector does not start tracking the
			// gesture.
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				boolean bResult = false;
				if (m_listener != null)
					bResult = m_listener.onScaleBegin(detector.getScaleFactor());
				return bResult;
			}
	
			public boolean onScale(ScaleGestureDetector detector) {
				boolean bResult = false;
				if (m_listener != null)
					bResult = m_listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return bResult;
			}
		});
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		boolean bResult = false;
		if (m_sd != null && event.getPointerCount() == 2 && event.findPointerIndex(0) > -1 && event.findPointerIndex(1) > -1) {
			try {
				bResult = m_sd.onTouchEvent(event);
			}
			catch (IllegalArgumentException e) {
			}
			catch (Throwable t) {
			}
		}
		return bResult;
	}
}
