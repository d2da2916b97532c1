/*
 * Receives toolbar events as an RxJava Observer and dispatches on each event's string resource id.
 * An id of -1 refreshes the toolbar buttons. Any other id dismisses the toolbar dialog and runs
 * the matching action. The keyboard action waits on a 100 ms timer subscribed on the io scheduler
 * and observed on the Android main thread, whose completion runs KeyboardButtonObserver.
 * onSubscribe ignores its disposable, so this observer never cancels its own subscription.
 */
package com.pelvaro.hdx.client.gui;

import io.reactivex.Observer;

import com.pelvaro.hdx.client.gui.toolbar.ToolbarEvents;
import com.pelvaro.hdx.client.gui.toolbar.ToolbarUtil;
import com.pelvaro.util.LogFacade;

import java.util.concurrent.TimeUnit;

import res.Strings;

class ToolbarObserver implements Observer {

	final SessionViewBuilder builder;

	ToolbarObserver(SessionViewBuilder builder) {
		this.builder = builder;
	}

	public void handleToolbarButton(ToolbarEvents.ToolbarEvent event1) {
		int resourceId = event1.getId();
		// -1 is handled before any resource lookup, since getString on -1 throws
		// Resources.NotFoundException.
		if (resourceId == -1) {
			builder.activity.updateToolbarButtons();
		} else {
			// An id matching none of the branches below is still logged and still dismisses the
			// dialog, but no action runs.
			LogFacade.logVerbose("Toolbar", builder.activity.getResources().getString(resourceId) + " button event received!");
			builder.activity.dismissToolbarDialog();
			if (resourceId == Strings.help) {
				SessionViewBuilder.showHelpSheetStatic(builder);
			} else if (resourceId == Strings.pointer) {
				SessionViewBuilder.togglePointerStatic(builder);
			} else if (resourceId == Strings.magnifier) {
				SessionViewBuilder.toggleMagnifierStatic(builder);
				ToolbarUtil.Companion.trackEvent("Magnifier");
			} else if (resourceId == Strings.keyboard) {
				KeyboardButtonObserver observer = new KeyboardButtonObserver(this, resourceId);
				// Adding the timer's disposable to the activity's container lets the activity
				// dispose of it with its other subscriptions.
				builder.activity.disposable.add(io.reactivex.Completable.timer(100L, TimeUnit.MILLISECONDS).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(observer));
				ToolbarUtil.Companion.trackEvent("Keyboard");
			} else if (resourceId == Strings.fullscreen) {
				builder.activity.toggleFullscreen();
			} else if (resourceId == Strings.disconnect) {
				builder.activity.disconnectFromServer(false);
				ToolbarUtil.Companion.trackEvent("Disconnect");
			}
		}
	}

	@Override
	public void onComplete() {
		LogFacade.logDebug("ReceiverViewActivity", "Toolbar observer onComplete");
	}

	@Override
	public void onError(Throwable ex) {
		LogFacade.logDebug("ReceiverViewActivity", "Toolbar observer onError " + ex.getMessage());
	}

	@Override
	public void onNext(Object o) {
		// The cast assumes every emitted item is a ToolbarEvent; any other type throws
		// ClassCastException here.
		handleToolbarButton((ToolbarEvents.ToolbarEvent) o);
	}

	@Override
	public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
	}

}
