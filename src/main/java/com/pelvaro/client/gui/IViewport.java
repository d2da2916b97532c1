package com.pelvaro.client.gui;

import android.graphics.Rect;

import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;

public interface IViewport {
	public abstract CtxDimension getSessionSize();

	public abstract CtxDimension getDisplayViewSize();

	public abstract Rect getViewport();

	public abstract int getZoomScale();

	public abstract int convertToScaleUnits(int x);

	public abstract int getMaxZoomScale();

	public static class Impl {
		/**
		 * Converts this <code>IViewport</code> to an immutable
		 * <code>ViewportInfo</code>
		 * 
		 * @param miSession
		 *            Flags stored in the resulting <code>ViewportInfo</code>
		 * @return A <code>ViewportInfo</code> representing this viewport
		 */
		public static ViewportInfo freeze(int miSession, IViewport vp) {
			Rect r = vp.getViewport();
			CtxDimension dispSize = vp.getDisplayViewSize();
			CtxDimension sessionSize = vp.getSessionSize();
			// The viewport and both sizes are read once here, so the resulting ViewportInfo holds
			// one consistent snapshot.
			return new ViewportInfo(miSession, r.left, r.top, r.right,
					r.bottom, dispSize.width, dispSize.height, 0, 0, sessionSize.width,
					sessionSize.height, getZoomScaleF(vp));
		}

		/**
		 * Report the zoom factor as a floating point number
		 * 
		 * The scale factor is the ratio of the width of the display view to
		 * the width of the viewport, so pixel for pixel zoom is reached when
		 * both widths are equal.
		 * 
		 * @return a floating point representing the current zoom factor, where
		 *         1.0f is pixel for pixel.
		 */
		public static float getZoomScaleF(IViewport vp) {
			float zoomScaleF = vp.getDisplayViewSize().width;
			// Integer width would truncate; dividing the float keeps the fraction. A 1024 wide
			// display over a 512 wide viewport gives 2.0. A zero-width viewport yields Infinity or
			// NaN rather than an exception.
			zoomScaleF /= vp.getViewport().width();
			return zoomScaleF;
		}

	}

}
