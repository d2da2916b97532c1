package viewport2;

import android.graphics.Rect;

import app.geometry.Rect2;

import com.pelvaro.hdx.client.gui.keyboard.ISoftKeyboard;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController;
import com.pelvaro.util.DisplayScreenHelper;

import scaling.ScaleUtils;

/**
 * Allows manipulating the visible area on remote screen.
 * 
 */
public interface ViewportWriter extends ViewportSource
{

	/**
	 * Sets the visible area
	 * 
	 * @param left
	 *        visible area rectangle, left
	 * @param top
	 *        visible area rectangle, top
	 * @param right
	 *        visible area rectangle, right
	 * @param bottom
	 *        visible area rectangle, bottom
	 */
	public void setViewport(int left, int top, int right, int bottom);


	class ViewportMoves
	{
		/**
		 * Note: Integer.MIN_VALUE may break things.
		 * 
		 * @return minimum of absolute values
		 */
		private static int minAbs(int a, int b)
		{
			if (a < 0)
				a = -a;
			if (b < 0)
				b = -b;
			return a < b ? a : b;
		}


		/**
		 * Zooms out to fit using a delegate that swallows intermediate steps and re-zooms until
		 * the scale reaches the target. Returns whether the viewport had a nonzero width.
		 */
		public static boolean fitViewport(boolean zoomToFit, final ViewportWriter vpc)
		{
			boolean hasContent = (vpc.getViewport().width() != 0);
			// With no content yet, the target is 0 (fit) when zoomToFit is set, otherwise one
			// scale unit.
			final int targetScale = hasContent ? vpc.getScale() : (zoomToFit ? 0 : vpc.scaleToView(1));
			zoomTo(0, 0, 0, new ViewportDelegate(vpc)
			{
				/**
				 * Visible area used during the subsequent zoom steps
				 */
				private Rect rect = vpc.getViewport();
				/**
				 * Scale derived from the visible area during the subsequent zoom steps
				 */
				private int scale = vpc.getScale();


				public void setViewport(int left, int top, int right, int bottom)
				{
					/*
					 * compute new scale based on the new visible area
					 */
					scale = scaleToView(getContentSize().getWidth()) / (right - left);
					/*
					 * An unrelated viewport change, or the target scale has been
					 * reached: let the real writer handle it
					 */
					if (getViewport() != vpc.getViewport() || scale >= targetScale)
						vpc.setViewport(left, top, right, bottom);
					else
					{
						rect = new Rect(left, top, right, bottom);
						Rect2 contentSize = vpc.getContentSize();
						// Keeps zooming around the content center with this delegate until the
						// scale reaches targetScale.
						zoomTo(targetScale, contentSize.getWidth() / 2, contentSize.getHeight() / 2, this);
					}
				}


				public int getScale()
				{
					return scale;
				}


				public Rect getViewport()
				{
					/*
					 * Arguments of the last intercepted setViewport call
					 */
					return rect;
				}
			});

			return hasContent;
		}


