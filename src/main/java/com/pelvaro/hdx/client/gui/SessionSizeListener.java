/*
 * Passes size changes to the wrapped listener with bitsPerPixel and colorMode both forced to 0.
 * After the delegate has run, it moves the session stats view back to the origin.
 */
package com.pelvaro.hdx.client.gui;

import com.pelvaro.hdx.client.gui.sessionUiConnection.SizeChangeListener;

class SessionSizeListener extends SizeChangeListener.LoggingSizeChangeListener {

	final SessionViewBuilder builder;

	SessionSizeListener(SessionViewBuilder builder, SizeChangeListener delegate) {
		super(delegate);
		this.builder = builder;
	}

	@Override
	public void onSizeChanged3(int cnvWidth, int cnvHeight, int sessionWidth, int sessionHeight, int bitsPerPixel, int colorMode) {
		listener.onSizeChanged3(cnvWidth, cnvHeight, sessionWidth, sessionHeight, 0, 0);
		builder.sessionStats.setPosition(0, 0);
	}
}
