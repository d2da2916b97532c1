/*
 * A ViewGroup that hands its layout, measuring and own visibility changes to a ViewDelegate. The
 * view is built by layout inflation, so createView passes the delegate through a per-thread slot.
 * The constructor takes the delegate from that slot and then empties it. measureSuper and
 * dispatchVisibility let the delegate fall back to the ViewGroup's default behaviour.
 */
package com.pelvaro.client.gui;

import app.receiver.ViewFinder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DelegatingView extends ViewGroup {

    public interface ViewDelegate {
        void onLayout(DelegatingView view, boolean changed, int l, int t, int r, int b);
        void onMeasure(DelegatingView view, int widthMeasureSpec, int heightMeasureSpec);
        void onVisibilityChanged(DelegatingView view, int visibility);
    }

    private static final ThreadLocal<ViewDelegate> pendingDelegate = new ThreadLocal<ViewDelegate>();

    private final ViewDelegate delegate;

    public DelegatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        delegate = pendingDelegate.get();
        pendingDelegate.set(null);
    }

    /**
     * Fields are only assigned after the super constructor returns. If a callback runs before
     * that, the field is still null, so the pending slot is used instead.
     */
    private ViewDelegate getDelegate() {
        ViewDelegate result = delegate;
        if (result == null)
            result = pendingDelegate.get();
        return result;
    }

    /**
     * For a delegate that wants the standard ViewGroup measuring instead of its own.
     */
    @SuppressLint("WrongCall") // Lint checker doesn't know about delegate.
    public void measureSuper(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        getDelegate().onLayout(this, changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        getDelegate().onMeasure(this, widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Changes to an ancestor's visibility also arrive here. Only changes to this view itself
        // reach the delegate.
        if (changedView == this)
            getDelegate().onVisibilityChanged(this, visibility);
    }

    public void dispatchVisibility(int visibility) {
        super.onVisibilityChanged(this, visibility);
    }

    public static View createView(int layoutId, ViewFinder kit, ViewDelegate delegate) {
        // Must be set before the lookup below, because the view's constructor reads it on this
        // same thread.
        pendingDelegate.set(delegate);
        return kit.findViewById(layoutId);
    }
}
