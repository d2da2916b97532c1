package com.pelvaro.client.module.vd.twi.client.appswitcher

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.ViewIds
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowInfo
import com.pelvaro.util.LogFacade
import java.util.Observable
import java.util.Observer

/**
 * Class to handle the horizontally scrollable app switcher view
 *
 *
 * Fill the view of horizontal scroll view with the running apps data
 */
class AppSwitcherScrollView(context: Context, attrs: AttributeSet?) :
    HorizontalScrollView(context, attrs), Observer {
    /**
     * holds current running apps data information
     */
    private lateinit var mAppSwitcherAppDataInfoList: MutableList<AppSwitcherAppDataInfo>

    /**
     * holds layout file for horizontal scroll view
     */
    private var mRecyclerView: RecyclerView? = null

    /**
     * holds the adapter file data
     */
    private lateinit var mAppScrollViewAdapter: AppSwitcherScrollViewAdapter

    /**
     * index of the app currently scrolled to
     */
    var mCurrentIndex = 0

    /**
     * to get scroll view listener
     */
    private var mScrollViewListener: ScrollViewListener? = null

    /**
     * fetch the device display width
     */
    private var mDeviceScreenWidth: Int = AppSwitcherUtil.getDeviceScreenWidth(context)!!

    /**
     * fetch the device display height
     */
    private var mDeviceScreenHeight: Int = AppSwitcherUtil.getDeviceScreenHeight(context)!!

    /**
     * Always reports it can scroll horizontally, whatever its content width.
     */
    override fun canScrollHorizontally(direction: Int): Boolean {
        return true
    }

    /**
     * initialize and fill the view of horizontal scroll view with app switcher info list values
     */
    fun initScrollViewContainerData() {
        // Reads the shared list anew, so each call after rotation shows the current apps.
        mAppSwitcherAppDataInfoList = AppSwitcherUtil.getAppSwitcherAppDataInfoList()

        // Initialization of values
        mAppScrollViewAdapter = AppSwitcherScrollViewAdapter(
            context,
            mAppSwitcherAppDataInfoList
        )
        mRecyclerView = findViewById<RecyclerView>(ViewIds.appSwitcherRecyclerView)
        val layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        mRecyclerView!!.layoutManager = layoutManager
        // Fixed size lets the RecyclerView skip relayout when items change.
        mRecyclerView!!.setHasFixedSize(true)
        mRecyclerView!!.adapter = mAppScrollViewAdapter

        /* whenever the list is clicked, just dismiss the
            App Switcher and return to the remoted app in session */
        mRecyclerView!!.setOnClickListener(View.OnClickListener {
            // The view's context may be a wrapper, so the hosting activity is searched for; if
            // none, the click does nothing.
            val activity: Activity =
                AppSwitcherUtil.scanForActivity(context) ?: return@OnClickListener
            activity.finish()
        })
    }

    /**
     * Listener for scroll view
     */
    interface ScrollViewListener {
        /**
         * @param scrollView [x] current x position of scroll view
         * [y] current y position of scroll view
         * [oldX] previous x position of scroll view
         * [oldY] previous y position of scroll view
         */
        fun onScrollChanged(
            scrollView: AppSwitcherScrollView?, x: Int, y: Int,
            oldX: Int, oldY: Int
        )
    }

    /**
     * identifies scrolling for the app list and computes the index of the app currently in view
     *
     * @param x, y, oldx, oldy current and previous scroll position
     */
    override fun onScrollChanged(x: Int, y: Int, oldx: Int, oldy: Int) {
        super.onScrollChanged(x, y, oldx, oldy)
        mScrollViewListener?.onScrollChanged(this, x, y, oldx, oldy)

        // Converting pixels to Dp to fix the various res issues
        val xDpValue = AppSwitcherUtil.px2dip(context, x)
        // Scroll offset and thumbnail width are both in dp, so the index holds across screen
        // densities.
        val appScreenWidth = mRecyclerView?.let {
            AppSwitcherUtil.getAppScreenThumbnailWidth(context, it)
        }
        val recycleViewWidth = AppSwitcherUtil.px2dip(
            context,
            mRecyclerView!!.width
        )
        // Rounds to the nearest thumbnail: x = 250 dp with width 100 dp gives 3.0, so index 3. The
        // let is null while the recycler view is missing, and the !! then throws.
        mCurrentIndex = appScreenWidth?.let {
            (xDpValue.toDouble() / it.toInt() + 0.5).toInt()
        }!!

        // Debug Info
        LogFacade.logVerbose(
            "AppSwitcherFeature", "recycleViewWidth: "
                    + recycleViewWidth + "\n\t xDpValue: " + xDpValue
                    + ", mCurrentIndex: " + mCurrentIndex + "\n\t appScreenWidthDpValue: "
                    + appScreenWidth + "\n\t deviceScreenWidth: " + mDeviceScreenWidth
                    + ", deviceScreenHeight: " + mDeviceScreenHeight
        )
    }

    /**
     * fired when touch on app switcher
     *
     * @param ev, motion event on seamless top bar
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        /* whenever we give a single touch at the space in between the apps,
            just dismiss the App Switcher and return to the remoted app in session*/if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            // Any press on the gap between apps closes the switcher; the event still goes to the
            // base class.
            val activity: Activity? = AppSwitcherUtil.scanForActivity(context)
            activity?.finish()
        }
        return super.onTouchEvent(ev)
    }

    /**
     * Refreshes the thumbnail of the app whose preview image was updated
     *
     * @param o window info whose preview image changed
     */
    override fun update(o: Observable?, arg: Any?) {
        // Notifications may arrive from other threads, so updates are serialized on this view.
        synchronized(this) {
            val mAppSwitcherAppInfo = o as TwiWindowInfo

            // Debug info
            val timeStamp = AppSwitcherUtil.currentTime

            LogFacade.logVerbose(
                "AppSwitcherFeature Performance",
                "Got preview image for app: '" + mAppSwitcherAppInfo.appName + "' at: " + timeStamp
            )
            LogFacade.logVerbose(
                "AppSwitcherFeature",
                "preview bitmap updated for [" + mAppSwitcherAppInfo.hostID + "]=" + mAppSwitcherAppInfo.appName
            )
            var matchedAppInfoForObject: AppSwitcherAppDataInfo? = null
            for (appSwitcherAppDataInfo in mAppSwitcherAppDataInfoList) {
                // Windows are matched by host ID against appWinId; items without an ID never
                // match.
                if (appSwitcherAppDataInfo.appWinId != null && appSwitcherAppDataInfo.appWinId == mAppSwitcherAppInfo.hostID.toLong()) {
                    matchedAppInfoForObject = appSwitcherAppDataInfo
                    break
                }
            }
            if (matchedAppInfoForObject != null) {
                matchedAppInfoForObject.appCurrentScreenThumbnail =
                    mAppSwitcherAppInfo.previewBitmap
                // Adapter changes are posted to the UI thread; the thumbnail is passed as payload
                // so only that item rebinds.
                mRecyclerView?.post {
                    mAppScrollViewAdapter.notifyItemChanged(
                        mAppSwitcherAppDataInfoList.indexOf(
                            matchedAppInfoForObject
                        ), matchedAppInfoForObject.appCurrentScreenThumbnail
                    )
                }
            }
        }
    }
}
