/*
 * Presents an extended keyboard layout as a soft keyboard driven by the inherited state. show2 and
 * hide2 queue the listener, then either change the layout's visibility and enter a transitional
 * state with callbacks still queued, or settle the state and deliver the callbacks at once. A pin
 * button keeps the layout visible through hide requests. A settings button appears only if a
 * preferences activity class can be loaded by reflection.
 */
package com.pelvaro.client.gui.extendedkeyboard;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.gui.IAsyncSoftKeyboard;
import com.pelvaro.hdx.client.gui.keyboard.ISoftKeyboard;
import com.pelvaro.client.util.ReflectionUtilities;

public class EKHandler extends IAsyncSoftKeyboard.StatefulSoftKeyboard {
	private static final String PREFERENCES_ACTIVITY_CLASS = "com.pelvaro.client.Receiver.ui.activities.PreferencesActivity";
	public static final int KEYBOARD_ACTIVITY_REQUEST_CODE = 5000;
	public static final String INTENT_RESULT_KEY_KEYBOARD_KEYS = "IntentKeyExtendedKeyboardKeys";
	private static final String LAUNCHED_FROM_SESSION_KEY = "launchedFromSessionKey";

	private final View m_pinButton;
	private final View m_extendedKeyboardLayout;
	private boolean m_pinned = false;

	public EKHandler(final Activity activity, final View extendedKeyboardLayout) {
		m_extendedKeyboardLayout = extendedKeyboardLayout;
		// The settings button is only shown when the preferences activity is available.
		final Class prefsClass = ReflectionUtilities.getClass(PREFERENCES_ACTIVITY_CLASS);	
		if(prefsClass != null)
		{			
			View settingsButton = m_extendedKeyboardLayout.findViewById(R.id.settingsExtendedKeyBoardButton);
			settingsButton.setVisibility(View.VISIBLE);
			settingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, prefsClass);
					intent.putExtra(LAUNCHED_FROM_SESSION_KEY, true);
					activity.startActivityForResult(intent,KEYBOARD_ACTIVITY_REQUEST_CODE);
				}
			});
		
		}
		else
		{
			m_extendedKeyboardLayout.findViewById(R.id.settingsExtendedKeyBoardButton).setVisibility(View.INVISIBLE);
		}	
		m_pinButton = m_extendedKeyboardLayout.findViewById(R.id.pinButton);
		// Down and up are both consumed so touches never pass through; ACTION_UP fires the click
		// listener and then falls through to return true, while other actions return false.
		m_pinButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_UP:
					view.performClick();
				case MotionEvent.ACTION_DOWN:
					return true;
				}

				return false;
			}
		});

		m_pinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				m_pinned = !m_pinned;
				view.setBackgroundResource(m_pinned ? R.drawable.btn_keyboard_key_light_pressed_holo
						: R.drawable.btn_keyboard_key_dark_normal_holo);
				// Unpinning while the state is DOWN hides the layout at once, because a hide2 that
				// came in while pinned set DOWN but left the layout visible.
				if (!m_pinned && m_state == ISoftKeyboard.State.DOWN)
					m_extendedKeyboardLayout.setVisibility(View.GONE);
			}
		});


	

	}



	@Override
	public void show2(ISoftKeyboard.StateListener onStateChange) {
		queueCallback(onStateChange);

		// In COMING_UP or GOING_DOWN the listener is only queued.
		switch (m_state) {
		case DOWN:
			// A layout left visible by pinning goes straight to UP and falls through to deliver
			// callbacks, with no visibility change.
			if (m_extendedKeyboardLayout.getVisibility() != View.VISIBLE) {
				m_state = ISoftKeyboard.State.COMING_UP;
				m_extendedKeyboardLayout.setVisibility(View.VISIBLE);
				break;
			}

			m_state = ISoftKeyboard.State.UP;
		case UP:
			deliverCallbacks();
			break;
		}
	}

	@Override
	public void hide2(ISoftKeyboard.StateListener onStateChange) {
		queueCallback(onStateChange);

		switch (m_state) {
		case UP:
			// A pinned or already hidden layout skips GOING_DOWN and falls through to DOWN,
			// delivering callbacks without hiding anything.
			if (m_extendedKeyboardLayout.getVisibility() == View.VISIBLE && !m_pinned) {
				m_state = ISoftKeyboard.State.GOING_DOWN;
				m_extendedKeyboardLayout.setVisibility(View.GONE);
				break;
			}

			m_state = ISoftKeyboard.State.DOWN;
		case DOWN:
			deliverCallbacks();
			break;
		}
	}
}
