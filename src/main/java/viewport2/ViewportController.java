/*
 * Extends the viewport queries with operations that zoom, move and resize the visible area, and
 * supplies decorators that wrap one controller in another. Each decorator extends
 * ViewportControllerDelegate, which forwards every call to the wrapped controller, and overrides
 * only the calls it changes: logging around calls, converting the zoom unit, or zooming after a
 * session resize. Because each factory takes and returns a ViewportController, the wrappers can be
 * stacked, and a wrapper's own zoomTo call goes down through the chain below it.
 */
package viewport2;

import android.graphics.Rect;

import app.geometry.Rect2;

import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.BooleanSource;

/**
 * Allows changing the visible area on remote screen
 * 
 */
public interface ViewportController extends ViewportSource
{
	/**
	 * Zooms to the given scale around the point (x, y)
	 * 
	 * @return true, if the view has been changed
	 */
	public abstract boolean zoomTo(int scale, int x, int y);

	public abstract boolean resizeDisplayView(int left, int top, int right, int bottom);


	public abstract void batchEnd();


	public abstract void refresh();


	/**
	 * @return true, if the visible area has been moved
	 */
	public abstract boolean moveBy(int dx, int dy);


	public abstract boolean moveTo(int scrollAreaLeft, int scrollAreaTop);


	public abstract void batchStart();


	/**
	 * Moves the visible area so that the given rectangle is shown
	 * 
	 * @return true, if the visible area has been moved
	 */
	public abstract boolean moveToShow(int left, int top, int right, int bottom, boolean modifySession, boolean artificial);


	public abstract boolean resizeSession(int left, int top, int right, int bottom, boolean artificialUpdate);


	public static class ViewportControllers
	{
		/**
		 * Logs every call to the controller; returns the controller itself if
		 * there is no sink
		 */
		public static ViewportController withLogging(final ViewportController controller, final LogHelper.LogSink sink)
		{
			// Each overridden call logs its arguments and the viewport, calls the wrapped
			// controller, then logs the viewport and scale afterwards. Queries, getScale and
			// refresh pass through unlogged.
			return sink == null ? controller : new ViewportControllerDelegate(controller)
			{
				@Override
				public boolean moveTo(int scrollAreaLeft, int scrollAreaTop)
				{
					sink.log("ViewportController.moveTo(" + scrollAreaLeft + "," + scrollAreaTop + "), viewport before: " + getViewport().toString());
					// The result is held so the after-state can be logged before it is returned.
					boolean result = controller.moveTo(scrollAreaLeft, scrollAreaTop);
					sink.log("ViewportController.moveTo() after, viewport: " + getViewport().toString() + ", scale: " + controller.getScale());
					return result;
				}


				@Override
				public boolean moveToShow(int left, int top, int right, int bottom, boolean modifySession, boolean artificial)
				{
					sink.log("ViewportController.moveToShow(" + left + "," + top + "," + right + "," + bottom + "," + modifySession + "," + artificial + "), viewport before: " + getViewport().toString());
					boolean result = controller.moveToShow(left, top, right, bottom, modifySession, artificial);
					sink.log("ViewportController.moveToShow() after, viewport: " + getViewport().toString() + ", scale: " + controller.getScale());
					return result;
				}


				@Override
				public boolean resizeDisplayView(int left, int top, int right, int bottom)
				{
					sink.log("ViewportController.resizeDisplayView(" + right + "," + bottom + "), viewport before: " + getViewport().toString());
					boolean result = controller.resizeDisplayView(left, top, right, bottom);
					sink.log("ViewportController.resizeDisplayView() after, viewport: " + getViewport().toString() + ", scale: "
						+ controller.getScale());
					return result;
				}


				@Override
				public boolean resizeSession(int left, int top, int right, int bottom, boolean artificialUpdate)
				{
					sink.log("ViewportController.resizeSession(" + right + "," + bottom + "," + artificialUpdate + "), viewport before: "
						+ getViewport().toString());
					boolean result = controller.resizeSession(left, top, right, bottom, artificialUpdate);
					sink.log("ViewportController.resizeSession() after, viewport: " + getViewport().toString() + ", scale: "
						+ controller.getScale());
					return result;
				}


				@Override
				public boolean zoomTo(int scale, int x, int y)
				{
					sink.log("ViewportController.zoomTo(" + scale + "," + x + "," + y + ") before, viewport: " + getViewport().toString()
						+ ", scale: " + controller.getScale());
					boolean result = controller.zoomTo(scale, x, y);
					sink.log("ViewportController.zoomTo() after, viewport: " + getViewport().toString() + ", scale: " + controller.getScale());
					return result;
				}


				@Override
				public void batchEnd()
				{
					sink.log("ViewportController.batchEnd()");
					controller.batchEnd();
				}


				@Override
				public boolean moveBy(int dx, int dy)
				{
					sink.log("ViewportController.moveBy(" + dx + "," + dy + ") before, viewport: " + getViewport().toString() + ", scale: "
						+ controller.getScale());
					boolean result = controller.moveBy(dx, dy);
					sink.log("ViewportController.moveBy() after, viewport: " + getViewport().toString() + ", scale: " + controller.getScale());
					return result;
				}


				@Override
				public void batchStart()
				{
					sink.log("ViewportController.batchStart()");
					controller.batchStart();
				}
			};
		}