		/**
		 * Scrolls only as much as needed to make the target area visible.
		 * Re-centers the visible area if the target area is larger than it,
		 * zooming to fit its width when needed.
		 * 
		 * @return true, if the visible area has been moved
		 */
		public static boolean scrollIntoView(int left, int top, int right, int bottom, final ViewportWriter vpc)
		{
			Rect vr = vpc.getViewport();
			int vpLeft = vr.left, vpRight = vr.right, vpTop = vr.top, vpBottom = vr.bottom;
			int x, y;
			int targetScale = 0;
			if (right - left > vpRight - vpLeft)
			{
				// Target wider than the view: shift so both centers coincide; the sum halved by
				// >>1 rounds toward negative infinity.
				x = (left + right - (vpLeft + vpRight)) >> 1;
				// Scale at which the target width fills the view, e.g. scaleToView(1920) / 960.
				targetScale = vpc.scaleToView(vpc.getContentSize().getWidth()) / (right - left);
			}
			else if (right > vpRight)
				x = right - vpRight;
			else if (left < vpLeft)
				x = left - vpLeft;
			else
				x = 0;
			if (bottom - top > vpBottom - vpTop)
				y = (top + bottom - (vpTop + vpBottom)) >> 1;
			else if (bottom > vpBottom)
				y = bottom - vpBottom;
			else if (top < vpTop)
				y = top - vpTop;
			else
				y = 0;
			final int finalTargetScale = targetScale;
			// A target scale of 0 means no zoom is needed, so the pan goes straight to the writer.
			ViewportWriter target = targetScale == 0 ? vpc : new ViewportDelegate(vpc)
			{
				/**
				 * Visible area used during the subsequent zoom steps
				 */
				private Rect rect = target.getViewport();
				/**
				 * Scale derived from the visible area during the subsequent zoom steps
				 */
				private int scale = target.getScale();


				public void setViewport(int left, int top, int right, int bottom)
				{
					if (getViewport() != target.getViewport())
					{
						target.setViewport(left, top, right, bottom);
						return;
					}
					scale = scaleToView(getContentSize().getWidth()) / (right - left);
					rect = new Rect(left, top, right, bottom);
					Rect2 contentSize = target.getContentSize();
					// After each pan step, zooms to the scale that fits the target width, around
					// the horizontal content center.
					zoomTo(finalTargetScale, contentSize.getWidth() / 2, 0, this);
					return;
				}


				public int getScale()
				{
					return scale;
				}


				public Rect getViewport()
				{
					return rect;
				}
			};
			return panBy(x, y, target);
		}


		public static boolean scrollTo(int x, int y, final ViewportWriter vpc)
		{
			Rect vr = vpc.getViewport();
			// Turns the absolute position into an offset from the current top-left corner.
			x -= vr.left;
			y -= vr.top;
			return panBy(x, y, vpc);
		}


		/**
		 * Resizes the visible area to the given size, keeping it within the
		 * client's window.
		 * 
		 * @param width
		 *        new width of the visible area
		 * @param height
		 *        new height of the visible area
		 * @return true, if the visible area has been changed
		 */
		public static boolean resizeTo(int width, int height, ViewportWriter vpc)
		{
			final boolean scaled = ScaleUtils.isScaled();
			Rect2 window = vpc.getWindowSize();
			final int maxWidth = scaled ? ScaleUtils.scaleWidth(window.getWidth()) : window.getWidth();
			final int maxHeight = scaled ? ScaleUtils.scaleHeight(window.getHeight()) : window.getHeight();
			Rect vp = vpc.getViewport();
			int x = 0;
			int y = 0;
			/*
			 * nothing changed
			 */
			if (width == vp.width() && height == vp.height())
				return false;
			// Larger than the window on both axes, so it zooms to fit instead of resizing.
			if (width > maxWidth && height > maxHeight)
				return zoomTo(0, 0, 0, vpc);
			x = vp.left;
			y = vp.top;
			if (scaled)
			{
				// Only layout modes other than 2 and 3 move left by the overflow width.
				if ((DisplayScreenHelper.getLayoutMode() != 2)
					&& (DisplayScreenHelper.getLayoutMode() != 3))
				{
					x = x - (width - maxWidth);
				}
				// When the height overflows, the raw height becomes the bottom edge, not y +
				// height.
				vpc.setViewport(x, y, x + width, (((height <= maxHeight) ? (y + height) : height)));
				return true;
			}
			if (width > maxWidth)
			{
				// Too wide: x goes negative by half the overflow, e.g. window 800, width 1000
				// gives x = -100 and right = 900.
				x = (maxWidth - width) / 2;
				// From here width and height hold the right and bottom edges, not sizes.
				width += x;
			}
			else
			{
				/*
				 * keep the old center
				 */
				x = vp.left + (vp.width() - width) / 2;
				int right = x + width;
				// Clamped to the left edge, width stays a size, not an edge.
				if (x < 0)
					x = 0;
				else if (right > maxWidth)
				{
					x = maxWidth - width;
					width = maxWidth;
				}
				else
					width = right;
			}
			if (height <= maxHeight)
			{
				int bottom = y + height;
				if (bottom > maxHeight)
				{
					y = maxHeight - height;
					height = maxHeight;
				}
				else
					height = bottom;
			}
			else
				y = 0;
			// The last two arguments are the right and bottom edges computed above.
			vpc.setViewport(x, y, width, height);
			return true;
		}


