/*
 * A task run on the given handler that enables the local IME on the builder's host when the
 * profile's localIMEKey value is true. A missing value defaults to false and leaves the IME
 * unchanged.
 */
package com.pelvaro.hdx.client.gui;

import android.os.Handler;

import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;

import tasks.HandlerTask;

class ProfileCheckTask extends HandlerTask {
	final SessionViewBuilder builder;


	ProfileCheckTask(SessionViewBuilder builder, Handler mainHandler) {
		super(mainHandler);
		this.builder = builder;
	}

	@Override
	public void execute() {
		if (Profile.ProfileValues.getBoolean2(builder.profile, ICAProfile.localIMEKey, false)) {
			builder.host.enableLocalIme();
		}
	}
}
