/*
 * Wraps a soft keyboard so that showing it while the session view is visible also keeps the cursor
 * in sight. In that case show2 wraps the caller's listener in a KeyboardStateForwarder. The
 * forwarder records the cursor position into the pointerListener point and pans the viewport there
 * once the keyboard state changes. Otherwise the listener passes through unchanged. All forwarders
 * created from one handler share that single point.
 */
package com.pelvaro.hdx.client.gui;

import android.view.View;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.hdx.client.gui.keyboard.ISoftKeyboard;
import com.pelvaro.hdx.client.gui.keyboard.SizeAwareSoftKeyboard;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportRenderer;

import app.geometry.Point2;
import viewport2.ViewportController;

/**
 * Keyboard handler that moves the viewport to the current pointer/text cursor position
 * when the keyboard state changes while the view is visible.
 */
class KeyboardCursorHandler extends SizeAwareSoftKeyboard.DelegatingKeyboard {

	final ViewportRenderer viewportRenderer;
	final View view;
	final ViewportController viewportController;
	// Converts display coordinates to viewport coordinates when set.
	private final Point2 pointerListener = new Point2() {
		@Override
		public void set(int x, int y) {
			// Each set converts both coordinates through the renderer's current viewport info, so
			// getX and getY already return viewport coordinates when the forwarder reads them.
			super.set(viewportRenderer.getViewportInfo2().convertDisplayPointToViewport(x, ViewportInfo.Axis.HORIZONTAL) , viewportRenderer.getViewportInfo2().convertDisplayPointToViewport(y, ViewportInfo.Axis.VERTICAL));
		}
	};

	KeyboardCursorHandler(SizeAwareSoftKeyboard delegate, ViewportRenderer renderer, View view, ViewportController viewportController) {
		super(delegate);
		this.viewportRenderer = renderer;
		this.view = view;
		this.viewportController = viewportController;
	}

	/**
	 * Static accessor that lets KeyboardStateForwarder reach the private point.
	 */
	static Point2 pointerListenerOf(KeyboardCursorHandler handler) {
		return handler.pointerListener;
	}

	@Override
	public void show2(ISoftKeyboard.StateListener listener) {
		// Only VISIBLE counts; INVISIBLE and GONE both skip the cursor tracking and viewport move.
		if (view.getVisibility() == View.VISIBLE) {
			super.show2(new KeyboardStateForwarder(this, listener));
		} else {
			super.show2(listener);
		}
	}
}
