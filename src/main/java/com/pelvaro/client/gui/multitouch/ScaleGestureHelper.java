package com.pelvaro.client.gui.multitouch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.MotionEvent;

/**
 * Chooses a multitouch or no-op pinch helper once per process and shares it.
 */
public abstract class ScaleGestureHelper {
    static private ScaleGestureHelper m_instance = null;
    
    protected OnScaleListener m_listener;
    
    protected ScaleGestureHelper() {}
    
    public void setScaleListener(OnScaleListener listener) {
    	m_listener = listener;
    }

    /**
     * The first caller's context decides the variant; later contexts are ignored. Not
     * synchronized.
     */
    public static ScaleGestureHelper getInstance(Context context)
    {
        if (m_instance == null) {
        	PackageManager pm = context.getPackageManager();
            if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
                m_instance = new FroyoScaleGestureHelper(context);
            } else {
                m_instance = new NonMultiTouchScaleGestureHelper();
            }    
         }
        return m_instance;
    }
    
    // Listener called when there's a scale change.
    public interface OnScaleListener
    {
    	/**
    	 * What to do when a pinch gesture starts.
    	 * @param scaleFactor Scale factor -- same as ScaleGestureDetector
    	 * @return true to further process this event.
    	 */
        public boolean onScaleBegin(float scaleFactor);

    	/**
    	 * Called when there's a pinch/zoom change after the gesture started.
    	 * @param scaleFactor scale factor -- same as ScaleGestureDetector.
    	 * @param focusX -- same as ScaleGestureDetector
    	 * @param focusY -- same as ScaleGestureDetector
    	 * @return -- same as ScaleGestureDetector
    	 */
        public boolean onScale(float scaleFactor, float focusX, float focusY);
        
        /**
    	 * What to do when a pinch gesture ends.
         */
        public void onScaleEnd();
    }
    
    /**
     * Returns true only when the event was used for a scale gesture.
     */
    public abstract boolean onTouchEvent(MotionEvent event);
}
