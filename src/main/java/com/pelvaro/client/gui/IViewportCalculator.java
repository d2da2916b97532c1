package com.pelvaro.client.gui;

import android.graphics.Rect;

import com.pelvaro.client.LogHelper;
import com.pelvaro.client.graphics.CtxDimension;

public interface IViewportCalculator extends IViewport {
	/**
	 * Sets the viewport bounds in session pixels
	 */
	public abstract void setViewport(int minX, int minY, int maxX, int maxY);

	public static class Impl {
		/**
		 * Calculates and applies the new viewport for a given zoom scale.
		 * <ul>
		 * <li>If the zoom is below 1 or the resulting view would exceed the
		 * session in both axes, the whole session is fitted into the display
		 * view, padding one axis.</li>
		 * <li>Otherwise the requested focus point is kept where it is and the
		 * viewport is constrained to the session.</li>
		 * </ul>
		 * 
		 * @param zoom
		 *            the requested zoom scale
		 * @param focusX
		 *            X axis of focus in display view pixels; -1 for the
		 *            centre, below -1 for the full display width
		 * @param focusY
		 *            Y axis of focus in display view pixels; -1 for the
		 *            centre, below -1 for the full display height
		 * @return boolean indicating whether the viewport has changed as a
		 *         result of the request
		 */
		public static boolean requestZoom(int zoom, int focusX, int focusY,
				IViewportCalculator vp) {
			int oldZoom = vp.getZoomScale();
			boolean viewportHasChanged = false;
			int newViewWidth, newViewHeight;
			int newViewX, newViewY;
			final int maxZoom = vp.getMaxZoomScale();
			if (zoom == oldZoom) {
				// No change
			} else if (zoom > oldZoom && oldZoom == maxZoom) {
				// Zoom is already at maximum
			} else {
				// Only a zoom-in is clamped; a request above maximum while zooming out passes
				// through unchanged.
				if (zoom > oldZoom && zoom > maxZoom) {
					zoom = maxZoom; // handle zooming in beyond maximum zoom
				}
				CtxDimension sess = vp.getSessionSize();
				int sess_w = sess.width;
				int sess_h = sess.height;
				if (sess_w <= 0 || sess_h <= 0) {
					// sanity check
				} else {
					CtxDimension disp = vp.getDisplayViewSize();
					int view_w = disp.width;
					int view_h = disp.height;
					if (view_w <= 0 || view_h <= 0) {
						// sanity check
					} else {
						float sess_aspectRatio = (float) sess_w / sess_h;
						float view_aspectRatio = (float) view_w / view_h;
						newViewWidth = 0;
						newViewHeight = 0;
						// Zoom of zero or below leaves both sizes at zero, which forces the
						// fit-to-session branch below.
						if (zoom > 0) {
							// Zoom is in scale units, so the display size is converted first; with
							// 100 units per pixel, a 1000 pixel view at zoom 200 gives 500 session
							// pixels.
							newViewWidth = vp.convertToScaleUnits(view_w)
									/ zoom;
							newViewHeight = vp.convertToScaleUnits(view_h)
									/ zoom;
						}

						// Fit branch: the whole session is shown and one axis is padded so the
						// viewport keeps the display aspect ratio.
						if (zoom < 1
								|| (newViewWidth > sess_w && newViewHeight > sess_h)) {
							// remove unoccupied region

							if (view_aspectRatio > sess_aspectRatio) {
								// Widen the session to the display aspect and centre it, so
								// newViewX is negative; for example a session of 800x600 on a
								// 1600x900 view gives a padded width of 1066 and an x of -133.
								int paddedSess_w = sess_h * view_w / view_h;
								newViewX = (sess_w - paddedSess_w) / 2;
								newViewY = 0;
								newViewWidth = paddedSess_w;
								newViewHeight = sess_h;

							} else {
								newViewX = 0;
								newViewY = 0;
								newViewWidth = sess_w;
								// The session fills the width and the height grows to the display
								// aspect, padding below only.
								newViewHeight = sess_w * view_h / view_w;
							}
						} else {
							// center the new zoom around the focus coordinates
							Rect viewport = vp.getViewport();
							int oldViewX = viewport.left;
							int oldViewY = viewport.top;
							int relativeX, relativeY;
							// Focus -1 means centre, below -1 means the far edge, and anything
							// else is taken as a display pixel.
							relativeX = focusX > -2 ? focusX == -1 ? view_w / 2
									: focusX : view_w;
							relativeY = focusY > -2 ? focusY == -1 ? view_h / 2
									: focusY : view_h;
							relativeX = vp.convertToScaleUnits(relativeX);
							relativeY = vp.convertToScaleUnits(relativeY);
							// Keeps the session point under the focus fixed: its offset is
							// relative/oldZoom before and relative/zoom after. oldZoom is nonzero
							// here because a zero oldZoom would throw on this division.
							newViewX = oldViewX + relativeX / oldZoom
									- relativeX / zoom;
							newViewY = oldViewY + relativeY / oldZoom
									- relativeY / zoom;
							// Clamp to the session origin before checking the far edges; the
							// far-edge checks below may move the origin again.
							if (newViewX < 0) {
								newViewX = 0;
							}
							if (newViewY < 0) {
								newViewY = 0;
							}
							int newViewRight = newViewX + newViewWidth;
							int newViewBottom = newViewY + newViewHeight;

							if (view_aspectRatio > sess_aspectRatio) {
								// display is wider than the session
								if (newViewWidth > sess_w) {
									// pad left and right
									newViewX = (sess_w - newViewWidth) / 2;
									newViewRight = newViewX + newViewWidth;
								} else if (newViewRight > sess_w) {
									// normal scroll
									newViewRight = sess_w;
									newViewX = newViewRight - newViewWidth;
								}
								if (newViewBottom > sess_h) {
									newViewBottom = sess_h;
									newViewY = newViewBottom - newViewHeight;
								}
							} else if (view_aspectRatio < sess_aspectRatio) {
								// display is higher than the session
								if (newViewHeight > sess_h) {
									// pad below
									newViewY = 0;
									newViewBottom = newViewHeight;
								} else if (newViewBottom > sess_h) {
									// normal scroll
									newViewBottom = sess_h;
									newViewY = newViewBottom - newViewHeight;
								}
								if (newViewRight > sess_w) {
									newViewRight = sess_w;
									newViewX = newViewRight - newViewWidth;
								}
							} else {
								if (newViewRight > sess_w) {
									newViewRight = sess_w;
									newViewX = newViewRight - newViewWidth;
								}
								if (newViewBottom > sess_h) {
									newViewBottom = sess_h;
									newViewY = newViewBottom - newViewHeight;
								}
							}
						}
						// Reached on every successful recalculation, even if the result equals the
						// current viewport, so true does not guarantee movement.
						vp.setViewport(newViewX, newViewY, newViewX
								+ newViewWidth, newViewY + newViewHeight);

						viewportHasChanged = true;
					}
				}
			}
			return viewportHasChanged;
		}

