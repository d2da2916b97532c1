/*
 * Filters touch input before EventMapper's own gesture mapping. When the gesture hint and the
 * toolbar are both visible, a finger-down schedules the toolbar to hide at once. Every event up to
 * and including the next up is then swallowed. Other events go to the session UI first, which may
 * consume them. Any non-move event, and any scroll, hides the overlay view before normal handling.
 */
package com.pelvaro.hdx.client.gui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportRenderer;
import com.pelvaro.hdx.client.util.BooleanSource;
import com.pelvaro.hdx.client.util.IntValue;

import app.session.input.InputEventListener;
import app.input.EventMapper;

class ViewportGestureDetector extends EventMapper {
	final SessionViewBuilder builder;
	/**
	 * Set by a down that hid the toolbar and cleared by the next ACTION_UP. While it is set,
	 * onTouchEvent returns true and passes nothing on.
	 */
	private boolean touchHeld = false;
	final View hintView;
	final View overlayView;

	ViewportGestureDetector(SessionViewBuilder builder, Context context, InputEventListener listener, CustomGestureDetector.MultiFingerGestureListener gestureListener, ScaleGestureDetector.OnScaleGestureListener scaleListener,
							ViewportRenderer viewportRenderer, BooleanSource zoomLock, IntValue scaleTouchX, BooleanSource panLock, int screenWidth, int screenHeight,
							boolean pinchEnabled, boolean scrollEnabled, View gestureHintView, View overlayView) {
		super(context, listener, gestureListener, scaleListener, viewportRenderer, zoomLock, scaleTouchX, panLock, screenWidth, screenHeight,
			pinchEnabled, scrollEnabled);
		this.builder = builder;
		this.hintView = gestureHintView;
		this.overlayView = overlayView;
	}

	@Override
	protected boolean handleScroll(MotionEvent e2, float deltaX, float deltaY) {
		if (overlayView.getVisibility() != View.GONE) {
			overlayView.setVisibility(View.GONE);
		}
		return super.handleScroll(e2, deltaX, deltaY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {


		if (hintView.getVisibility() == View.VISIBLE && builder.activity.toolbarLayout.getVisibility() == View.VISIBLE && event.getAction() == MotionEvent.ACTION_DOWN) {
			ReceiverViewActivity.scheduleToolbarHideOf(builder.activity, 0L);
			touchHeld = true;
		}
		if (touchHeld) {
			// The up event that clears the hold is itself consumed too. Only a plain ACTION_UP
			// clears it.
			if (event.getAction() == MotionEvent.ACTION_UP)
				touchHeld = false;
			return true;
		} //eat all events until UP touch is received

		// The input view's visibility is what is passed to the session UI as the magnifier state.
		boolean magnifierIsDisplayed = builder.activity.inputView.getVisibility() == View.VISIBLE;
		// ui state manager needs to process events first
		if (builder.activity.getSessionUi().handleTouchEvent(event, magnifierIsDisplayed))
			return true;

		// Down, up and other non-move actions hide the overlay here; moves keep it unless they
		// scroll, which hides it in handleScroll.
		if (event.getAction() != MotionEvent.ACTION_MOVE) {
			overlayView.setVisibility(View.GONE);
		}

		return super.onTouchEvent(event);
	}

}
