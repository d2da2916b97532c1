package viewport2;

import android.graphics.Rect;

import app.geometry.Rect2;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;

/**
 * Allow querying the properties of the viewport mapped unto on-screen geometry
 * 
 */
public interface ViewportSource
{
	/**
	 * @return the current scale
	 */
	public int getScale();

	/**
	 * @return size of the remote content
	 */
	public Rect2 getContentSize();

	/**
	 * Gets the position and size of the client display window.
	 * 
	 * @return the Rect2 object with position and size of the client window
	 */
	public Rect2 getWindowSize();

	/**
	 * @return the maximum supported scale
	 */
	int getMaxZoom();


	/**
	 * @return the currently visible area
	 */
	public Rect getViewport();


	/**
	 * @return the value multiplied by the scale unit
	 */
	public int scaleToView(int a);


	class ViewportInfos
	{
		/**
		 * Copies the viewport, content size and window geometry of the source into one
		 * ViewportInfo tagged with the given id.
		 */
		public static ViewportInfo createInfo(int id, ViewportSource source)
		{
			final Rect viewport = source.getViewport();
			final Rect2 content = source.getContentSize();
			final Rect2 window = source.getWindowSize();
			return new ViewportInfo(
				id,
				viewport.left,
				viewport.top,
				viewport.right,
				viewport.bottom,
				content.getWidth(),
				content.getHeight(),
				window.getLeft(),
				window.getTop(),
				window.getWidth(),
				window.getHeight(),
				getScaleFactor(source)
			);
		}

		/**
		 * Ratio of content width to visible area width, e.g. 1920 / 960 = 2.0; a zero-width
		 * viewport divides to infinity or NaN.
		 */
		static float getScaleFactor(ViewportSource src)
		{
			// Float cast before dividing keeps the fraction; integer division would turn 1920 /
			// 1280 into 1 instead of 1.5.
			return (float) src.getContentSize().getWidth() / src.getViewport().width();
		}
	}
}
