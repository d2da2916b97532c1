/*
 * Runs when the keyboard button's delayed timer, subscribed in ToolbarObserver, completes. It
 * hides any keyboard the session UI controller shows, toggles the builder's soft keyboard, then
 * sets the toolbar button's state from the keyboard's new state. Errors are only logged.
 */
package com.pelvaro.hdx.client.gui;

import com.pelvaro.hdx.client.gui.keyboard.ISoftKeyboard;
import com.pelvaro.util.LogFacade;

class KeyboardButtonObserver extends io.reactivex.observers.DisposableCompletableObserver {
	final ToolbarObserver observer;
	final int buttonId;

	KeyboardButtonObserver(ToolbarObserver observer, int buttonId) {
		super();
		this.observer = observer;
		this.buttonId = buttonId;
	}

	@Override
	public void onComplete() {
		observer.builder.activity.sessionUiController.hideKeyboardIfShown();
		ISoftKeyboard.State.toggle(SessionViewBuilder.getKeyboard(observer.builder));
		// The button counts as on both for UP and for COMING_UP, so a show still in progress
		// already lights it.
		observer.builder.activity.toolbarManager.setState(buttonId, SessionViewBuilder.getKeyboard(observer.builder).getState() == ISoftKeyboard.State.UP || SessionViewBuilder.getKeyboard(observer.builder).getState() == ISoftKeyboard.State.COMING_UP);
	}

	@Override
	public void onError(Throwable ex) {
		LogFacade.logErrorFeature("ReceiverViewActivity", "KeyboardIME", "Error in keyboard button click event: " + LogFacade.describeThrowable(ex));
	}
}