		/**
		 * Returns the smaller magnitude of the two values; the sign is always dropped, so the
		 * result is never negative (except for Integer.MIN_VALUE, whose negation stays negative).
		 */
		private static int absMin(int a, int b) {
			if (a < 0) {
				a = -a;
			}
			if (b < 0) {
				b = -b;
			}
			if (a < b) {
				b = a;
			}
			return b;
		}

		/**
		 * Zooms so that an area of the session, specified by a bounding box, is
		 * fitted to the screen, limited by the maximum zoom.
		 * 
		 * @param left
		 *            X axis of top left corner in session pixels
		 * @param top
		 *            Y axis of top left corner in session pixels
		 * @param right
		 *            X axis of bottom right corner in session pixels
		 * @param bottom
		 *            Y axis of bottom right corner in session pixels
		 * @return boolean indicating whether the viewport has changed as a
		 *         result of the request
		 */
		public static boolean requestToFit(int left, int top, int right,
				int bottom, IViewportCalculator vp) {
			CtxDimension disp = vp.getDisplayViewSize();
			final int displayWidth = disp.width;
			final int displayHeight = disp.height;
			// A zero display height yields an infinite or NaN ratio rather than an exception.
			final float aspectRatio = (float) displayWidth / displayHeight;
			final float areaToFit_aspectRatio = (float) (right - left)
					/ (bottom - top);
			int zoom;
			if (aspectRatio > areaToFit_aspectRatio) {
				// display aspect is wider than area. fit vertically
				zoom = absMin(vp.getMaxZoomScale(), bottom <= top ? /*
																	 * divide by
																	 * zero
																	 */
				Integer.MAX_VALUE : vp.convertToScaleUnits(displayHeight)
						/ (bottom - top));
			} else {
				// display aspect is higher than area. fit horizontally
				zoom = absMin(vp.getMaxZoomScale(), right <= left ? /*
																	 * divide by
																	 * zero
																	 */
				Integer.MAX_VALUE : vp.convertToScaleUnits(displayWidth)
						/ (right - left));
			}
			boolean viewportHasChanged;
			// Same zoom means only the centre differs; the scroll moves the viewport centre onto
			// the box centre.
			if (zoom == vp.getZoomScale()) {
				// easy, just scroll
				Rect viewport = vp.getViewport();
				int x = ((left + right) - (viewport.left + viewport.right)) / 2;
				int y = ((top + bottom) - (viewport.top + viewport.bottom)) / 2;
				viewportHasChanged = requestScroll(x, y, vp);
			} else {
				viewportHasChanged = requestZoom(zoom, -1, -1,
						new ViewportWrapper(vp) {
							private Rect m_viewport = m_innerViewportCalculator
									.getViewport();
							private int m_zoomScale = m_innerViewportCalculator
									.getZoomScale();

							@Override
							public Rect getViewport() {
								return m_viewport;
							}

							@Override
							public int getZoomScale() {
								return m_zoomScale;
							}

							@Override
							public void setViewport(int minX, int minY,
									int maxX, int maxY) {
								// The identity check detects that an earlier setViewport already
								// reached the inner calculator and replaced its Rect; then the
								// values are passed straight through.
								if (getViewport() != m_innerViewportCalculator
										.getViewport()) {
									// inner refused to change viewport. don't
									// try to be fancy.
									m_innerViewportCalculator.setViewport(minX,
											minY, maxX, maxY);
								} else {
									// work out a scroll
									int x = ((left + right) - (minX + maxX)) / 2;
									int y = ((top + bottom) - (minY + maxY)) / 2;
									if (x != 0 || y != 0) {
										// The cached zoom must match the cached viewport so
										// requestScroll sees a consistent state.
										m_zoomScale = convertToScaleUnits(displayWidth)
												/ (maxX - minX);
										m_viewport = new Rect(minX, minY, maxX,
												maxY);
										// Passes this, so the scroll lands back in setViewport; if
										// the inner Rect has not changed yet, it may scroll again
										// toward the box centre until the offset is zero.
										requestScroll(x, y, this);
									} else {
										m_innerViewportCalculator.setViewport(
												minX, minY, maxX, maxY);
									}
								}
							}
						});
			}
			return viewportHasChanged;
		}

