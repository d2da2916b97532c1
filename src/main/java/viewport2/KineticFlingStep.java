/*
 * Performs one frame of a kinetic fling. Each frame moves the controller by velocity times elapsed
 * milliseconds and reposts itself after 16 ms. It stops once both shifts fall below 2 units or a
 * move or post fails.
 */
package viewport2;

import android.os.SystemClock;

class KineticFlingStep implements Runnable
{
	private float decay;
	private long lastFrameTime;
	final KineticFling owner;


	KineticFlingStep(KineticFling owner)
	{
		this.owner = owner;
	}


	@Override
	public void run()
	{
		if (KineticFling.getLastEventTime(owner) == 0)
		{
			//fling was cancelled
			this.lastFrameTime = 0;
			return;
		}
		if (lastFrameTime == 0) // first iteration
		{
			// The first frame has no elapsed time yet, so it uses a nominal 16 ms and applies no
			// decay.
			lastFrameTime = 16;
			decay = 1f;
		}
		else
		{
			final long now = SystemClock.uptimeMillis();
			lastFrameTime = now - KineticFling.getLastEventTime(owner);
			KineticFling.setLastEventTime(owner, now);
			// The decay compounds, so after k steps the velocity is the start value times
			// 0.99^(k(k-1)/2). After 10 steps that is about 0.64 of it.
			decay *= 0.99f;
		}
		float horz = KineticFling.getVelocityX(owner) * decay;
		KineticFling.setVelocityX(owner, horz);
		int dx = (int) (lastFrameTime * horz);
		float vert = KineticFling.getVelocityY(owner) * decay;
		KineticFling.setVelocityY(owner, vert);
		int dy = (int) (lastFrameTime * vert);
		// keep stepping while the shift is noticeable and the move and rescheduling succeed
		if (!(Math.abs(dx) < 2 && Math.abs(dy) < 2)
			&& owner.controller.moveBy(-dx, -dy)
			&& owner.handler.postDelayed(this, 16))
			return;
		KineticFling.setLastEventTime(owner, 0);
		lastFrameTime = 0;
	}
}
