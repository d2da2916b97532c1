/*
 * A ViewGroup whose measuring, layout and own visibility changes are all handled by a ViewDelegate
 * instead of by itself. createView stores the delegate in a thread-local and then asks the finder
 * for the view. A DelegatingView constructed on that thread takes the delegate and clears the
 * slot. The delegate can call superOnMeasure and superOnVisibilityChanged to reach the default
 * ViewGroup behaviour.
 */
package com.pelvaro.hdx.client.gui;

import app.receiver.ViewFinder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DelegatingView extends ViewGroup {
	public static interface ViewDelegate {
		void onMeasure2(DelegatingView view, int widthMeasureSpec, int heightMeasureSpec);

		void onVisibilityChanged2(DelegatingView view, int visibility);

		void onLayout2(DelegatingView view, boolean changed, int left, int top, int right, int bottom);
	}

	// Hands the delegate to a view constructed on this thread while the finder runs
	private static final ThreadLocal pendingDelegate = new ThreadLocal();

	public static View createView(final int resId, final ViewFinder finder, final DelegatingView.ViewDelegate delegate) {
		pendingDelegate.set(delegate);
		// If no DelegatingView is constructed during this call, the delegate stays in the
		// thread-local until some view takes or clears it.
		return finder.findViewById(resId);
	}

	private final DelegatingView.ViewDelegate delegate;

	public DelegatingView(final Context context, final AttributeSet attr) {
		super(context, attr);
		final DelegatingView.ViewDelegate delegate = (ViewDelegate) pendingDelegate.get();
		this.delegate = delegate;
		// Clearing the slot stops a later view on this thread from picking up the same delegate.
		pendingDelegate.remove();
	}

	private DelegatingView.ViewDelegate getDelegate() {
		// Falls back to the thread-local when the constructor found no delegate.
		return (delegate == null) ? (ViewDelegate) pendingDelegate.get() : delegate;
	}

	public void superOnMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void superOnVisibilityChanged(final int visibility) {
		// Passes this view as the changed view, matching what onVisibilityChanged forwards to the
		// delegate.
		super.onVisibilityChanged(this, visibility);
	}

	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		getDelegate().onLayout2(this, changed, left, top, right, bottom);
	}

	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		getDelegate().onMeasure2(this, widthMeasureSpec, heightMeasureSpec);
	}

	protected void onVisibilityChanged(final View changedView, final int visibility) {
		// Only changes to this view are forwarded, not visibility changes reported for ancestors.
		if (changedView == this) {
			getDelegate().onVisibilityChanged2(this, visibility);
		}
	}
}
