package com.pelvaro.util;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * 
 * 
 * <h1>ICtxDisplayScreenHelper</h1>
 * <p>
 * This is an interface class, which provides Helper methods to the different
 * monitors of the device
 * </p>
 * <p>
 * Any change in the device state (Monitor connected/disconnected) would update
 * the corresponding values and the values can also be read through this
 * interface.
 * </p>
 */

public interface ICtxDisplayScreenHelper {

	/**
	 *  Gets the Width and height of each monitor screen space with respect to the origin point in physical.
	 * @return returns the physical screen resolution of each monitor.
	 */
	Point[] getResolutionForAllScreensPhysical();

	/**
	 * Gets the Width and height of each monitor screen space with respect to the origin point in logical.
	 * @return returns the logical screen resolution of each monitor.
	 */
	Point[] getResolutionForAllScreensLogical();
	
	
	/**
	 * This specifies the topology of the monitors.
	 * @return Point Array of topology definition for chrome book, the top left point of the monitor logical screen space
	 * For single screen support, it would have the point (0,0).
	 */
	Point[] getTopology();
	
	
	/**
	 * This gives the insets for all the display monitor connected in physical
	 * @return the insets for all the display. 
	 * For non chrome book devices, an empty array is returned.
	 */
	Rect[] getInsetsForAllScreensPhysical();
	
	
	/**
	 * This gives the insets for all the display monitor connected in logical
	 * @return the insets for all the display.
	 * For non chrome book devices, an empty array is returned.
	 */
	Rect[] getInsetsForAllScreensLogical();

	
	/**
	 * The available or viewable screen space of the whole device or for 
	 * chrome book the whole of the multi monitor screen space in logical
	 * @return returns the whole screen space for the device for chrome book.
	 * For single screen support, it would return the logical size of the default display.
	 */
	Rect getWholeVirtualScreenSpaceLogical();

	/**
	 * The available or viewable screen space of the whole device or for 
	 * chrome book the whole of the multi monitor screen space in physical
	 * @return returns the whole screen space for the device for chrome book.
	 * For single screen support, it would return the physical size of the default display.
	 */
	Rect getWholeVirtualScreenSpacePhysical();

	/**
	 * Gets the resolution of the primary monitor in logical.
	 * @return the logical resolution of the primary monitor
	 */
	Point getPrimaryScreenLogicalResolution();

	/**
	 * Gets the resolution of the primary monitor in physical.
	 * @return the physical resolution of the primary monitor
	 */
	Point getPrimaryScreenPhysicalResolution();

	/**
	 * Gets the Display id of the primary monitor.
	 * @return the display Id of the primary monitor.
	 */
	int getPrimaryScreenDisplayId();

	/**
	 * Gets the display information of each monitor
	 * @return the display information of each monitor
	 */
	CtxDisplayScreen[] getCtxDisplayScreens();

	/**
	 * Helper function to get the number of monitors present
	 * @return the number of monitors present. 
	 * For single screen support, it would return the 1
	 */
	int getNumberOfMonitors();

	/**
	 * Returns true if multi monitors are present.
	 * @return true if multi monitors are present.
	 * For single screen support, it would return false
	 * If a single monitor of higher resolution is attached then this will return false
	 * Only if more than one monitors are present, then it would return true.
	 */
	boolean areMultiMonitorPresent();

	/**
	 * Returns true if chrome book support is enabled.
	 * @return true if chrome book support is enabled.
	 */
	boolean isChromeBook();

	/**
	 * The callback interface definition used by the interface implementation 
	 * class to notify the clients of any changes in the display state.
	 * Callback needs to be registered/unregistered through the registerForChangeNotification / unRegisterForChangeNotification
	 *
	 */
	public interface DisplayChangeNotificationCallback {
		/**
		 * Called after every refresh, even if no display value changed.
		 */
		void onDisplaysChanged();
	}

	/**
	 * Register for display change notifications
	 * @param callback Display Notification callback object.
	 */
	void registerForChangeNotification(DisplayChangeNotificationCallback callback);

	/**
	 * Un register the display change notification callback
	 * @param callback display change notification callback to be unregistered.
	 */
	void unRegisterForChangeNotification(DisplayChangeNotificationCallback callback);
	
	
	
	/**
	 * Set the display id of the primary monitor.
	 * @param primaryScreenDisplayId the displayId to be set as the primary monitor
	 */
	public void setPrimaryScreenDisplayId(int primaryScreenDisplayId);

}
