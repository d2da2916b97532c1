/*
 * Keeps the pointer toolbar button in step with the visibility of the view it listens to. On
 * VISIBLE it shows the "on" image and sets the toolbar pointer state to true. On any other
 * visibility it shows "off", sets the state to false and clears session flag bit 268435456. The
 * event then goes on to the wrapped cursor listener.
 */
package com.pelvaro.hdx.client.gui;

import android.view.View;
import android.widget.ImageButton;

import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUi;
import com.pelvaro.util.LogFacade;

import res.Drawables;
import res.Strings;

class ImageButtonStateListener extends LayoutDelegate {
	final SessionViewBuilder builder;
	final ImageButton button;

	ImageButtonStateListener(SessionViewBuilder builder, SessionUi.CursorListener delegate, ImageButton button) {
		super(delegate);
		this.builder = builder;
		this.button = button;
	}

	@Override
	public void onVisibilityChanged2(DelegatingView view, int visibility) {
		if (visibility == View.VISIBLE) {
			button.setImageResource(Drawables.pointer_on);
			builder.activity.toolbarManager.setState(Strings.pointer, true); // Reset "pointer on" button
			LogFacade.logVerbose("ReceiverViewActivity", builder.activity.getString(Strings.pointer_enabled));
		} else {
			button.setImageResource(Drawables.pointer_off);
			builder.activity.toolbarManager.setState(Strings.pointer, false); // Reset "pointer off" button
			// SessionViewportListener re-renders on cursor position changes only while this bit is
			// set.
			ReceiverViewActivity.getSessionFlagsOf(builder.activity).updateFlags(268435456, false);
			LogFacade.logVerbose("ReceiverViewActivity", builder.activity.getString(Strings.pointer_disabled));
		}
		// The delegate is notified last, after the button and toolbar already show the new state.
		super.onVisibilityChanged2(view, visibility);
	}
}