		/**
		 * Resizes the viewport, adjusting the origin so that it stays centred
		 * horizontally within the session where possible
		 * 
		 * @param width
		 *            New width of the viewport (session pixels)
		 * @param height
		 *            New height of the viewport (session pixels)
		 * @param vp
		 *            The viewport
		 * @return boolean indicating whether the viewport has changed as a
		 *         result of the request
		 */
		public static boolean requestResize(int width, int height,
				IViewportCalculator vp) {
			boolean viewportHasChanged = false;
			CtxDimension sessionSize = vp.getSessionSize();
			int session_w = sessionSize.width;
			int session_h = sessionSize.height;
			Rect rect = vp.getViewport();
			int oldWidth = rect.width();
			if (width != oldWidth || height != rect.height()) {
				// Larger than the session in both axes: the requested size is dropped and zoom 0
				// fits the session instead.
				if ((width > session_w) && (height > session_h)) {
					// new view > session. forget about new viewport width and
					// just zoom to fit
					viewportHasChanged = Impl.requestZoom(0, 0, 0, vp);
				} else {
					int new_left = rect.left;
					int new_top = rect.top;
					int new_right;
					int new_bottom;
					if (width > session_w) {
						// viewport wider than session. pad out L&R.
						new_left = (session_w - width) / 2;
						new_right = new_left + width;
					} else {
						// we'll attempt to keep the new axis in the middle
						new_left += (oldWidth - width) / 2;
						new_right = new_left + width;
						if (new_left < 0) {
							// truncate resize so as not to cause left padding
							new_left = 0;
							// Once the left edge is pinned to 0 the right edge is simply the
							// width.
							new_right = width;
						} else if (new_right > session_w) {
							// adjust origin so as not to cause right padding
							new_right = session_w;
							new_left = new_right - width;
						}
					}
					if (height > session_h) {
						// viewport higher than session. pad out below.
						new_top = 0;
						new_bottom = height;
					} else {
						// constrain height only
						new_bottom = new_top + height;
						if (new_bottom > session_h) {
							// adjust origin so as not to cause bottom padding
							new_bottom = session_h;
							new_top = new_bottom - height;
						}
					}

					vp.setViewport(new_left, new_top, new_right, new_bottom);
					viewportHasChanged = true;
				}
			}
			return viewportHasChanged;
		}

