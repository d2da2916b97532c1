/*
 * Shared helpers for the app switcher: they turn the visible windows in TwiWindowManager's window
 * store into AppSwitcherAppDataInfo items, size and fill the adapter's ViewHolder views, pick
 * layouts by screen orientation and move focus to a chosen window. Data flows from the store
 * through getWindowStore, which takes a visible-only snapshot, into getAppSwitcherAppDataInfoList
 * and then into setTextView and setHolderLayoutParams. Each item carries the window's hostID as
 * appWinId, and setFocusByAppWinId uses that id to find the window again. isAppSwitcherEnabled is
 * shared state that only enableAppSwitch sets here.
 */
package com.pelvaro.client.module.vd.twi.client.appswitcher

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvaro.client.module.vd.twi.client.TwiClientUIHelper
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowInfo
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager
import com.pelvaro.util.LogFacade

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap

/**
 * Utility functions for the app switcher feature
 */
object AppSwitcherUtil {
    //Logging related tag
    const val TAG = "AppSwitcherFeature"
    const val PTAG = "AppSwitcherFeature Performance"

    //AppSwitchFeature enabled flag
    @JvmField
    var isAppSwitcherEnabled = false

    /**
     * A new SimpleDateFormat is built on each read, using the default locale and time zone, and
     * gives year/month/day hours:minutes:seconds:milliseconds.
     */
    @JvmStatic
    val currentTime: String
        get() {
            val date = Date()
            val format = "yyyy/MM/dd HH:mm:ss:SSS"
            val simpleDateFormat = SimpleDateFormat(format)
            return simpleDateFormat.format(date)
        }

    /**
     * Searches only visible windows, and when several share the host id, the last one in iteration
     * order wins. If none match, it returns a freshly constructed default TwiWindowInfo rather
     * than null.
     */
    private fun getTwiWindowInfoByWinId(appWinId: Long): TwiWindowInfo {
        //Get the TwiwindowInfo from a specific window ID
        val twiWindowList = TwiWindowManager.getWindowStore()
        val tmpTreeMap = LinkedHashMap<Long, TwiWindowInfo>()
        for ((key, value) in twiWindowList) {
            if (value.isVisible) {
                tmpTreeMap[key] = value
            }
        }
        var selectTwiWindowInfo = TwiWindowInfo()
        // Loop the hashMap from TwiWindowList
        for ((_, value) in tmpTreeMap) {
            //If the target windowID is found, set the twiWindowInfo as a returned object
            if (value.hostID == appWinId) {
                selectTwiWindowInfo = value
            }
        }
        return selectTwiWindowInfo
    }

    /**
     * Running in DeX hides the switcher and clears the flag; otherwise the switcher is shown and
     * the flag is set, so the flag always matches the last UI call.
     */
    fun enableAppSwitch(menuLayout: View, inSessionLayout: View, isAppCurrentlyRunningInDeX: Boolean) {
        isAppSwitcherEnabled =
            if (isAppCurrentlyRunningInDeX) {
                TwiClientUIHelper.disableAppSwitcher(menuLayout, inSessionLayout)
                false
            } else {
                TwiClientUIHelper.enableAppSwitcher(menuLayout, inSessionLayout)
                true
            }
    }

    /**
     * Measures the first child, so the RecyclerView must already have at least one laid-out item;
     * a null context gives null.
     */
    fun getAppScreenThumbnailWidth(context: Context?, recyclerView: RecyclerView): Int? {
        if (context == null) {
            return null
        }
        return px2dip(context, recyclerView.getChildAt(0).width)
    }

    /**
     * Reads the visible-only snapshot, so hidden windows never appear, and the list follows the
     * store's iteration order with one new item per window.
     */
    fun getAppSwitcherAppDataInfoList(): MutableList<AppSwitcherAppDataInfo> {

        val windowStoreMapInfo: Map<Long, TwiWindowInfo> = getWindowStore()
        val appDataInfoList: MutableList<AppSwitcherAppDataInfo> = ArrayList()

        //Loop the existing map
        for ((_, value) in windowStoreMapInfo) {
            //Generate a new AppDataInfo object every time when it is looped
            val appDataInfo = AppSwitcherAppDataInfo()
            //Append the thumbnail preview, app icon, appName, screenWindowName and then add this object to the arrayList
            appDataInfo.appCurrentScreenThumbnail = value.previewBitmap
            appDataInfo.appName = value.appName
            appDataInfo.appIcon = value.iconBitmap
            appDataInfo.appCurrentScreenWindowName = value.windowName
            // The host id is what setFocusByAppWinId later uses to find this window.
            appDataInfo.appWinId = value.hostID
            appDataInfoList.add(appDataInfo)
        }
        //Return the appDataInfolist
        return appDataInfoList
    }