		/**
		 * Moves the viewport by (x, y) within [0, limit] on each axis. An axis moves only when the
		 * view is smaller than the limit there; overshoot is clamped with the size kept. Returns
		 * false when no corner moved.
		 */
		public static boolean panBy(int x, int y, ViewportWriter vpc)
		{
			if (x == 0 && y == 0)
				return false;
			Rect2 window = vpc.getWindowSize();
			final boolean scaled = ScaleUtils.isScaled();
			final int widthLimit = scaled ? ScaleUtils.scaleWidth(window.getWidth()) : window.getWidth();
			final int heightLimit = scaled ? ScaleUtils.scaleHeight(window.getHeight()) : window.getHeight();
			Rect vp = vpc.getViewport();
			/*
			 * compute scrolls within visible area
			 */
			int nx1 = vp.left;
			int nx2 = vp.right;
			int ny1 = vp.top;
			int ny2 = vp.bottom;
			if (vp.width() < widthLimit)
			{
				if (x > 0 && nx2 < widthLimit)
				{
					nx1 += x;
					nx2 += x;
					if (nx2 > widthLimit)
					{
						nx2 = widthLimit;
						nx1 = nx2 - vp.width();
					}
				}
				else if (x < 0 && nx1 > 0)
				{
					nx1 += x;
					nx2 += x;
					if (nx1 < 0)
					{
						nx1 = 0;
						nx2 = vp.width();
					}
				}
			}
			if (vp.height() < heightLimit)
			{
				if (y > 0 && ny2 < heightLimit)
				{
					ny1 += y;
					ny2 += y;
					if (ny2 > heightLimit)
					{
						ny2 = heightLimit;
						ny1 = ny2 - vp.height();
					}
				}
				else if (y < 0 && ny1 > 0)
				{
					ny1 += y;
					ny2 += y;
					if (ny1 < 0)
					{
						ny1 = 0;
						ny2 = vp.height();
					}
				}
			}
			// Only the top-left corner is compared; a move along one axis is enough to count.
			if (nx1 != vp.left || ny1 != vp.top)
			{
				vpc.setViewport(nx1, ny1, nx2, ny2);
				return true;
			}
			return false;
		}


