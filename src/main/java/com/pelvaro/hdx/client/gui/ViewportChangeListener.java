package com.pelvaro.hdx.client.gui;

import android.view.View;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;

import app.geometry.Point2;
import viewport.ViewportControllerFactory;

/**
 * Viewport change listener that updates session/stats/connection state in response to viewport change.
 */
class ViewportChangeListener implements ViewportControllerFactory.ViewportListener {

	final SessionViewBuilder builder;

	ViewportChangeListener(SessionViewBuilder builder) {
		this.builder = builder;
	}

	@Override
	public boolean onPointChanged(Point2 pointer) {
		// Returns false when the pointer view is hidden, so no pointer is supplied.
		if (builder.activity.inputView.getVisibility() != View.VISIBLE) {
			return false;
		}
		ReceiverViewActivity.getSessionStateOf(builder.activity).onCursorChanged(pointer);
		return true;
	}

	@Override
	public void onInfoChanged(ViewportInfo viewport, Point2 pointer)
	{
		builder.activity.sessionUiController.onViewportChanged(viewport);
		SessionStatus sessionStatus = builder.sessionStatus;
		if (sessionStatus != null) {
			sessionStatus.setViewport(viewport.getViewportRect());
		}

		// A negative coordinate means no pointer, so the session size update is skipped.
		if (pointer.getX() >= 0 && pointer.getY() >= 0) {
			builder.activity.sessionManager.updateSize(pointer.getX(), pointer.getY());
		}

		// The session is rendered again on each viewport update, before the event is sent on.
		ReceiverViewActivity.getSessionFlagsOf(builder.activity).render2();

		ReceiverViewActivity.getMrvcInitializer(builder.activity).sendEventViewportChanged(viewport);
	}
}
