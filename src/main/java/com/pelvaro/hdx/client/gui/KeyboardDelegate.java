/*
 * Forwards every ISoftKeyboard call to whatever keyboard SessionViewBuilder.getKeyboard returns.
 * The lookup is repeated on each call, so a keyboard replaced on the builder is picked up without
 * a new delegate.
 */
package com.pelvaro.hdx.client.gui;

import com.pelvaro.hdx.client.gui.keyboard.ISoftKeyboard;

class KeyboardDelegate implements ISoftKeyboard {
	final SessionViewBuilder builder;

	KeyboardDelegate(SessionViewBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void show2(StateListener listener) {
		SessionViewBuilder.getKeyboard(builder).show2(listener);
	}

	@Override
	public void hide2(StateListener listener) {
		SessionViewBuilder.getKeyboard(builder).hide2(listener);
	}

	@Override
	public State getState() {
		return SessionViewBuilder.getKeyboard(builder).getState();
	}
}