		/**
		 * Zooms visible area to fit points (x1,y1)-(x2,y2) while keeping the
		 * aspect ratio of the content
		 * 
		 */
		public static boolean zoomToRect(final int x1, final int y1, final int x2, final int y2, ViewportWriter vpc)
		{
			Rect2 contentSize = vpc.getContentSize();
			int vw = contentSize.getWidth();
			int vh = contentSize.getHeight();
			int absoluteScale;
			int width = x2 - x1;
			int height = y2 - y1;
			float screenAR = (float) vw / vh;
			float rectAR = (float) width / height;
			if (screenAR > rectAR)
				absoluteScale = minAbs(vpc.getMaxZoom(), (y2 > y1 ? vpc.scaleToView(vh) / height : Integer.MAX_VALUE));
			else
				absoluteScale = minAbs(vpc.getMaxZoom(), (x2 > x1 ? vpc.scaleToView(vw) / width : Integer.MAX_VALUE));
			/*
			 * no change in zoom
			 */
			if (absoluteScale == vpc.getScale())
			{
				Rect vr = vpc.getViewport();
				// Same scale: only pans so that the rectangle center meets the view center.
				return panBy((x1 + x2 - (vr.left + vr.right)) / 2, (y1 + y2 - (vr.top + vr.bottom)) / 2, vpc);
			}
			return zoomTo(absoluteScale, -1, -1, new ViewportDelegate(vpc)
			{
				/**
				 * Visible area used during the subsequent zoom steps
				 */
				private Rect rect = vpc.getViewport();
				/**
				 * Scale derived from the visible area during the subsequent zoom steps
				 */
				private int scale = vpc.getScale();


				public void setViewport(int left, int top, int right, int bottom)
				{
					if (getViewport() != vpc.getViewport())
					{
						vpc.setViewport(left, top, right, bottom);
						return;
					}
					int centerX = (x1 + x2 - (left + right)) / 2;
					int centerY = (y1 + y2 - (top + bottom)) / 2;
					// Centers already match, so this step is passed straight to the real writer.
					if (centerX == 0 && centerY == 0)
					{
						vpc.setViewport(left, top, right, bottom);
						return;
					}
					scale = scaleToView(vw) / (right - left);
					rect = new Rect(left, top, right, bottom);
					// Pans this delegate to recenter; panBy calls back into setViewport until the
					// offset is zero.
					panBy(centerX, centerY, this);
				}


				public int getScale()
				{
					return scale;
				}


				public Rect getViewport()
				{
					return rect;
				}
			});
		}


