/*
 * Turns a fling gesture into a series of viewport moves. onFling stores a velocity in controller
 * units per millisecond and starts the step runnable, which moves the controller and reposts
 * itself on the handler. The velocity fields and lastEventTime are shared with the step through
 * the static accessors, and a nonzero lastEventTime means a fling is running.
 */
package viewport2;

import android.os.Handler;
import android.view.MotionEvent;

/**
 * FlingHandler which keeps moving the viewport with a decaying velocity after
 * a fling gesture, stepping on the given handler.
 */
class KineticFling implements FlingHandler
{
	final ViewportController controller;
	final Handler handler;
	private float velocityX, velocityY;
	/**
	 * time in millis of the last fling step; 0 if no fling is running
	 */
	private long lastEventTime;
	private final Runnable stepper;


	KineticFling(ViewportController source, Handler handler)
	{
		this.controller = source;
		this.handler = handler;
		this.stepper = new KineticFlingStep(this);
	}


	static float getVelocityX(KineticFling fling)
	{
		return fling.velocityX;
	}


	static float getVelocityY(KineticFling fling)
	{
		return fling.velocityY;
	}


	static long getLastEventTime(KineticFling fling)
	{
		return fling.lastEventTime;
	}


	static void setVelocityX(KineticFling fling, float velocityX)
	{
		fling.velocityX = velocityX;
	}


	static void setVelocityY(KineticFling fling, float velocityY)
	{
		fling.velocityY = velocityY;
	}


	static void setLastEventTime(KineticFling fling, long lastEventTime)
	{
		fling.lastEventTime = lastEventTime;
	}


	/**
	 * Stops a running fling by zeroing lastEventTime, then runs the step once so it resets its own
	 * frame state. Returns whether a fling was running.
	 */
	private boolean flushPending()
	{
		if (lastEventTime > 0)
		{
			lastEventTime = 0;
			stepper.run();
			return true;
		}
		return false;
	}


	@Override
	public boolean onFling(MotionEvent e, float velocityX, float velocityY)
	{
		if (velocityX == 0f && velocityY == 0f)
		{
			flushPending();
			return false;
		}
		// If a fling was running, a step is still posted on the handler and will pick up the new
		// velocity, so the step is not started a second time below.
		boolean smooth = flushPending();
		lastEventTime = e.getEventTime();
		// Example: scale 200 and scaleToView(1) of 100 give 2000, so a velocityX of 4000 becomes 2
		// units per millisecond of frame time.
		float compensate = (float) (controller.getScale() * 1000) / controller.scaleToView(1);
		this.velocityX = velocityX / compensate;
		this.velocityY = velocityY / compensate;
		if (!smooth)
			stepper.run();
		return true;
	}


}