		/**
		 * Translates the viewport by a distance in the sesson plane
		 * 
		 * @param dx
		 *            Delta-X in session pixels
		 * @param dy
		 *            Delta-Y in session pixels
		 * @param vp
		 *            The viewport
		 * @return boolean indicating whether the viewport has changed as a
		 *         result of the request
		 */
		public static boolean requestScroll(int dx, int dy,
				IViewportCalculator vp) {
			boolean viewportHasChanged = false;
			if (dx != 0 || dy != 0) {
				CtxDimension sessionSize = vp.getSessionSize();
				int session_w = sessionSize.width;
				int session_h = sessionSize.height;
				Rect viewport = vp.getViewport();
				int view_w = viewport.width();
				int view_h = viewport.height();
				int oldLeft = viewport.left;
				int oldRight = viewport.right;
				int oldTop = viewport.top;
				int oldBottom = viewport.bottom;
				int new_left = oldLeft;
				int new_right = oldRight;
				int new_top = oldTop;
				int new_bottom = oldBottom;

				// only scroll in directions that have scrollable area
				if (view_w < session_w) {
					if (dx > 0) {
						// scroll right unless already at right edge
						if (oldRight < session_w) {
							new_left += dx;
							new_right = new_left + view_w;
							if (new_right > session_w) {
								new_right = session_w;
								new_left = new_right - view_w;
							}
						}
					} else if (dx < 0) {
						// scroll left unless already at left edge
						if (oldLeft > 0) {
							new_left += dx;
							new_right = new_left + view_w;
							if (new_left < 0) {
								new_left = 0;
								new_right = new_left + view_w;
							}
						}
					}
				}

				if (view_h < session_h) {
					if (dy > 0) {
						// scroll down unless already at bottom edge
						if (oldBottom < session_h) {
							new_top += dy;
							new_bottom = new_top + view_h;
							if (new_bottom > session_h) {
								new_bottom = session_h;
								new_top = new_bottom - view_h;
							}
						}
					} else if (dy < 0) {
						// scroll up unless already at top edge
						if (oldTop > 0) {
							new_top += dy;
							new_bottom = new_top + view_h;
							if (new_top < 0) {
								new_top = 0;
								new_bottom = new_top + view_h;
							}
						}
					}
				}

				// If the viewport did actually move, apply the change
				if (new_left != oldLeft || new_top != oldTop) {
					viewportHasChanged = true;
					vp.setViewport(new_left, new_top, new_right, new_bottom);
				}
			}
			return viewportHasChanged;
		}

		/**
		 * Moves the top left corner of the viewport, preserving its existing
		 * dimensions
		 * 
		 * @param left
		 *            Position of the left edge of the viewport in session
		 *            pixels
		 * @param top
		 *            Position of the top edge of the viewport in session pixels
		 * @param vp
		 *            The viewport
		 * @return boolean indicating whether the viewport has changed as a
		 *         result of the request
		 */
		public static boolean requestMove(int left, int top,
				IViewportCalculator vp) {
			Rect oldRect = vp.getViewport();
			// Converts the absolute target into a delta, so moves are clamped exactly like
			// scrolls.
			return requestScroll(left - oldRect.left, top - oldRect.top, vp);
		}

