/*
 * Forwards cursor events to the activity's session state. On a cursor position change it also
 * re-lays out the input view and then the session controller. Between those two steps it
 * re-renders the session, but only while flag bit 268435456 is set. ImageButtonStateListener
 * clears that bit when the pointer view is hidden.
 */
package com.pelvaro.hdx.client.gui;

import com.pelvaro.hdx.client.gui.sessionUiConnection.CursorPositionListener;

import app.geometry.Point2;

class SessionViewportListener implements CursorPositionListener {

	final SessionViewBuilder builder;

	SessionViewportListener(SessionViewBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onCursorChanged(Point2 point) {
		ReceiverViewActivity.getSessionStateOf(builder.activity).onCursorChanged(point);
	}

	@Override
	public void onCursorPosition(int height, int sessionHeight) {
		ReceiverViewActivity.getSessionStateOf(builder.activity).onCursorPosition(height, sessionHeight);
		builder.activity.inputView.requestLayout();
		// Renders the session again, but only when this bit is set.
		if (ReceiverViewActivity.getSessionFlagsOf(builder.activity).isSet(268435456)) {
			ReceiverViewActivity.getSessionFlagsOf(builder.activity).render2();
		}
		builder.sessionController.requestLayout();
	}

}
