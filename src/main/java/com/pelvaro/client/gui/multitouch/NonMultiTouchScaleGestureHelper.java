/*
 * ScaleGestureHelper.getInstance chooses this class on devices without multitouch; it ignores
 * every touch event and never calls the listener.
 */
package com.pelvaro.client.gui.multitouch;

import android.view.MotionEvent;

public class NonMultiTouchScaleGestureHelper extends ScaleGestureHelper {
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
