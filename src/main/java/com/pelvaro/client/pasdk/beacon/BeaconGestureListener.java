/*
 * Turns raw touch events into a session control: each MotionEvent passed to onTouchEvent goes to a
 * CustomGestureDetector, which calls back into the inner listener. Only a two-finger swipe down
 * acts, and only while the BeaconRanger reports a launched session; it then stops that session and
 * reports the event as consumed. All other callbacks consume nothing, so taps, flings and scrolls
 * pass through.
 */
package com.pelvaro.client.pasdk.beacon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.MotionEvent;

public class BeaconGestureListener {
	
	private static final String TAG = "BeaconRanger";
	
	private final BeaconRanger beaconRanger;
	
	private final CustomGestureDetector detector ;
	
	 private final CustomGestureDetector.OnCustomGestureListener listener = new CustomGestureDetector.OnCustomGestureListener() {
		 @Override
		 public boolean onTwoFingerSwipe(CustomGestureDetector.MultiFingerGestureDirection direction, MotionEvent e1, MotionEvent e2, float velocityX0, float velocityY0, float velocityX1, float velocityY1) {
			 Log.i(TAG, "onTwoFingerSwipe.velocityX0=" + velocityX0+";velocityY0="+velocityY0+";velocityX1="+velocityX1  
 					+";velocityY1="+velocityY1+";direction="+direction);
			 
			 // Stays false unless the swipe actually stopped a session, so the caller sees every
			 // other swipe as unhandled.
			 boolean result = false;
			 // a two finger swipe down closes a running session
			 if(direction == CustomGestureDetector.MultiFingerGestureDirection.DOWN && beaconRanger.isSessionLaunched()) {
				 Log.i(TAG, "correct gesture to close session.");
				 beaconRanger.stopSession();
				 result = true;
			 } 
			 return result;
		 }

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		} 
	    };
	
	public BeaconGestureListener(Context context, BeaconRanger ranger) {
		this.beaconRanger = ranger;
		PackageManager packageManager = context.getPackageManager();
		// Whether the device tracks separate fingers independently; the answer is passed to the
		// detector as its third argument.
		boolean result = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
		Log.i(TAG, "multi touch supported?:" + result);
		// The listener field is already set here, since field initializers run before the
		// constructor body.
		detector = new CustomGestureDetector(context, listener, result);
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}
}
