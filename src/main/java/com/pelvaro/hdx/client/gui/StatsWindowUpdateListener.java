/*
 * Forwards each size change unchanged to the wrapped listener, then puts the stats window at the
 * origin and sizes its frame to the canvas. An Exception from the delegate or the stats window is
 * logged and swallowed. The remaining steps are skipped, and the caller never sees it.
 */
package com.pelvaro.hdx.client.gui;

import com.pelvaro.hdx.client.gui.sessionUiConnection.SizeChangeListener;
import com.pelvaro.util.LogFacade;

class StatsWindowUpdateListener extends SizeChangeListener.LoggingSizeChangeListener {

	final SessionViewBuilder builder;

	StatsWindowUpdateListener(SessionViewBuilder builder, SizeChangeListener delegate) {
		super(delegate);
		this.builder = builder;
	}

	@Override
	public void onSizeChanged3(int cnvWidth, int cnvHeight, int sessionWidth, int sessionHeight, int bitsPerPixel, int colorMode) {
		try {
			listener.onSizeChanged3(cnvWidth, cnvHeight,
				sessionWidth, sessionHeight,
				bitsPerPixel, colorMode
			);
			builder.sessionStatus.setPosition(0, 0);
			builder.sessionStatus.setFrameSize(cnvWidth, cnvHeight);
		} catch (Exception ex) {
			LogFacade.logErrorFeature("ReceiverViewActivity", "SessionUiUpdate", "An exception occurred while updating the stats display window: " + LogFacade.describeThrowable(ex));
		}
	}
}