		/**
		 * @param scale - scale unit replacing controller.scaleToView(1)
		 */
		public static ViewportController withScale(final ViewportController controller, final int scale)
		{
			// The unit is read once here, so a later change in the wrapped controller's
			// scaleToView(1) is not reflected in the conversions.
			final int k = controller.scaleToView(1);
			// When the units already match, the controller is returned unwrapped.
			if (k == scale)
				return controller;
			return new ViewportControllerDelegate(controller)
			{
				public int getScale()
				{
					return toScaled(controller.getScale());
				}


				// Converts from the wrapped unit to the new one, multiplying first to keep
				// precision. With k 100 and scale 1000, 150 becomes 1500. With scale 3, 150
				// becomes 4 because the division truncates.
				private int toScaled(int value)
				{
					return value * scale / k;
				}


				// Inverse of toScaled, and it also truncates: with k 100 and scale 1000, 1500
				// becomes 150.
				private int toOriginal(int value)
				{
					return value * k / scale;
				}


				// The parameter shadows the captured unit only inside this method; toOriginal
				// still divides by the captured unit.
				public boolean zoomTo(int scale, int x, int y)
				{
					return controller.zoomTo(toOriginal(scale), x, y);
				}


				// Multiplies by the new unit directly, matching the unit that getScale now reports
				// in.
				public int scaleToView(int a)
				{
					return a * scale;
				}

			};
		}


		/**
		 * After a session resize zooms to fit while the condition holds, and
		 * once more after it has stopped holding
		 */
		public static ViewportController withFallback(final ViewportController controller, final BooleanSource funk)
		{
			return new ViewportControllerDelegate(controller)
			{
				// Condition value seen at the previous resize. It lets one more fit happen on the
				// resize after the condition turns false.
				private boolean pending;


				public boolean resizeSession(int left, int top, int right, int bottom, boolean artificialUpdate)
				{
					// The resize is forwarded first and only then is the condition sampled, so any
					// zoom follows the resize.
					boolean result = super.resizeSession(left, top, right, bottom, artificialUpdate);
					boolean comp = funk.getAsBoolean();
					try
					{
						// Example over three resizes with the condition true, false, false: the
						// first two zoom and the third does not, because pending is true only on
						// the second.
						if (comp || pending)
							return zoomTo(0, 0, 0) || result;
						return result;
					}
					finally
					{
						// Updated in finally so the next resize sees this call's condition on both
						// return paths.
						pending = comp;
					}
				}
			};
		}


		/**
		 * After a session resize zooms to 100 while the condition holds
		 */
		public static ViewportController withZoomReset(final ViewportController controller, final BooleanSource condition)
		{
			return new ViewportControllerDelegate(controller)
			{
				public boolean resizeSession(int left, int top, int right, int bottom, boolean artificialUpdate)
				{
					// Unlike the fallback wrapper, when the condition holds the zoom result
					// replaces the resize result instead of being combined with it.
					boolean result = super.resizeSession(left, top, right, bottom, artificialUpdate);
					if (condition.getAsBoolean())
						return zoomTo(100, 0, 0);
					return result;
				}
			};
		}


		/**
		 * Base for the decorators. It forwards every ViewportController and ViewportSource method
		 * unchanged, so a subclass overrides only what it alters and calls super for the rest.
		 */
		public static abstract class ViewportControllerDelegate implements ViewportController
		{
			public final ViewportController delegate;

			public ViewportControllerDelegate(ViewportController delegate)
			{
				this.delegate = delegate;
			}

			public int scaleToView(int a)
			{
				return delegate.scaleToView(a);
			}

			public int getScale()
			{
				return delegate.getScale();
			}

			public Rect2 getContentSize()
			{
				return delegate.getContentSize();
			}

			public boolean moveTo(int scrollAreaLeft, int scrollAreaTop)
			{
				return delegate.moveTo(scrollAreaLeft, scrollAreaTop);
			}

			public Rect2 getWindowSize()
			{
				return delegate.getWindowSize();
			}

			public int getMaxZoom()
			{
				return delegate.getMaxZoom();
			}

			public boolean moveToShow(int left, int top, int right, int bottom, boolean modifySession,
					boolean artificial)
			{
				return delegate.moveToShow(left, top, right, bottom, modifySession, artificial);
			}

			public Rect getViewport()
			{
				return delegate.getViewport();
			}

			public boolean resizeDisplayView(int left, int top, int right, int bottom)
			{
				return delegate.resizeDisplayView(left, top, right, bottom);
			}

			public boolean resizeSession(int left, int top, int right, int bottom, boolean artificialUpdate)
			{
				return delegate.resizeSession(left, top, right, bottom, artificialUpdate);
			}

			public boolean zoomTo(int scale, int x, int y)
			{
				return delegate.zoomTo(scale, x, y);
			}

			public void batchEnd()
			{
				delegate.batchEnd();
			}

			public void refresh()
			{
				delegate.refresh();
			}

			public boolean moveBy(int dx, int dy)
			{
				return delegate.moveBy(dx, dy);
			}

			public void batchStart()
			{
				delegate.batchStart();
			}

		}
	}

}