		/**
		 * Scrolls so that the specified subRect of the session is visible. If
		 * the specified subrect is larger than the viewport in either axis, the
		 * focus will be on the middle of the subrect in that axis. If it is
		 * wider than the viewport, the viewport is also zoomed to fit its
		 * width after scrolling.
		 * 
		 * @param left
		 *            X axis of top left corner in session pixels
		 * @param top
		 *            Y axis of top left corner in session pixels
		 * @param right
		 *            X axis of bottom right corner in session pixels
		 * @param bottom
		 *            Y axis of bottom right corner in session pixels
		 * @return boolean indicating whether the viewport has changed as a
		 *         result of the request
		 */
		public static boolean requestFocus(int left, int top, int right,
				int bottom, IViewportCalculator vp) {
			Rect viewport = vp.getViewport();
			int dx = 0, dy = 0;
			int oldRight = viewport.right;
			int oldLeft = viewport.left;
			int oldTop = viewport.top;
			int oldBottom = viewport.bottom;
			int scrollAndZoomRequest = 0;
			// Over-wide region: centre it, and request the zoom that fits its width into the
			// display.
			if (right - left > oldRight - oldLeft) {
				// focus region wider than viewport. center the focus and zoom
				// to fit its width
				dx = (left + right) - (oldLeft + oldRight);
				// Halves the difference of doubled centres, the offset between centres; the shift
				// rounds toward negative infinity.
				dx >>= 1;
				CtxDimension display = vp.getDisplayViewSize();
				final int displayWidth = display.width;
				scrollAndZoomRequest = vp.convertToScaleUnits(displayWidth)
						/ (right - left);
			} else if (right > oldRight) {
				dx = right - oldRight;
			} else if (left < oldLeft) {
				dx = left - oldLeft;
			}

			if (bottom - top > oldBottom - oldTop) {
				// focus region higher than viewport. center the focus
				dy = (top + bottom) - (oldTop + oldBottom);
				dy >>= 1;
			} else if (bottom > oldBottom) {
				dy = bottom - oldBottom;
			} else if (top < oldTop) {
				dy = top - oldTop;
			}

			// prepare zoom scroll and zoom scroll request if necessary

			final int innerTargetZoomScale = scrollAndZoomRequest;
			// Wrapper used only when a zoom is needed; the zoom is applied after the scroll,
			// keeping the horizontal centre and the top edge fixed.
			IViewportCalculator scrollAndZoom = scrollAndZoomRequest != 0 ? new ViewportWrapper(
					vp) {
				private Rect m_viewport = m_innerViewportCalculator
						.getViewport();
				private int m_zoomScale = m_innerViewportCalculator
						.getZoomScale();

				@Override
				public Rect getViewport() {
					return m_viewport;
				}

				@Override
				public int getZoomScale() {
					return m_zoomScale;
				}

				@Override
				public void setViewport(int minX, int minY, int maxX, int maxY) {
					// If the inner Rect already changed, the zoom step has run and its result is
					// passed through as is.
					if (getViewport() != m_innerViewportCalculator
							.getViewport()) {
						// inner refused to change viewport. don't try to be
						// fancy.
						m_innerViewportCalculator.setViewport(minX, minY, maxX,
								maxY);
					} else {
						m_zoomScale = convertToScaleUnits(getDisplayViewSize().width)
								/ (maxX - minX);
						m_viewport = new Rect(minX, minY, maxX, maxY);
						// the result of the zoom is ignored
						CtxDimension display = m_innerViewportCalculator
								.getDisplayViewSize();
						final int displayWidth = display.width;
						// Recursion ends because this next setViewport sees a replaced inner Rect.
						requestZoom(innerTargetZoomScale, displayWidth / 2, 0,
								this);
					}
				}
			} : vp;

			boolean viewportHasChanged;
			// scroll, zooming afterwards if requested
			if (dx != 0 || dy != 0) {
				viewportHasChanged = requestScroll(dx, dy, scrollAndZoom);
			} else {
				viewportHasChanged = false;
			}
			return viewportHasChanged;
		}