    /**
     * Converts the display height from pixels to dp; a null context returns null.
     */
    fun getDeviceScreenHeight(context: Context?): Int? {
        val displayHeight = context?.resources?.displayMetrics?.heightPixels
        if (context != null) {
            return px2dip(context, displayHeight!!)
        }
        return null
    }

    fun getDeviceScreenWidth(context: Context?): Int? {
        val displayWidth = context?.resources?.displayMetrics?.widthPixels
        if (context != null) {
            return px2dip(context, displayWidth!!)
        }
        return null
    }

    fun getParentLayoutParams(): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Copies the visible entries while holding the store's lock, so iteration cannot overlap other
     * code that locks the same map. The returned LinkedHashMap keeps the store's order and is a
     * separate map, so later additions or removals in the store do not show up in it, though it
     * holds the same TwiWindowInfo objects.
     */
    fun getWindowStore(): Map<Long, TwiWindowInfo> {
        val twiWindowList = TwiWindowManager.getWindowStore()
        synchronized(twiWindowList!!) {
            val tmpTreeMap = LinkedHashMap<Long, TwiWindowInfo>()
            for ((key, value) in twiWindowList) {
                if ((value).isVisible) {
                    tmpTreeMap[key] = value
                }
            }
            return tmpTreeMap
        }
    }

    fun isScreenOrientationLandscape(context: Context?): Boolean {
        if (context!!.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LogFacade.logError(TAG, "Current screen is landscape")
            return true
        } else {
            LogFacade.logError(TAG, "Current screen is vertical")
            return false
        }
    }

    /**
     * Divides by the display density and adds 0.5 before truncating, which rounds non-negative
     * values to the nearest dp: 301 px at density 2.0 gives 150.5 + 0.5 = 151, while 300 px gives
     * 150.5, truncated to 150.
     */
    fun px2dip(
        context: Context,
        pxValue: Int,
    ): Int {
        val scale = context.resources.displayMetrics.density
        return (pxValue / scale + 0.5f).toInt()
    }

    /**
     * Unwraps ContextWrapper layers recursively until an Activity is found; it returns null if the
     * chain ends in something that is neither.
     */
    fun scanForActivity(context: Context?): Activity? {
        if (context == null) {
            return null
        } else if (context is Activity) {
            return context
        } else if (context is ContextWrapper) {
            return scanForActivity(context.baseContext)
        }
        return null
    }

    /**
     *
     * Choose layout by screen orientation
     *
     * @param context         Context
     * @param horizontalXmlId Layout in Horizontal
     * @param verticalXmlId   Layout in Vertical
     * @return the layout id for the current orientation
     */
    fun setContentBasedOnScreenOrientation(context: Context?, horizontalXmlId: Int, verticalXmlId: Int): Int {
        var layoutId: Int
        if (context!!.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutId = horizontalXmlId
            LogFacade.logError(TAG, "Set layout to horizontalXmlId")
        } else {
            layoutId = verticalXmlId
            LogFacade.logError(TAG, "Set layout to verticalXmlId")
        }
        return layoutId
    }

    /**
     * If TwiWindowManager brings an activity to the front, nothing more is done. Otherwise a
     * non-null id is looked up among visible windows and setFocus is called on the result, which
     * may be the default object when nothing matched. A null id skips both the lookup and
     * setFocus, and the log then shows a null name.
     */
    fun setFocusByAppWinId(appWinId: Long?) {
        if (TwiWindowManager.checkAndBringActivityToFront(appWinId) == true) {
            // Activity was brought to front, nothing else to do
        } else {
            var twiWindowInfo: TwiWindowInfo? = null
            if (appWinId != null) {
                twiWindowInfo = getTwiWindowInfoByWinId(appWinId)
            }
            LogFacade.logError(TAG, "Set focus on: " + twiWindowInfo?.appName)
            twiWindowInfo?.setFocus()
        }
    }

    fun setHolderLayoutParams(holder: AppSwitcherScrollViewAdapter.ViewHolder, layoutParams: LinearLayout.LayoutParams) {
        val currentScreenImage = holder.appCurrentScreenThumbnail
        currentScreenImage?.setLayoutParams(layoutParams)
    }

    /**
     * Each text view is filled only when the holder has it, so layouts without a name or
     * window-title view are still accepted.
     */
    fun setTextView(
        holder: AppSwitcherScrollViewAdapter.ViewHolder,
        dataInfo: AppSwitcherAppDataInfo,
    ) {
        val appNameTextView = holder.appNameTextView
        if (appNameTextView != null) {
            appNameTextView.text = dataInfo.appName
        }
        val appCurrentScreenWindowName = holder.appCurrentScreenWindowName
        if (appCurrentScreenWindowName != null) {
            appCurrentScreenWindowName.text = dataInfo.appCurrentScreenWindowName
        }
    }
}
