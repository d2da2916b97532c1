/*
 * A SurfaceView that registers itself as its own holder callback and logs surface lifecycle
 * events. When the surface is created, it wakes every thread waiting on the lock object supplied
 * at construction. It also stores clipping rectangles converted from protocol RECTs, and writers
 * synchronize on the list itself.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import android.content.Context;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelvaro.util.LogFacade;

import java.util.LinkedList;
import java.util.List;

/** Surface view that keeps a list of clipping rectangles. */
class ClipSurfaceView extends SurfaceView implements SurfaceHolder.Callback 
{
	private static final String LOG_CAT = "MMA: ClipSurfaceView"; 
	private List<Rect> mClipRects = new LinkedList<Rect>();
	private SurfaceHolder mHolder = null;
	/**
	 * Shared with the creator, which can wait on it until the surface exists. It may be null, in
	 * which case surfaceCreated skips the notification.
	 */
	private Object mInitLock;
	
	public ClipSurfaceView(Context context, Object initLock) 
	{
		super(context);
		
		mInitLock = initLock;
		mHolder = getHolder();
		mHolder.addCallback(this);
	}
	
	public void setClippingRegion(List<ProtocolTypes.RECT> clip)
	{
		synchronized(mClipRects)
		{
			// Clearing first makes each call replace the previous region rather than add to it,
			// and an empty input list leaves no rectangles.
			mClipRects.clear();
			for(ProtocolTypes.RECT rect : clip)
			{
				mClipRects.add(new Rect(rect.left, rect.top, rect.right, rect.bottom));
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) 
	{
		LogFacade.logInfo(LOG_CAT, "surfaceChanged: called");		
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) 
	{
		LogFacade.logInfo(LOG_CAT, "surfaceCreated: called");
		if(mInitLock != null)
		{
			synchronized(mInitLock)
			{
				// notifyAll must be called while holding this object's monitor, otherwise it
				// throws IllegalMonitorStateException.
				mInitLock.notifyAll();
			}
		}		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) 
	{
		LogFacade.logInfo(LOG_CAT, "surfaceDestroyed: called");
	}
}
