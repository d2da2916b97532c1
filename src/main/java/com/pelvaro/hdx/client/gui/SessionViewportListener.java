package com.pelvaro.hdx.client.gui;

import com.pelvaro.hdx.client.gui.sessionUiConnection.CursorPositionListener;

import app.geometry.Point2;

class SessionViewportListener implements CursorPositionListener {

	final SessionViewBuilder builder;

	SessionViewportListener(SessionViewBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onPointerMoved(Point2 point) {
		ReceiverViewActivity.getSessionStateOf(builder.activity).onPointerMoved(point);
	}

	@Override
	public void onLayoutChanged(int height, int sessionHeight) {
		ReceiverViewActivity.getSessionStateOf(builder.activity).onLayoutChanged(height, sessionHeight);
		builder.activity.inputView.requestLayout();
		// Clears all session flags, but only when this bit is set.
		if (ReceiverViewActivity.getSessionFlagsOf(builder.activity).isSet(268435456)) {
			ReceiverViewActivity.getSessionFlagsOf(builder.activity).reset();
		}
		builder.sessionController.requestLayout();
	}

}