		/**
		 * Zooms and positions the current view around a focal point, keeping
		 * the visible area within the window limits.
		 * 
		 * @param srcX
		 *        focal x coordinate; -1 means the horizontal center, -2 or less
		 *        means the right edge
		 * @param srcY
		 *        focal y coordinate; -1 means the vertical center, -2 or less
		 *        means the bottom edge
		 * @return true, if the view has been changed as a result of this call
		 */
		public static boolean zoomTo(int scale, int srcX, int srcY, ViewportWriter vpc)
		{
			// scale 0 or below means fit the content into the window.
			int oldScale = vpc.getScale();
			int max = vpc.getMaxZoom();
			if (scale == oldScale)
				return false;
			if (scale > oldScale)
			{
				// Zooming in past the maximum is capped at max; already at max does nothing.
				if (oldScale == max)
					return false;
				else if (scale > max)
					scale = max;
			}
			Rect2 window = vpc.getWindowSize();
			final boolean scaled = ScaleUtils.isScaled();
			int windowWidth = scaled ? ScaleUtils.scaleWidth(window.getWidth()) : window.getWidth();
			int windowHeight = scaled ? ScaleUtils.scaleHeight(window.getHeight()) : window.getHeight();
			int left = window.getLeft();
			if (scaled && DisplayScreenHelper.getLayoutMode() == 2)
			{
				left = ScaleUtils.scaleLeft(left);
			}
			int top = window.getTop();
			// A window or content with no area makes the proportions meaningless, so it returns
			// false.
			if (!(windowWidth > 0 && windowHeight > 0))
				return false;
			Rect2 contentSize = vpc.getContentSize();
			int width = contentSize.getWidth();
			int height = contentSize.getHeight();
			if (!(width > 0 && height > 0))
				return false;
			float screenProportion = (float) windowWidth / windowHeight;
			float serverProportion = (float) width / height;
			int oldX = 0, oldY = 0;
			/*
			 * figuring the size of the resized area
			 */
			int maxLeft = 0;
			int maxTop = 0;
			if (scale > 0)
			{
				maxLeft = vpc.scaleToView(width) / scale;
				maxTop = vpc.scaleToView(height) / scale;
			}
			// Fit mode, or the zoomed content exceeds the window on both axes.
			if (scale < 1 || (maxLeft > windowWidth && maxTop > windowHeight))
			{
				/*
				 * the resized area exceeds the window on both axes: fit the
				 * content into the window
				 */
				ISoftKeyboard keyboard = SessionUiController.getInstance().getUiHost().getSoftKeyboard();
				// Only a fit with scale 0 while the soft keyboard is up skips fitting by height.
				boolean imeVisible = !(keyboard != null && keyboard.getState() == ISoftKeyboard.State.UP) || scale != 0;
				if (screenProportion < serverProportion && imeVisible)
				{
					// Fitting by height and centering horizontally, e.g. 1920x1080 content in an
					// 800x400 window gives maxLeft 711 and dx 44.
					maxLeft = width * windowHeight / height;
					maxTop = windowHeight;
					int dx = (windowWidth - maxLeft) / 2;
					left += dx;
					top += 0; //dy is always 0
					vpc.setViewport(left, top, left + maxLeft, top + maxTop);
					return true;
				}
				// Otherwise fits the width and derives the height from the content aspect.
				vpc.setViewport(left, top, left + windowWidth, top + height * windowWidth / width);
				return true;
			}

			Rect vp = vpc.getViewport();
			int startX = vp.left;
			int startY = vp.top;

			// Both scales must be nonzero because they are divisors below.
			if (oldScale != 0 && scale != 0)
			{
				if (srcX <= -2)
					srcX = width;
				else if (srcX == -1)
					srcX = width / 2;
				oldX = vpc.scaleToView(srcX);
				// Shifts the origin so the focal point stays fixed: x/old - x/new, in view units.
				startX += oldX / oldScale - oldX / scale;
				if (srcY <= -2)
					srcY = height;
				else if (srcY == -1)
					srcY = height / 2;
				oldY = vpc.scaleToView(srcY);
				startY += oldY / oldScale - oldY / scale;
				if (startX < 0)
					startX = 0;
				if (startY < 0)
					startY = 0;
				if (screenProportion < serverProportion)
				{
					if (maxLeft > windowWidth)
					{
						// Content wider than the window: centered with a negative start.
						startX = (windowWidth - maxLeft) / 2;
						// windowWidth and windowHeight now hold the right and bottom edges, not
						// sizes.
						windowWidth = startX + maxLeft;
					}
					else if (startX + maxLeft > windowWidth)
						startX = windowWidth - maxLeft;
					else
						windowWidth = startX + maxLeft;
					if (startY + maxTop > windowHeight)
						startY = windowHeight - maxTop;
					else
						windowHeight = startY + maxTop;
				}
				else if (screenProportion > serverProportion)
				{
					if (maxTop > windowHeight)
					{
						windowHeight = maxTop;
						startY = 0;
					}
					else if (startY + maxTop > windowHeight)
						startY = windowHeight - maxTop;
					else
						windowHeight = startY + maxTop;
					if (startX + maxLeft > windowWidth)
						startX = windowWidth - maxLeft;
					else
						windowWidth = startX + maxLeft;
				}
				else
				{
					if (startX + maxLeft > windowWidth)
						startX = windowWidth - maxLeft;
					else
						windowWidth = startX + maxLeft;
					if (startY + maxTop > windowHeight)
						startY = windowHeight - maxTop;
					else
						windowHeight = startY + maxTop;
				}
				vpc.setViewport(startX + left, startY + top, left + windowWidth, top + windowHeight);
				return true;
			}
			return false;
		}


		/**
		 * Base for the intercepting writers above: it forwards size, zoom limits and unit
		 * conversion. Subclasses supply getViewport, getScale and setViewport.
		 */
		protected abstract static class ViewportDelegate implements ViewportWriter
		{
			final ViewportWriter target;


			ViewportDelegate(ViewportWriter target)
			{
				this.target = target;
			}


			public Rect2 getContentSize()
			{
				return target.getContentSize();
			}


			public Rect2 getWindowSize()
			{
				return target.getWindowSize();
			}


			public int getMaxZoom()
			{
				return target.getMaxZoom();
			}


			public int scaleToView(int a)
			{
				return target.scaleToView(a);
			}

		}
	}

}
