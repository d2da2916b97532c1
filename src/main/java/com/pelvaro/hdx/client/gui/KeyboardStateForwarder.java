/*
 * The constructor and the state callback work as a pair. Construction registers the handler's
 * point for cursor updates and opens a viewport batch. onStateChanged closes that batch, moves the
 * viewport to the stored point, and only then notifies the wrapped listener.
 */
package com.pelvaro.hdx.client.gui;

import com.pelvaro.hdx.client.gui.keyboard.ISoftKeyboard;

/**
 * Keyboard state change listener that moves the viewport to show
 * the text cursor after keyboard state change.
 */
class KeyboardStateForwarder implements ISoftKeyboard.StateListener {

	final KeyboardCursorHandler cursorHandler;
	final ISoftKeyboard.StateListener listener;

	KeyboardStateForwarder(KeyboardCursorHandler cursorHandler,
	                       ISoftKeyboard.StateListener listener) {
		this.cursorHandler = cursorHandler;
		this.listener = listener;

		cursorHandler.viewportRenderer.getCursor().onCursorChanged(KeyboardCursorHandler.pointerListenerOf(cursorHandler));

		// The batch opened here is closed only in onStateChanged.
		cursorHandler.viewportController.batchStart();
	}

	@Override
	public void onStateChanged(ISoftKeyboard.State state) {
		cursorHandler.viewportController.batchEnd();
		// The same point is passed as both corners, so the area to show is a zero-size rectangle
		// at the cursor.
		cursorHandler.viewportController.moveToShow(
			KeyboardCursorHandler.pointerListenerOf(cursorHandler).getX(), KeyboardCursorHandler.pointerListenerOf(cursorHandler).getY(),
			KeyboardCursorHandler.pointerListenerOf(cursorHandler).getX(), KeyboardCursorHandler.pointerListenerOf(cursorHandler).getY(), true, false);

		// The caller's listener runs after the viewport move, so it sees the panned view.
		listener.onStateChanged(state);
	}
}
