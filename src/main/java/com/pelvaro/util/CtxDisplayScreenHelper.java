package com.pelvaro.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.util.DisplayMetrics;
import android.view.Display;

import chromeos.arc.display.detection.ChromeBookDetector;
import chromeos.arc.display.ChromeBookController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This is the implementation class for the ICtxDisplayScreenHelper interface.
 */
public class CtxDisplayScreenHelper implements ICtxDisplayScreenHelper {

	/**
	 * Kept for the life of the helper.
	 */
	private Context mAppContext;

	private static final String TAG = "CtxDisplayScreen";
	/**
	 * flag which indicates if we are running on ChromeBook
	 */
	private boolean mChromeBook = false;
	/**
	 * the Id of the primary monitor
	 */
	private int mPrimaryScreenDisplayId = -1;
	/**
	 * The dimension of the device as a whole logical screen
	 */
	private Rect mWholeVirtualScreenSpaceLogical = new Rect();

	/**
	 * The dimension of the device as a whole physical screen
	 */
	private Rect mWholeVirtualScreenSpacePhysical = new Rect();
	/**
	 * This specifies the number of displays known to the display manager.
	 */
	private int mNumberOfMonitors = 1;
	/**
	 * Flag which tells if more than one display is present.
	 */
	private boolean mMultiMonitorPresent = false;
	/**
	 * The monitor descriptions for each monitor connected to the device.
	 */
	private CtxDisplayScreen[] mCtxDisplays = new CtxDisplayScreen[0];

	/**
	 * The callback for all MediaRouter events
	 */
	private MediaRouter.SimpleCallback mMediaRouterCallback;

	/**
	 * The MediaRouter instance
	 */
	private MediaRouter mMediaRouter = null;

	/**
	 * The display manager instance
	 */
	private DisplayManager mDisplayManager = null;

	/**
	 * The ChromeBook controller instance, which handles ChromeBook specific
	 * messages.
	 */
	ChromeBookController chromeBookController = null;

	/**
	 * The primary monitor resolution in logical
	 */
	private Point mPrimaryScreenLogicalResolution = new Point();

	/**
	 * The primary monitor resolution in physical
	 */
	private Point mPrimaryScreenPhysicalResolution = new Point();

	/**
	 * List of clients to be notified of any display changes events
	 */
	private List<WeakReference<DisplayChangeNotificationCallback>> mDisplayChangeNotificationList = new LinkedList<WeakReference<DisplayChangeNotificationCallback>>();

	/**
	 * The Parametrized Constructor which takes in the application context, the
	 * MediaRouter and the DisplayManager as an argument. This object would be
	 * shared among multiple readers so make sure to un-register for the events
	 * you are not interested in, during it cleanup. Callbacks are only held
	 * through WeakReferences.
	 */
	public CtxDisplayScreenHelper(Context ctx,
			MediaRouter mediaRouter,
			DisplayManager displayManager) {

		// initialize the chromebook controller; chromebook support stays disabled
		if (ChromeBookDetector.isChromeBook(ctx)) {
			// The controller is created on a ChromeBook, but mChromeBook stays false on both
			// branches, so every mChromeBook block below is skipped and the workspace listener is
			// never set.
			chromeBookController = new ChromeBookController();
			setChromeBook(false);
		} else {
			setChromeBook(false);
		}
		// store the application context
		mAppContext = ctx;
		// store the display manager instance
		mDisplayManager = displayManager;
		// store the media router instance
		mMediaRouter = mediaRouter;
		// finally initialize the class
		refreshInternalState();

		// Every presentation display change rebuilds the whole state and then notifies registered
		// clients. This callback is registered only after the first refreshInternalState call, so
		// that first call runs with no MediaRouter events coming in.
		mMediaRouterCallback = new MediaRouter.SimpleCallback() {
			@Override
			public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
				Log.i(TAG,"onRoutePresentationDisplayChanged() enter");
				refreshInternalState();
			}
		};

