/*
 * Tracks the device's displays and turns them into per-screen records and combined virtual-screen
 * rectangles. The constructor computes the state once, then registers a media-route callback and a
 * display listener; each reruns refreshState when the display setup changes. refreshState walks
 * the displays, reordered by sortDisplays when scaling is on, and places their rectangles side by
 * side or stacked according to the static layout mode. It then replaces the screens array and
 * calls notifyListeners. Listeners are held weakly and dropped once collected.
 */
package com.pelvaro.util;

import app.receiver.ReceiverConfigHolder;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;

import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.util.SessionInfo2;

import scaling.ScaleUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DisplayScreenHelper implements DisplayScreenProvider
{
    private Context context = null;
    private boolean chromeBook = false;
    /**
     * Reset to 0 by refreshState on each pass; sortDisplays changes it to 1 in layout mode 2.
     */
    private int primaryScreenDisplayId = -1;
    private Rect wholeVirtualLogical = new Rect();
    private Rect wholeVirtualPhysical = new Rect();
    private int numberOfMonitors = 1;
    private boolean multiMonitor = false;
    /**
     * Replaced as a whole on every refresh, and getScreens hands out this array itself.
     */
    private DisplayScreenInfo[] screens = new DisplayScreenInfo[0];
    private MediaRouter mediaRouter = null;
    private DisplayManager displayManager = null;
    private MediaRouter.SimpleCallback routeCallback;
    DisplayManager.DisplayListener displayListener;
    private Point primaryLogical = new Point();
    private Point primaryPhysical = new Point();
    /**
     * Both rectangle lists are cleared and rebuilt on every refresh, and only the scaling path
     * fills them; physicalRects backs getMonitorRects.
     */
    private ArrayList logicalRects = new ArrayList();
    private ArrayList physicalRects = new ArrayList();
    /**
     * Static, so one layout mode is shared by every instance; modes 2 and 3 get special handling
     * in refreshState and sortDisplays.
     */
    private static volatile int layoutMode = 0;
    /**
     * Holds WeakReference wrappers around Listener objects, not the listeners themselves.
     */
    private List listeners = new LinkedList();

    public DisplayScreenHelper(Context context, MediaRouter mediaRouter, DisplayManager displayManager)
    {
        this.context = context;
        this.displayManager = displayManager;
        this.mediaRouter = mediaRouter;

        // State is computed before any callback is registered, so the getters return real data as
        // soon as construction finishes.
        refreshState();

        routeCallback = new MediaRouter.SimpleCallback()
        {
            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info)
            {
                LogFacade.logInfo("CtxDisplayScreen",
                        "CtxDisplayScreenHelper: Route presentation display changed. Refreshing internal state to reflect updated display " +
                                "configuration.");
                onDisplayChange(DisplayScreenHelper.this);
            }
        };
        this.mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, routeCallback);

        // The display listener is given a handler on the main looper, so refreshes it triggers run
        // on the main thread.
        displayManager.registerDisplayListener(displayListener = new DisplayManager.DisplayListener()
        {
            public void onDisplayAdded(int displayId)
            {
                onDisplayChange(DisplayScreenHelper.this);
            }

            public void onDisplayChanged(int displayId)
            {
                onDisplayChange(DisplayScreenHelper.this);
            }

            public void onDisplayRemoved(int displayId)
            {
                onDisplayChange(DisplayScreenHelper.this);
            }

        }, new Handler(this.context.getMainLooper()));
        this.mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, routeCallback);
    }

    /**
     * Static bridge that the anonymous callbacks use to refresh the instance they belong to.
     */
    static void onDisplayChange(DisplayScreenHelper instance)
    {
        instance.refreshState();
    }

    public static int getLayoutMode()
    {
        return layoutMode;
    }

    /**
     * Reads the screen layout from the receiver settings and delegates to applyProfileMode.
     */
    public static void applyProfile(Profile specifiedProfile)
    {
        int screenLayout = ReceiverConfigHolder.getSettings().getScreenLayoutValue();
        applyProfileMode(specifiedProfile, screenLayout);
    }

    public static void applyProfileMode(Profile specifiedProfile, int screenLayout)
    {
        // A layout of 0 falls back to the value stored in the profile
        if (screenLayout == 0)
        {
            screenLayout = Profile.ProfileValues.getInt(specifiedProfile, ICAProfile.screenLayoutKey, 10, 0);
        }
        // The value, after any fallback, goes to both the static layout mode and the session's
        // device screen position, so the two stay in agreement.
        setLayoutMode(screenLayout);
        SessionInfo2.getInstance().setDeviceScreenPosition(screenLayout);
    }

    /**
     * Array factory passed to Stream.toArray in sortDisplays so that the sorted stream yields a
     * Display[].
     */
    private static Display[] newDisplayArray(int size)
    {
        return new Display[size];
    }

    /**
     * Rebuilds all display state from DisplayManager. With scaling on and layout mode 1, displays
     * with ids 0 and 1 are sorted to [1, 0]. Display 1 starts at offset (0,0): its rectangle is
     * sized from ScaleUtils.getSecondaryScreenRect, and the offset becomes (width,0). Display 0
     * then starts at that x, is converted by ScaleUtils.toPhysical, and is unioned into the
     * whole-virtual rectangles. Without scaling, only the default display sets the primary sizes
     * and whole-virtual rectangles.
     */
    private void refreshState()
    {
        DisplayManager dm = this.displayManager;
        // The count includes every entry that getDisplays returns, even ones the loop later skips
        // as null.
        this.numberOfMonitors = dm.getDisplays().length;
        this.multiMonitor = this.numberOfMonitors > 1;
        this.primaryScreenDisplayId = 0;

        ArrayList alReturn = new ArrayList(this.numberOfMonitors);
        this.physicalRects.clear();
        this.logicalRects.clear();

        // Running offset at which the next display's rectangle starts; the loop moves it as each
        // display is placed.
        Point prevScreen = new Point();
        Display[] displays = dm.getDisplays();
        // Display order changes only when scaling is enabled; otherwise the system order is used.
        if (ScaleUtils.isScalingEnabled())
        {
            displays = sortDisplays(displays);
        }
        for (Display disp : displays)
        {
            if (disp == null)
            {
                LogFacade.logInfo("CtxDisplayScreen", "Display = NULL");
                continue;
            }

            int dispId = disp.getDisplayId();
            LogFacade.logVerbose("CtxDisplayScreen", "Display.getDisplayId =" + disp.getDisplayId());

            Rect rectInsets = new Rect();
            String name = disp.getName();

            // Per the Android Display API, getSize gives the size available to the app, while
            // getRealSize gives the full pixel size of the display.
            Point size = new Point(0, 0);
            disp.getSize(size);
            Point realSize = new Point(0, 0);
            disp.getRealSize(realSize);

            int rotation = disp.getRotation();
            int state = disp.getState();

            DisplayMetrics metrics = new DisplayMetrics();
            disp.getMetrics(metrics);
            int densityDpi = metrics.densityDpi;
            float density = metrics.density;
            float scaledDensity = metrics.scaledDensity;

            // A fresh DisplayMetrics keeps the real metrics from overwriting the values already
            // read into the first object.
            metrics = new DisplayMetrics();
            disp.getRealMetrics(metrics);
            int realDensityDpi = metrics.densityDpi;
            float realDensity = metrics.density;
            float realScaledDensity = metrics.scaledDensity;

            int flags = disp.getFlags();

            if(ScaleUtils.isScalingEnabled()) {
                Rect rcLogical;
                Rect rcScaled;
                Rect rcPhysical;
                // Starts the logical rectangle at the current offset, using the display's
                // app-visible size.
                rcLogical = new Rect(prevScreen.x, prevScreen.y, prevScreen.x + size.x, prevScreen.y + size.y);

                // For the default display, the logical rectangle is replaced by its physical
                // conversion, so both lists record the same rectangle for it.
                if (dispId == Display.DEFAULT_DISPLAY) {
                    rcPhysical = ScaleUtils.toPhysical(rcLogical);
                    rcLogical = rcPhysical;
                    physicalRects.add(new Rect(rcPhysical));
                    // Mode 2 resets the whole-virtual rectangles to the primary screen; other
                    // modes grow them by union.
                    if (DisplayScreenHelper.getLayoutMode() == 2) {
                        wholeVirtualLogical.set(rcPhysical);
                        wholeVirtualPhysical.set(rcPhysical);
                    } else {
                        wholeVirtualLogical.union(rcPhysical);
                        wholeVirtualPhysical.union(rcPhysical);
                    }
                    // The next display starts at the right edge of this one.
                    prevScreen.set(rcPhysical.width(), 0);
                } else {
                    // The secondary display's size comes from ScaleUtils, not from the display's
                    // own reported size.
                    rcScaled = ScaleUtils.getSecondaryScreenRect();
                    rcPhysical = new Rect(rcLogical.left, rcLogical.top, (rcLogical.left + rcScaled.width()), (rcLogical.top + rcScaled.height()));
                    // A copy is stored before rcPhysical is handed to the ScaleUtils adjust and
                    // apply calls, so physicalRects keeps the rectangle as it was before those
                    // calls.
                    physicalRects.add(new Rect(rcPhysical));
                    ScaleUtils.adjustSecondaryRect(rcPhysical);
                    ScaleUtils.applySecondaryRect(rcPhysical);

                    // Layout mode 3 places the next screen below this one; the others place it to the right
                    if (DisplayScreenHelper.getLayoutMode() == 3) {
                        wholeVirtualLogical.set(rcPhysical);
                        wholeVirtualPhysical.set(rcPhysical);
                        prevScreen.set(0, rcPhysical.height());
                    } else if (DisplayScreenHelper.getLayoutMode() == 2) {
                        wholeVirtualLogical.union(rcPhysical);
                        wholeVirtualPhysical.union(rcPhysical);
                        prevScreen.set(rcPhysical.width(), 0);
                    } else {
                        wholeVirtualLogical.set(rcPhysical);
                        wholeVirtualPhysical.set(rcPhysical);
                        prevScreen.set(rcPhysical.width(), 0);
                    }
                }
                // For the default display, rcLogical already holds the physical rectangle, as set
                // above.
                logicalRects.add(new Rect(rcLogical));
            }
            else{
                // Example: if the app area is 1080x2200 and the real size is 1080x2340, the
                // logical whole-virtual rectangle becomes (0,0,1080,2200) and the physical one
                // becomes (0,0,1080,2340).
                if(dispId == Display.DEFAULT_DISPLAY) {
                    primaryPhysical.set(realSize.x, realSize.y); // primary screen physical pixel size
                    primaryLogical.set(size.x, size.y); // primary screen logical pixel size
                    wholeVirtualLogical.set(0, 0, size.x, size.y);
                    wholeVirtualPhysical.set(0, 0, realSize.x, realSize.y);
                }
            }

            // One record per non-null display, in loop order; the same prevScreen Point object is
            // passed to every record.
            alReturn.add(new DisplayScreenInfo(dispId, name, size, realSize, rotation, state, flags, rectInsets,
                    density, densityDpi, scaledDensity, realDensity, realDensityDpi, realScaledDensity, prevScreen));
        }

        this.screens = new DisplayScreenInfo[alReturn.size()];
        // Because the array is pre-sized, toArray fills it in place.
        this.screens = (DisplayScreenInfo[]) alReturn.toArray(this.screens);
        // Listeners are called only after screens has been replaced, so onChanged observes the new
        // state.
        notifyListeners();
    }

    /**
     * Takes effect on the next refresh of any instance, because the mode is static.
     */
    public static void setLayoutMode(int mode)
    {
        layoutMode = mode;
    }

    public void refresh()
    {
        refreshState();
    }

    /**
     * Both whole-virtual getters return copies, so callers cannot alter the stored rectangles.
     */
    public Rect getWholeVirtualScreenPhysical()
    {
        return new Rect(this.wholeVirtualPhysical);
    }

    public Rect getWholeVirtualScreenLogical()
    {
        return new Rect(this.wholeVirtualLogical);
    }

    public Point getPrimaryPhysical()
    {
        return new Point(this.primaryPhysical.x, this.primaryPhysical.y);
    }

    public DisplayScreenInfo[] getScreens()
    {
        return this.screens;
    }

    /**
     * Returns a new array each call; it is empty when scaling is off, because only the scaling
     * path fills physicalRects.
     */
    public Rect[] getMonitorRects()
    {
        Rect[] rt = new Rect[this.physicalRects.size()];
        this.physicalRects.toArray(rt);
        return rt;
    }

    public void addListener(Listener listener)
    {
        // Only a weak reference is kept, so the caller must hold the listener strongly or it will
        // be dropped at a later notification.
        this.listeners.add(new WeakReference(listener));
    }

    public int getPrimaryScreenDisplayId()
    {
        return this.primaryScreenDisplayId;
    }

    void notifyListeners()
    {
        // Walks the list, removing cleared references through the iterator and calling onChanged
        // on each listener still alive.
        Iterator iterator = this.listeners.iterator();
        while (iterator.hasNext())
        {
            WeakReference ref = (WeakReference) iterator.next();

            if (ref.get() == null)
            {
                iterator.remove();
            }
            else
            {
                ((Listener) ref.get()).onChanged();
            }
        }
    }

    // Layout mode 2 keeps the system order; any other mode sorts the displays by descending id
    Display[] sortDisplays(Display[] originalDisplays)
    {
        Display[] sortedDisplays;
        // Mode 2 also marks display id 1 as primary; every other mode marks id 0.
        if(layoutMode == 2){
            this.primaryScreenDisplayId = 1;
            sortedDisplays = originalDisplays;
        }
        else {
            this.primaryScreenDisplayId = 0;
            // Example: displays with ids [0, 2, 1] come out as [2, 1, 0].
            sortedDisplays = Arrays.stream(originalDisplays).sorted(Comparator.comparing(Display::getDisplayId).reversed()).toArray(DisplayScreenHelper::newDisplayArray);
        }
        return sortedDisplays;
    }

    @Override
    public String toString()
    {
        // Builds a debug string from the helper's fields, then appends each screen record's own
        // string.
        final StringBuilder str = new StringBuilder("CtxDisplayScreen");
        str.append("{ mChromeBook='").append(this.chromeBook).append('\'');
        str.append(", mPrimaryScreenDisplayId='").append(this.primaryScreenDisplayId).append('\'');

        str
                .append(", mWholeVirtualScreenVirtualSpaceLogical='")
                .append(this.wholeVirtualLogical.toShortString())
                .append('\'');
        str
                .append(", mWholeVirtualScreenVirtualSpacePhysical='x=")
                .append(this.wholeVirtualPhysical.toShortString())
                .append('\'');

        str.append(", mNumberOfMonitors='").append(this.numberOfMonitors).append('\'');
        str.append(", mPrimaryLogical='").append(this.primaryLogical.toString()).append('\'');
        str.append(", mPrimaryPhysical='").append(this.primaryPhysical.toString()).append('\'');

        for (DisplayScreenInfo display : this.screens)
        {
            str.append(", DisplayScreen [").append(display.getDisplayId()).append(']').append(display.toString())
                    .append('\'');
        }

        str.append('}');
        return str.toString();
    }

}
