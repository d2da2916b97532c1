/*
 * Defines the fling callback and a factory that always returns a kinetic fling driving the given
 * controller on the given handler.
 */
package viewport2;

import android.os.Handler;
import android.view.MotionEvent;

public interface FlingHandler
{
	public boolean onFling(MotionEvent e, float velocityX, float velocityY);


	class FlingHandlers
	{
		public static FlingHandler create(ViewportController source, Handler handler)
		{
			return new KineticFling(source, handler);
		}
	}


}
