/*
 * Gathers static helpers for the session view: version-dependent lights-out and image alpha, a
 * heap-based bound on session resolution, orientation codes 1 to 4 from display rotation or a
 * sensor angle, the gesture guide layout, the usable screen area and a fatal error dialog that
 * ends the process. The methods share no state of their own. getScrSize keeps its per-orientation
 * maximum heights in an array that the caller owns and must pass on every call.
 */
package com.pelvaro.client.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.LogHelper;
import com.pelvaro.client.Platform;
import com.pelvaro.client.SystemExitManager;
import com.pelvaro.client.VersionSpecific.HoneycombHelper;
import com.pelvaro.client.VersionSpecific.ICSHelper;
import com.pelvaro.client.VersionSpecific.JelleyBeanApi;
import com.pelvaro.client.graphics.CtxDimension;

public class ReceiverViewUtils {
	/**
	 * Fixed overhead of 10 MiB (10,485,760 bytes), added to every heap estimate whatever the
	 * resolution.
	 */
	private static final int RESOLUTION_INDEPENDENT_MEMORY = (1 << 20) * 10;
	private static final int LVB_RESOLUTION_MULTIPLIER_FOR_WORST_CASE = 11;

    /**
     * Below API 11 nothing is done; API 11 to 13 go through HoneycombHelper and API 14 and later
     * through ICSHelper.
     */
    public static void enterLightsOutMode(View v)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            HoneycombHelper.enterLightsOutMode(v);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            ICSHelper.enterLightsOutMode(v);
        }
    }

    // TODO: Breake this up into two functions.  One to resume direct window and another for LVB
	public static void adjustSessionResolutionBasedOnHeapSize(int heapMegaBytes, CtxDimension dimSessionRes) {

		// Computes a bounding resolution from the heap size and clamps dimSessionRes to it in
		// place, so the caller's object carries the result. Heaps up to 16, 24 and 32 MB get fixed
		// bounds; larger heaps use the per-pixel estimate of GetHeapSizeForResolution.
		LogHelper.i(32768L, "adjustSessionResolutionBasedOnHeapSize: Input resolution: " +
            dimSessionRes.width + "x" + dimSessionRes.height);

		LogHelper.i(32768L, "adjustSessionResolutionBasedOnHeapSize: Heap size: " +
            heapMegaBytes + " MB");

		final CtxDimension dimAdjustedSessionRes;

		final int ANDROID_DEVICE_RAM_HVGA = 16;
		final int ANDROID_DEVICE_RAM_WVGA = 24;
		final int ANDROID_DEVICE_RAM_720P = 32;

		if(heapMegaBytes <= ANDROID_DEVICE_RAM_HVGA)
		{
			final int RESX = 1024;
			final int RESY = 768;

			dimAdjustedSessionRes = new CtxDimension(RESX, RESY);
		}
		else if(heapMegaBytes <= ANDROID_DEVICE_RAM_WVGA)
		{
			final int RESX = 1536;
			final int RESY = 1152;

			dimAdjustedSessionRes = new CtxDimension(RESX, RESY);
		}
		else if(heapMegaBytes <= ANDROID_DEVICE_RAM_720P)
		{
			final int RESX = 2048;
			final int RESY = 1536;

            dimAdjustedSessionRes = new CtxDimension(RESX, RESY);
		}
		else
		{
			// The long factors keep the byte count from overflowing int. The estimate for
			// 3072x2304 is 3072*2304*22 + 10,485,760 = 166,199,296 bytes, so heaps from 33 MB up
			// to 158 MB get this fixed bound.
			if((heapMegaBytes * 1024L * 1024L) <= GetHeapSizeForResolution(3072, 2304))
			{
                dimAdjustedSessionRes = new CtxDimension(3072, 2304);
			}
			else
			{
				// Larger heaps scale the requested resolution by the square root of available over
				// estimated bytes, since the pixel count grows with both sides. Example: 256 MB
				// against 1920x1080 (estimate 56,104,960 bytes) gives a factor of about 2.187 and
				// a bound of 4200x2362.
				long iHeapSizeForPreferredResolution = GetHeapSizeForResolution(dimSessionRes.width, dimSessionRes.height);

				// Scale both sides so that the needed heap fits into the available heap
				double dblScaleFactor =
					Math.sqrt(((double)(heapMegaBytes * 1024L * 1024L)) / iHeapSizeForPreferredResolution);

                dimAdjustedSessionRes = new CtxDimension(
                    (int)Math.round((double)dimSessionRes.width * dblScaleFactor),
                    (int)Math.round((double)dimSessionRes.height * dblScaleFactor));

				// Make sure the width and height are even
				dimAdjustedSessionRes.width -= (dimAdjustedSessionRes.width & 1);
				dimAdjustedSessionRes.height -= (dimAdjustedSessionRes.height & 1);
			}
		}

		LogHelper.i(32768L, "adjustSessionResolutionBasedOnHeapSize: Bounding resolution based on heap size: " +
								  dimAdjustedSessionRes.width + "x" + dimAdjustedSessionRes.height);

		dimSessionRes.ClampTo(dimAdjustedSessionRes);

		LogHelper.i(32768L, "adjustSessionResolutionBasedOnHeapSize: Output resolution: " +
                dimSessionRes.width + "x" + dimSessionRes.height);
	}

	/**
	 * Estimates heap bytes at 22 bytes per pixel (the multiplier of 11 doubled) plus the fixed
	 * overhead; 1024x768 gives 17,301,504 + 10,485,760 = 27,787,264 bytes. The long parameters
	 * keep the product from overflowing.
	 */
	private static long GetHeapSizeForResolution(long iWidth, long iHeight)
	{
		// Estimated heap size needed: worst case per-pixel cost plus a fixed overhead
		return (iWidth * iHeight * LVB_RESOLUTION_MULTIPLIER_FOR_WORST_CASE * 2) + RESOLUTION_INDEPENDENT_MEMORY;
	}

    /**
     * From API 16 the alpha goes through JelleyBeanApi; older levels fall back to
     * ImageView.setAlpha(int).
     */
    public static void setImageAlpha(ImageView view, int alpha) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            JelleyBeanApi.setImageAlpha(view, alpha);
        } else {
            view.setAlpha(alpha);
        }
    }

    /**
     * A taller-than-wide size gives 1 or 2 and a wider one 3 or 4, with rotation 0 or 1 picking
     * the first and 2 or 3 the second. A square size counts as tall at rotations 0 and 2 and as
     * wide at 1 and 3.
     */
    public static int getDeviceOrientation(Activity activity) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        // rotaion: 0 == natural rotation, 1 == rotated 90 deg CW, 2 == rotated 180 deg CW, 3 == rotated 270 deg CW
        int rotation = display.getRotation(); // adjust orientations based on the rotation

        // The values match those returned by getDeviceOrientation(int,int,int,int); 0 means undefined.

        Point size = Platform.getDisplaySize(display);

        int orientation;

        switch (rotation) {
            case 0:
                orientation = size.x > size.y ? 3 : 1;
                break;
            case 1:
                orientation = size.y > size.x ? 1 : 3;
                break;
            case 2:
                orientation = size.x > size.y ? 4 : 2;
                break;
            case 3:
                orientation = size.y > size.x ? 2 : 4;
                break;
            // Any rotation outside 0 to 3 yields 0, the undefined value.
            default:
                orientation = 0;
        }
        return orientation;
    }

    // Maps an angle to an orientation when it lies within the given deviation around 0/360, 180, 90 or 270 degrees.
    public static int getDeviceOrientation(int wScreenHeight, int wScreenWidth, int wCurrentAzimuthAngleFromCCWYDeg, int wMaximumDeviationFromAxis) {

        // Axes are tested in the order 0/360, 180, 90, 270, so when the deviation exceeds 45 the
        // ranges overlap and the first match wins: with deviation 60, angle 130 lies in both
        // 120..240 and 30..150 and gets the 180 result. Bounds are exclusive, except that 0 and
        // 360 themselves count, so with deviation 30 the angle 60 returns 0. The height comes
        // first in the argument list.
        if (wCurrentAzimuthAngleFromCCWYDeg > 360 - wMaximumDeviationFromAxis && wCurrentAzimuthAngleFromCCWYDeg <= 360 ||
                wCurrentAzimuthAngleFromCCWYDeg >= 0 && wCurrentAzimuthAngleFromCCWYDeg < 0 + wMaximumDeviationFromAxis) {
            if (wScreenWidth > wScreenHeight) {
                return 3;
            }
            else {
                return 1;
            }
        }
        else if (wCurrentAzimuthAngleFromCCWYDeg > 180 - wMaximumDeviationFromAxis && wCurrentAzimuthAngleFromCCWYDeg < 180 + wMaximumDeviationFromAxis) {
            if (wScreenWidth > wScreenHeight) {
                return 4;
            }
            else {
                return 2;
            }
        }
        else if (wCurrentAzimuthAngleFromCCWYDeg > 90 - wMaximumDeviationFromAxis && wCurrentAzimuthAngleFromCCWYDeg < 90 + wMaximumDeviationFromAxis) {
            if (wScreenWidth > wScreenHeight) {
                return 1;
            }
            else {
                return 4;
            }
        }
        else if (wCurrentAzimuthAngleFromCCWYDeg > 270 - wMaximumDeviationFromAxis && wCurrentAzimuthAngleFromCCWYDeg < 270 + wMaximumDeviationFromAxis) {
            if (wScreenWidth > wScreenHeight) {
                return 2;
            }
            else {
                return 3;
            }
        }

        return 0;
    }

	/**
	 * Picks one of four layouts: multitouch-distinct or not, crossed with the tablet layout on API
	 * 11 and later. The view is inflated without a parent, so the caller must attach it.
	 */
	public static View inflateGesturesGuide(boolean bMultitouchDistinct, Activity activity, boolean bTablet) {
		LayoutInflater li = activity.getLayoutInflater();
		View gesturesGuideView;

		if(bMultitouchDistinct) {
			if(Build.VERSION.SDK_INT >= 11 && bTablet) {
				gesturesGuideView =
					li.inflate(R.layout.honeycomb_gesturesguide, null);
			}
			else {
				gesturesGuideView =
					li.inflate(R.layout.gesturesguide, null);
			}
		}
		else {
			if(Build.VERSION.SDK_INT >= 11 && bTablet) {
				gesturesGuideView =
					li.inflate(R.layout.honeycomb_no_multitouch_gesturesguide, null);
			}
			else {
				gesturesGuideView =
					li.inflate(R.layout.gesturesguide_no_multitouch, null);
			}
		}

		return gesturesGuideView;
	}

    /**
     * The returned bottom holds a height, not a coordinate. On API 11 and later the largest height
     * seen is kept in maximumScrHeights, indexed by the Configuration orientation, and is returned
     * in place of a smaller frame. The array must be long enough for that index.
     */
    public static Rect getScrSize(Activity activity, int[] maximumScrHeights, int softMenuBarHeight)
    {
        {
            Rect rectScreen = new Rect();

            // Get the limits for current area visible to the application
            Window win = activity.getWindow();
            win.getDecorView().getWindowVisibleDisplayFrame(rectScreen);

            // If the visible area has a top offset, the height will be
            // the height of the screen's total size minus that offset
            DisplayMetrics displayMetrics=activity.getResources().getDisplayMetrics();
            rectScreen.right=displayMetrics.widthPixels;

            if(rectScreen.top > 0)
            {
                // Example: heightPixels 1280 with a top offset of 50 gives a bottom of 1230.
                rectScreen.bottom=displayMetrics.heightPixels - rectScreen.top;
            }

            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) &&
                    ((maximumScrHeights[activity.getResources().getConfiguration().orientation]) < rectScreen.bottom)) {
                maximumScrHeights[activity.getResources().getConfiguration().orientation] = rectScreen.bottom;
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Use the largest height seen so far for the current orientation
                rectScreen.bottom = (maximumScrHeights[activity.getResources().getConfiguration().orientation]);
            }

            // Devices flagged by Platform lose softMenuBarHeight after the stored maximum has been
            // applied.
            if (Platform.requiresInSessionHeightAdjustment()) {
                rectScreen.bottom -= softMenuBarHeight;
            }
            return rectScreen;
        }
    }

    /**
     * Any click on the dialog ends the process through SystemExitManager.exit(0).
     */
    public static void displayFatalError(AndroidDialogManager dialogManager, Throwable e) {
		dialogManager.showExceptionDialogForUiThreadError(e,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SystemExitManager.exit(0);
                }
            }
        );
    }
}