		/**
		 * Fits the viewport to the session, then zooms back to the initial
		 * zoom scale if the fit zoomed out further.
		 * 
		 * @param bFull
		 *            On the first call, true to fit the screen, false for 1:1
		 *            pixel zoom
		 * @return true unless the viewport had not been initialized yet
		 */
		public static boolean reinitializeViewport(boolean bFull,
				IViewportCalculator vp) {

			// A zero-width viewport means setViewport has never been called.
			final boolean viewPortHasNotBeenInitialized = vp.getViewport()
					.width() == 0;
			boolean viewportHasChanged = !viewPortHasNotBeenInitialized;
			// if the viewport has not been initialized, then
			// calculate the initial viewport from the requested
			// zoom, otherwise keep the current zoom
			final int initialZoomScale;
			if (viewPortHasNotBeenInitialized) {
				// Zero requests fit-to-screen; convertToScaleUnits(1) is the zoom at which one
				// display pixel shows one session pixel.
				initialZoomScale = bFull ? 0
								: /*
								 * zoom to fit screen
								 */
								vp.convertToScaleUnits(1);/* 1:1 pixel zoom */
			} else {
				initialZoomScale = vp.getZoomScale();
			}

			final ViewportWrapper enforceInitialZoomScale = new ViewportWrapper(
					vp) {
				private Rect m_viewPort = m_innerViewportCalculator
						.getViewport();
				private int m_zoomScale = m_innerViewportCalculator
						.getZoomScale();

				@Override
				public Rect getViewport() {
					return m_viewPort;
				}

				@Override
				public int getZoomScale() {
					return m_zoomScale;
				}

				@Override
				public void setViewport(int minX, int minY, int maxX, int maxY) {
					// Zoom implied by the fitted viewport, computed before deciding whether to
					// zoom in further.
					m_zoomScale = convertToScaleUnits(getDisplayViewSize().width)
							/ (maxX - minX);
					// Fits that already reach the initial zoom, and any call after the inner Rect
					// changed, go straight through, so this ends after one extra zoom.
					if (getViewport() != m_innerViewportCalculator
							.getViewport() || m_zoomScale >= initialZoomScale) {
						// inner refused to change viewport or no zoom in is
						// needed. don't try to be fancy.
						m_innerViewportCalculator.setViewport(minX, minY, maxX,
								maxY);
					} else {
						// Just change our notion of the view port
						m_viewPort = new Rect(minX, minY, maxX, maxY);
						// and zoom in to the initial zoom scale
						CtxDimension disp = m_innerViewportCalculator
								.getDisplayViewSize();
						final int displayWidth = disp.width;
						final int displayHeight = disp.height;
						Impl.requestZoom(initialZoomScale, displayWidth / 2,
								displayHeight / 2, this);
					}
				}
			};
			// Always fits first; the wrapper then zooms back in around the display centre if the
			// fit went below the initial zoom.
			Impl.requestZoom(0, 0, 0, enforceInitialZoomScale);
			return viewportHasChanged;
		}

		/**
		 * Base class allowing derived classes to override methods selectively
		 * rather than to have to forward every method
		 */
		protected abstract static class ViewportWrapper implements
				IViewportCalculator {
			protected final IViewportCalculator m_innerViewportCalculator;

			ViewportWrapper(IViewportCalculator inner) {
				m_innerViewportCalculator = inner;
			}

			@Override
			public CtxDimension getSessionSize() {
				return m_innerViewportCalculator.getSessionSize();
			}

			@Override
			public CtxDimension getDisplayViewSize() {
				return m_innerViewportCalculator.getDisplayViewSize();
			}

			@Override
			public int convertToScaleUnits(int x) {
				return m_innerViewportCalculator.convertToScaleUnits(x);
			}

			@Override
			public int getMaxZoomScale() {
				return m_innerViewportCalculator.getMaxZoomScale();
			}

		}

		/**
		 * With a null logger the calculator is returned unwrapped; otherwise each call is logged
		 * before and after forwarding.
		 */
		public static IViewportCalculator wrapWithLogging(final IViewportCalculator vp, final LogHelper.ILogger logger) {
			IViewportCalculator result = vp;
			if(logger != null) {
				result = new IViewportCalculator() {
					
					@Override
					public void setViewport(int minX, int minY, int maxX, int maxY) {
						logger.log("setViewport(" + minX + ", " + minY + ", " + maxX + ", " + maxY + ")");
						vp.setViewport(minX, minY, maxX, maxY);
					}
					
					@Override
					public CtxDimension getSessionSize() {
						logger.log("getSessionSize()");
						CtxDimension result = vp.getSessionSize();
						logger.log("getSessionSize() returned " + result.toString());
						return result;
					}
					
					@Override
					public CtxDimension getDisplayViewSize() {
						logger.log("getDisplayViewSize()");
						CtxDimension result = vp.getDisplayViewSize();
						logger.log("getDisplayViewSize() returned " + result.toString());
						return result;
					}
					
					@Override
					public Rect getViewport() {
						logger.log("getViewport()");
						Rect result = vp.getViewport();
						logger.log("getViewport() returned " + result.toString());
						return result;
					}
					
					@Override
					public int convertToScaleUnits(int x) {
						logger.log("convertToScaleUnits(" + x + ")");
						int result = vp.convertToScaleUnits(x);
						logger.log("convertToScaleUnits() returned " + result);
						return result;
					}
					
					@Override
					public int getZoomScale() {
						logger.log("getZoomScale()");
						int result = vp.getZoomScale();
						logger.log("getZoomScale() returned " + result);
						return result;
					}
					
					@Override
					public int getMaxZoomScale() {
						logger.log("getMaxZoomScale()");
						int result = vp.getMaxZoomScale();
						logger.log("getMaxZoomScale() returned " + result);
						return result;
					}
				};
			}
			return result;
		}
	}

}
