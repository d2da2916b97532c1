/*
 * Bridges seamless-feature callbacks to the app switcher UI. Each enable or disable callback only
 * posts a task to the handler returned by getMainHandler. The posted task shows or hides the
 * switcher on the view given at construction, inside the activity's root layout. The real work
 * therefore runs later, on that handler's thread, not in the caller's.
 */
package com.pelvaro.hdx.client.gui;

import android.view.View;

import com.pelvaro.client.module.vd.twi.client.SeamlessFeatureEnabler;
import com.pelvaro.client.module.vd.twi.client.TwiClientUIHelper;
import com.pelvaro.client.module.vd.twi.client.appswitcher.AppSwitcherUtil;
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;

class AppSwitchFeatureListener implements SeamlessFeatureEnabler {
	final SessionViewBuilder builder;
	final View view;

	AppSwitchFeatureListener(SessionViewBuilder builder, View view) {
		this.builder = builder;
		this.view = view;
	}

	private void enableAppSwitch(View appSwitcherHostView) {

		// The session-sharing multi-window state is read when the posted task runs, not when the
		// enable callback arrived.
		AppSwitcherUtil.INSTANCE.enableAppSwitch(appSwitcherHostView, ReceiverViewActivity.getRootLayout(builder.activity), TwiWindowManager.isSessionSharingAppMultiWindowActive());

	}

	private void disableAppSwitch(View app_switcher_host_layout) {
		TwiClientUIHelper.INSTANCE.disableAppSwitcher(app_switcher_host_layout, ReceiverViewActivity.getRootLayout(builder.activity));
		// Disabling goes through TwiClientUIHelper, but the shared static flag on AppSwitcherUtil
		// is also cleared here directly, so later reads of isAppSwitcherEnabled see false.
		AppSwitcherUtil.isAppSwitcherEnabled = false;

	}

	@Override
	public void onAppSwitchFeatureEnabled() {
		ReceiverViewActivity.getMainHandler(builder.activity).post(() -> enableAppSwitch(view));
	}

	@Override
	public void onAppSwitcherFeatureDisabled() {
		ReceiverViewActivity.getMainHandler(builder.activity).post(() -> disableAppSwitch(view));
	}

}
