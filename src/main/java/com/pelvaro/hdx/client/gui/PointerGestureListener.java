/*
 * Adds session actions to TouchGestureListener's gestures. A two-finger tap toggles the input view
 * between GONE and VISIBLE and records a "Pointer" event when it becomes visible. A three-finger
 * tap toggles the soft keyboard. Show-press feedback is suppressed in mobile-friendly mode. Each
 * tap override calls the superclass first and reports the tap as consumed.
 */
package com.pelvaro.hdx.client.gui;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.pelvaro.hdx.client.gui.keyboard.ISoftKeyboard;
import com.pelvaro.hdx.client.gui.sessionUiConnection.CursorPositionListener;
import com.pelvaro.hdx.client.gui.toolbar.ToolbarUtil;
import com.pelvaro.hdx.client.util.IntValue;

import viewport2.FlingHandler;
import viewport2.ScrollHandler;

class PointerGestureListener extends TouchGestureListener {

	final SessionViewBuilder builder;

	PointerGestureListener(SessionViewBuilder cb, FlingHandler flingHandler, ScrollHandler scrollHandler,
						   CursorPositionListener cursorPositionListener, final View connecting, final View connectionFailedDialog,
						   View reconnectDialog, Animation shakeAnimation, IntValue recentInputTimestamp) {
		super(flingHandler, scrollHandler, cursorPositionListener, connecting, connectionFailedDialog, reconnectDialog, shakeAnimation, recentInputTimestamp);
		this.builder = cb;
	}

	@Override
	public boolean onTwoFingerTap2(MotionEvent e) {                        // Toggles the pointer
		super.onTwoFingerTap2(e);

		// Any visibility other than GONE, INVISIBLE included, becomes GONE, so this toggle treats
		// INVISIBLE as shown.
		builder.activity.inputView.setVisibility(builder.activity.inputView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
		if (builder.activity.inputView.getVisibility() == View.VISIBLE) {
			ToolbarUtil.Companion.trackEvent("Pointer");
		}
		// True is returned whatever the superclass returned, so the tap is always consumed.
		return true;
	}

	@Override
	public boolean onThreeFingerTap2(MotionEvent e) {                    // Toggles the keyboard
		super.onThreeFingerTap2(e);
		ISoftKeyboard.State.toggle(SessionViewBuilder.getKeyboard(builder));
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		if (!ReceiverViewActivity.isMobileFriendly(builder.activity))
			super.onShowPress(e);
	}
}