		// The callback is added here and is not removed anywhere in this class.
		mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);

		// chromeBookController is non-null only when ChromeBookDetector matched, so mChromeBook
		// must never be true without that check having passed.
		if (mChromeBook) {
			chromeBookController.setWorkspaceListener(new ChromeBookController.WorkspaceListener() {
				
				@Override
				public void onWorkspaceInsetsChanged(int displayId, Rect insets) {
					refreshInternalState();

				}
				
				@Override
				public void onDeviceModeChanged(int deviceMode) {
					refreshInternalState();
				}
			});
		}
	}

	/**
	 * Read all the display attributes of the devices and assign them to
	 * corresponding variables of the implementation class properly.
	 */
	private void refreshInternalState() {
		// Rebuilds every derived field from the current display list. Clients are notified only
		// after mCtxDisplays is replaced, so they read the new array.
		DisplayManager displayManager = mDisplayManager;
		Display display = null;
		Log.i(TAG,"displayManager.getDisplays().length =" +displayManager.getDisplays().length);
		// The count includes null entries that the loop below skips, so it can be greater than
		// mCtxDisplays.length.
		mNumberOfMonitors = displayManager.getDisplays().length;

		mMultiMonitorPresent = (mNumberOfMonitors > 1);
		// tentatively set the default primary screen.
		mPrimaryScreenDisplayId = Display.DEFAULT_DISPLAY;

		ArrayList<CtxDisplayScreen> ctxDisplayScreenList = new ArrayList<CtxDisplayScreen>(mNumberOfMonitors);
		// The first display sets the bounding rects and later ones union into them, so a result
		// from an earlier refresh is never merged into the new one.
		boolean initialisedWholeScreenData = false;
		for (Display dis : displayManager.getDisplays()) {
			if (dis == null) {
				Log.i(TAG,"  Display = NULL");
				continue;
			} else {
				display = dis;
			}
			final int displayId = display.getDisplayId();

			Log.i(TAG,"  Display.getDisplayId =" +display.getDisplayId());

			Rect insets = new Rect();
			Point topologyOffset = new Point();

			final String name = display.getName();
			Point size = new Point(0,0);
			display.getSize(size);
			//Get all the properties of the monitor to initialize the class
			Point physicalSize = new Point (0,0);
			display.getRealSize(physicalSize);
			int rotation = display.getRotation();
			int state = display.getState();
			DisplayMetrics logicalDisplayMetrics = new DisplayMetrics();
			display.getMetrics(logicalDisplayMetrics);
			int densityDPI = logicalDisplayMetrics.densityDpi;
			float density = logicalDisplayMetrics.density;
			float scaledDensity = logicalDisplayMetrics.scaledDensity;
			//xdpi and ydpi omitted

			DisplayMetrics physicalDisplayMetrics = new DisplayMetrics();
			display.getRealMetrics(physicalDisplayMetrics);
			int realDensityDPI = physicalDisplayMetrics.densityDpi;
			float realDensity = physicalDisplayMetrics.density;
			float realScaledDensity = physicalDisplayMetrics.scaledDensity;
			//xdpi and ydpi omitted

			int flags = display.getFlags();
			// Only the default display updates the primary resolutions. If it is missing, the
			// values from the previous refresh stay.
			if (displayId == Display.DEFAULT_DISPLAY) {
				// store the physical resolution for the primary screen.
				mPrimaryScreenPhysicalResolution.set(physicalSize.x, physicalSize.y);
				mPrimaryScreenLogicalResolution.set(size.x, size.y);
			}
			// get insets and topologyOffset property values for chrome book.
			if (mChromeBook) {
				// A non-zero status is only logged; the insets Rect keeps its empty value and is
				// still stored.
				int insetsStatus = chromeBookController.getWorkspaceInsets(display.getDisplayId(), insets);
				if(insetsStatus!=0) {
					// log the error info
					Log.i(TAG,"    getWorkspaceInsets Error =" + insetsStatus);
				} else {
					// log the success info
					Log.i(TAG,"  getWorkspaceInsets [DisplayId:" + displayId + "] : Insets:" + insets.flattenToString());
				}

				// On failure the offset stays (0,0), so this display is placed at the origin of
				// the union.
				insetsStatus = chromeBookController.getDisplayTopologyOffset(displayId, topologyOffset);
				if(insetsStatus == 0) {
					// log the success info
					Log.i(TAG,"Displayid:" + displayId
							+ " Offset: " + topologyOffset);
				} else {
					// log the error info
					Log.i(TAG,"    Error while getting display topology for display ID: "
							+ displayId + " Status: " + insetsStatus);
				}

				// calculate the screen space of this display placed at its
				// topology offset
				Rect logicalScreenSpace = new Rect(topologyOffset.x, topologyOffset.y, topologyOffset.x+size.x, topologyOffset.y+size.y);
				// Example: offset (1920,0) with physical size 2560x1440 gives the rect
				// (1920,0)-(4480,1440).
				Rect physicalScreenSpace = new Rect(topologyOffset.x, topologyOffset.y, topologyOffset.x+physicalSize.x, topologyOffset.y+physicalSize.y);

				if(!initialisedWholeScreenData) {
					mWholeVirtualScreenSpaceLogical.set(logicalScreenSpace);
					mWholeVirtualScreenSpacePhysical.set(physicalScreenSpace);
					initialisedWholeScreenData = true;
				}else {
					mWholeVirtualScreenSpaceLogical.union(logicalScreenSpace);
					mWholeVirtualScreenSpacePhysical.union(physicalScreenSpace);
				}

			} // end of chrome book specific initialization
			else {
				// this part should be only executed for non-chrome book.
				if(!mChromeBook && displayId == Display.DEFAULT_DISPLAY) {
					//For the single monitor support, we initialize the whole screen space for logical and physical.
					mWholeVirtualScreenSpaceLogical.set(0, 0, size.x, size.y);
					// Without a ChromeBook only the default display defines the whole screen
					// space, at origin (0,0). With no default display the rects keep their old
					// values.
					mWholeVirtualScreenSpacePhysical.set(0, 0, physicalSize.x, physicalSize.y);
				}
			}
			// create display screen object and add to the list
			ctxDisplayScreenList.add(new CtxDisplayScreen(displayId, 
					name, size, physicalSize, rotation, state, flags, insets, 
					density, densityDPI, scaledDensity, 
					realDensity, realDensityDPI, realScaledDensity,
					topologyOffset));

		}
		// convert the arraylist of CtxDisplayScreen to an array
		mCtxDisplays = new CtxDisplayScreen[ctxDisplayScreenList.size()];
		// The array is replaced, not changed in place, so an array a caller got earlier keeps the
		// old displays.
		ctxDisplayScreenList.toArray(mCtxDisplays);
		notifyDisplaysChanged();
	} // end of method


	/**
	 * Checks whether more than one display is present.
	 * 
	 * @return <dt><b>true </b><dd>if more than one display is present, or
	 *         <dt><b>false </b><dd>otherwise.
	 */
	@Override
	public boolean areMultiMonitorPresent() {
		return mMultiMonitorPresent;
	}

	/**
	 * Provides the CtxDisplayScreen for each monitor attached to the device.
	 * 
	 * @return the description of each monitor
	 */
	@Override
	public CtxDisplayScreen[] getCtxDisplayScreens() {
		// Returns the internal array itself, not a copy.
		return mCtxDisplays;
	}


	/**
	 * Get the insets for all screens.
	 * @return an array of Rects each describing the insets for a monitor connected to the device.
	 */
	@Override
	public Rect[] getInsetsForAllScreensLogical() {
		// Returns an empty array, never null, when not a ChromeBook, which is always the case
		// here.
		if(!mChromeBook)
			//return a empty array as this function is not valid for non chrome book.
			return new Rect[0];

		ArrayList<Rect> insets = new ArrayList<Rect>(mCtxDisplays.length);
		for(CtxDisplayScreen ds: mCtxDisplays) {
			insets.add(new Rect(ds.getInsets()));
		}
		
		Rect []array=new Rect[insets.size()];
		insets.toArray(array);

		return array;
	}
	
	

	/**
	 * Get the insets for all screens.
	 * @return an array of Rects each describing the insets for a monitor connected to the device.
	 */
	@Override
	public Rect[] getInsetsForAllScreensPhysical() {
		if(!mChromeBook)
			//return a empty array as this function is not valid for non chrome book.
			return new Rect[0];

		// Builds the same values as the logical variant; both read the single stored insets per
		// display.
		ArrayList<Rect> insets = new ArrayList<Rect>(mCtxDisplays.length);
		for(CtxDisplayScreen ds: mCtxDisplays) {
			insets.add(new Rect(ds.getInsets()));
		}
		
		Rect []array=new Rect[insets.size()];
		insets.toArray(array);

		return array;
	}
	
	

	/**
	 * Get the number of monitors connected to the device.
	 * 
	 * @return the number of displays reported by the display manager.
	 */
	@Override
	public int getNumberOfMonitors() {
		return mNumberOfMonitors;
	}


	/**
	 * Gets the Display id of the primary monitor.
	 * 
	 * @return the display id of the primary monitor.
	 */
	@Override
	public int getPrimaryScreenDisplayId() {
		return mPrimaryScreenDisplayId;
	}
	
	
	

	/**
	 * Changing the primary monitor is not supported; the call is ignored.
	 * 
	 * @param primaryScreenDisplayId
	 *            the displayId to be set as the primary monitor
	 */
	@Override
	public void setPrimaryScreenDisplayId(int primaryScreenDisplayId) {
	}

	
	
	/**
	 * Gets the resolution of the primary monitor in logical.
	 * 
	 * @return the logical resolution of the default display.
	 */
	@Override
	public Point getPrimaryScreenLogicalResolution() {
		return new Point(mPrimaryScreenLogicalResolution.x, mPrimaryScreenLogicalResolution.y);
	}
	
	

	/**
	 * Gets the resolution of the primary monitor in physical.
	 * 
	 * @return the physical resolution of the default display.
	 */
	@Override
	public Point getPrimaryScreenPhysicalResolution() {
		//return primary physical resolution.
		return new Point(mPrimaryScreenPhysicalResolution.x, mPrimaryScreenPhysicalResolution.y);
	}


	/**
	 * Get the resolution of all connected monitors in logical.
	 * 
	 * @return the logical resolution of each monitor
	 */
	@Override
	public Point[] getResolutionForAllScreensLogical() {
		ArrayList<Point> resolutions = new ArrayList<Point>(mCtxDisplays.length);
		for(CtxDisplayScreen ds: mCtxDisplays) {
			resolutions.add(new Point(ds.getSize().x, ds.getSize().y));
		}

		Point []array=new Point[resolutions.size()];
		resolutions.toArray(array);

		return array;
	}
	
	

	/**
	 * Get the resolution of all connected monitors in Physical.
	 * 
	 * @return the physical resolution of each monitor
	 */
	@Override
	public Point[] getResolutionForAllScreensPhysical() {
		ArrayList<Point> resolutions = new ArrayList<Point>(mCtxDisplays.length);
		for(CtxDisplayScreen ds: mCtxDisplays) {
			resolutions.add(new Point(ds.getRealSize().x, ds.getRealSize().y));
		}

		Point []array=new Point[resolutions.size()];
		resolutions.toArray(array);
		// return the array
		return array;
	}
	
	
	

	/**
	 * Gets the topology of the monitors. The topology data would have the list of the displays which as the top-left
	 * offset values. this fit into the whole VirtualScreenSpace perfectly without gap or overlaps.
	 * 
	 * @return the top-left offset of each monitor
	 */
	@Override
	public Point[] getTopology()
	{
		// One offset per stored display, in display-manager order. Without a ChromeBook every
		// entry is (0,0).
		Point[] top = new Point[(mCtxDisplays.length)];
		for(int i=0;i < mCtxDisplays.length;i++) {
			top[i]=new Point(mCtxDisplays[i].getTopologyOffset().x, mCtxDisplays[i].getTopologyOffset().y);
		}

		return top;
	}
	
	
	
	

	/**
	 * The available or viewable screen space of the whole device or for 
	 * chrome book the whole of the multi monitor screen space in logical
	 * 
	 * @return returns the whole screen space for the device for chrome book.
	 */
	@Override
	public Rect getWholeVirtualScreenSpaceLogical() {
		return new Rect(mWholeVirtualScreenSpaceLogical);
	}
	
	
	

	/**
	 * The available or viewable screen space of the whole device or for 
	 * chrome book the whole of the multi monitor screen space in physical
	 * 
	 * @return returns the whole screen space for the device for chrome book.
	 */
	@Override
	public Rect getWholeVirtualScreenSpacePhysical() {
		return new Rect(mWholeVirtualScreenSpacePhysical);
	}
	
	
	

	/**
	 * Checks whether chrome book support is enabled.
	 * 
	 * @return true if chrome book support is enabled
	 */
	@Override
	public boolean isChromeBook() {
		return mChromeBook;
	}

	/**
	 * Register for display change notification
	 * @param callback callback to receive the display change notification
	 */
	@Override
	public void registerForChangeNotification(DisplayChangeNotificationCallback callback) {
		// Only a weak reference is kept, so the caller must keep its own strong reference or the
		// callback is dropped silently. Registering the same callback twice adds two entries.
		mDisplayChangeNotificationList.add(new WeakReference<DisplayChangeNotificationCallback>(
				callback));
	}


	/**
	 * Return the pretty print format of the Helper class members
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("CtxDisplayScreen");
		sb.append("{").append(" ");
		sb.append("mChromeBook").append("='").append(mChromeBook).append("'");
		sb.append(", ");
		sb.append("mPrimaryScreenDisplayId").append("='").append(mPrimaryScreenDisplayId).append("'");
		sb.append(", ");
		sb.append("mWholeVirtualScreenVirtualSpaceLogical").append("='").append(mWholeVirtualScreenSpaceLogical.toShortString()).append("'");
		sb.append(", ");
		sb.append("mWholeVirtualScreenVirtualSpacePhysical").append("='x=").append(mWholeVirtualScreenSpacePhysical.toShortString()).append("'");
		sb.append(", ");
		sb.append("mNumberOfMonitors").append("='").append(mNumberOfMonitors).append("'");
		sb.append(", ");
		sb.append("mPrimaryLogical").append("='").append(mPrimaryScreenLogicalResolution.toString()).append("'");
		sb.append(", ");
		sb.append("mPrimaryPhysical").append("='").append(mPrimaryScreenPhysicalResolution.toString()).append("'");
		for(CtxDisplayScreen cds : mCtxDisplays) {
			sb.append(", ");
			sb.append("DisplayScreen").append(" [").append(cds.getDisplayId()).append("]");
			sb.append(cds.toString());
			sb.append("'");
		}
		sb.append("}");

		return sb.toString();
	}
	
	

	@Override
	public void unRegisterForChangeNotification(DisplayChangeNotificationCallback callback) {
		Iterator<WeakReference<DisplayChangeNotificationCallback>> i = mDisplayChangeNotificationList.iterator();
		while (i.hasNext()) {
			WeakReference<DisplayChangeNotificationCallback> ref = i.next();
			if (null == ref.get()) {
				i.remove();
			} else {
				// Cleared references are pruned on the way. It stops at the first match, so a
				// callback registered twice needs two calls to remove.
				if (ref.get().equals(callback)) {
					i.remove();
					Log.i(TAG,"DisplayNotification Callback removed");
					break;
				}
			}

		}
	}

	/**
	 * Runs on the thread that called refreshInternalState. Cleared references are removed here
	 * too. A callback that registers or unregisters during the notification changes the list while
	 * it is being iterated.
	 */
	void notifyDisplaysChanged() {
		Iterator<WeakReference<DisplayChangeNotificationCallback>> i = mDisplayChangeNotificationList.iterator();
		while (i.hasNext()) {
			WeakReference<DisplayChangeNotificationCallback> ref = i.next();
			if (null == ref.get()) {
				i.remove();
			} else {
				ref.get().onDisplaysChanged();
			}
		}
	}

	/**
	 * Package-private so the flag can be set from outside the constructor; the constructor always
	 * passes false.
	 */
	void setChromeBook(boolean value) {
		mChromeBook = value;
	}

}// end of CtxDisplayScreenHelper class
