/*
 * Reacts to each canvas and session size change of the session view. The session UI controller
 * gets first refusal. Otherwise this listener updates the UI configuration and records rotations.
 * It feeds the size calculator and may ask the server for a new size. It schedules the launch when
 * the controller reports a zero session size, resizes the viewport display, and forwards the size
 * to the keyboard. If the keyboard has just become shown, the whole change is replayed after 500
 * ms, and a relayout of the session view is posted last.
 */
package com.pelvaro.hdx.client.gui;

import android.graphics.Bitmap;
import android.view.WindowManager;

import com.pelvaro.hdx.client.gui.keyboard.ISoftKeyboard;
import com.pelvaro.hdx.client.gui.keyboard.SystemSoftKeyboard;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SizeChangeListener;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.util.LogFacade;

import session.GuiSessionGate;
import launch.LaunchParams;
import app.receiver.ReceiverConfigHolder;
import viewport2.ViewportController;

class SessionUpdateListener implements SizeChangeListener {

	final SessionViewBuilder builder;
	final SystemSoftKeyboard.SoftKeyboardFlags flags;
	final ViewportController viewportController;

	SessionUpdateListener(SessionViewBuilder builder, SystemSoftKeyboard.SoftKeyboardFlags flags, ViewportController viewportController) {
		this.builder = builder;
		this.flags = flags;
		this.viewportController = viewportController;
	}

	private int currentOrientation() {
		return SessionViewBuilder.getOrientation(builder);
	}

	private void applyBitmap(Profile profile, Bitmap bitmap) {
		// Orientation is passed as a supplier, so launchExperience reads the builder's orientation
		// when it needs it, not the value at posting time.
		builder.activity.sessionManager.launchExperience(builder.activity, ReceiverViewActivity.getMainHandler(builder.activity), profile, builder.activity.getSessionLauncher(),
			bitmap, () -> currentOrientation(), builder.activity.getSessionUi().getTouchCallbackRegistrar(), ReceiverViewActivity.isMobileFriendly(builder.activity));
	}

	private void resizeIfVisible(SystemSoftKeyboard.SoftKeyboardFlags keyboardFlags, int w, int h, int ww, int wh, int bits, int color) {
		// The replay happens only if the keyboard is still shown 500 ms later. In that replay
		// wasShown is read as true, so it schedules no further replay.
		if (keyboardFlags.getShown()) {
			onSizeChanged3(w, h, ww, wh, bits, color);
		}
	}

	private void relayout() {
		SessionViewBuilder.getSessionView(builder).requestLayout();
	}

	@Override
	public void onSizeChanged3(int cnvWidth, int cnvHeight, int sessionWidth, int sessionHeight, int bitsPerPixel, int colorMode) {

		// A zero-area size is only logged and processing goes on. The size calculator, the server
		// request and the viewport resize below all require both dimensions to be positive.
		if (cnvWidth == 0 || cnvHeight == 0) {
			LogFacade.logInfoFeature("ReceiverViewActivity", "SessionUiUpdate",
				"Window size changed to zero area: width=" + cnvWidth + ", height=" + cnvHeight);
		}

		// A true result means the controller consumed the event, and nothing below runs, not even
		// the posted relayout.
		if (builder.activity.sessionUiController.onPointerEvent(cnvWidth, cnvHeight, sessionWidth, sessionHeight, bitsPerPixel, colorMode)) {
			return;
		}

		// Handle UI state change events.
		builder.activity.getSessionUi().handleConfigurationChange(builder.activity.fullscreenMode, cnvWidth, cnvHeight, builder.activity.getResources().getConfiguration());

		builder.activity.sessionUiController.getImmersiveController().flushPending();

		int orientation = builder.activity.getResources().getConfiguration().orientation;
		// Example: the stored orientation is portrait and the configuration says landscape.
		// suspended becomes true and the stored value becomes landscape. The next call with
		// landscape sets suspended back to false.
		flags.setSuspended(orientation != SessionViewBuilder.getOrientation(builder));
		if (flags.getSuspended()) {
			SessionViewBuilder.setOrientation(builder, orientation);
		}

		boolean wasShown = flags.getShown();
		// The canvas size is recorded only if the keyboard was not shown on entry. The server
		// resize is requested only once the session is launched and the GUI session gate is
		// inactive.
		if (!wasShown && cnvWidth > 0 && cnvHeight > 0) {
			builder.host.getSessionSizeCalculator().set(SessionViewBuilder.getOrientation(builder), cnvWidth, cnvHeight);
			if (builder.activity.sessionManager.isLaunched() && !GuiSessionGate.INSTANCE.isActive()) {
				builder.host.requestSessionSizeChange(false, SessionViewBuilder.getOrientation(builder), builder.activity.fullscreenMode);
			}
		}

		if (builder.activity.sessionUiController.isZeroPoint(sessionWidth, sessionHeight)) {
			if (!builder.activity.sessionManager.isLaunched()) {
				Profile profile = builder.profile;
				Bitmap bitmap = builder.bitmap;
				// Profile and bitmap are captured now, so the delayed launch uses these values
				// even if the builder's fields change before it runs.
				Runnable launchTask = () -> applyBitmap(profile, bitmap);
				SessionUiController.postWithDelay(ReceiverViewActivity.getMainHandler(builder.activity), launchTask,
					LaunchParams.fromIntent(builder.activity.getIntent(),
						builder.activity.getSession().getWindowContextInstance())
				);
			}
			// The layout is applied only when the configured screen layout value is non-zero.
			if (ReceiverConfigHolder.getSettings().getScreenLayoutValue() != 0) {
				SessionViewBuilder.applyLayout(builder, ReceiverViewActivity.getRootLayout(builder.activity));
			}
			builder.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		if (cnvWidth > 0 && cnvHeight > 0) {
			viewportController.resizeDisplayView(bitsPerPixel, colorMode, cnvWidth, cnvHeight);
		}

		// The keyboard is given a no-op listener, so its own size handling reports nothing back
		// here.
		SessionViewBuilder.getKeyboard(builder).onSizeChanged2(cnvWidth, cnvHeight, sessionWidth, sessionHeight, ISoftKeyboard.StateListener.NO_OP_LISTENER);

		// Repeat the size change once the keyboard has become shown
		if (!wasShown && flags.getShown()) {
			ReceiverViewActivity.getMainHandler(builder.activity).postDelayed(() ->
					resizeIfVisible(flags, cnvWidth, cnvHeight, sessionWidth, sessionHeight, bitsPerPixel, colorMode),
				500L);
		}
		// Posted rather than called, so the layout request runs after the current handler message
		// completes.
		ReceiverViewActivity.getMainHandler(builder.activity).post(() -> relayout());
	}
}
