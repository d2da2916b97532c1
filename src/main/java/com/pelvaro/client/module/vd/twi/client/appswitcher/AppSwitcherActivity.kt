package com.pelvaro.client.module.vd.twi.client.appswitcher

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.resources.LayoutIds
import app.resources.ViewIds
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowInfo
import com.pelvaro.util.LogFacade as AppLogger
import com.pelvaro.common.uihdx.util.PlatformUtils

/**
 * Full-screen mask layer listing running apps; previews run only between onStart and onStop.
 */
class AppSwitcherActivity : AppCompatActivity() {
    /**
     * Returns entire app switcher mask layer
     */
    private var mAppSwitcherLayout: ConstraintLayout? = null

    /**
     * Returns App switcher info list to be added in view
     */
    var mAppSwitcherAppDataInfoList: MutableList<AppSwitcherAppDataInfo>? = null

    /**
     * Returns app switcher list content holder
     */
    private var mAppSwitcherScrollView: AppSwitcherScrollView? = null

    /**
     * Initializes clicks and touch
     */
    private fun addListeners() {
        // Finishes the mask layer on click the screen lock
        mAppSwitcherLayout?.setOnClickListener { finish() }
    }

    /**
     * Initializes various attributes of app switcher window
     */
    private fun initAppSwitcherData() {
        // Get app switcher info list
        mAppSwitcherAppDataInfoList = AppSwitcherUtil.getAppSwitcherAppDataInfoList()

        // If no app running then do not populate window
        if (mAppSwitcherAppDataInfoList!!.size <= 0) {
            // An empty list leaves the scroll view null and nothing populated; listeners are still
            // added by the caller.
            return
        }

        // The view must be looked up after setContentView, since each orientation inflates a new
        // hierarchy.
        mAppSwitcherScrollView = findViewById<View>(ViewIds.appSwitcherScrollView) as AppSwitcherScrollView
        val layoutManager =
            LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL

        if (mAppSwitcherAppDataInfoList != null) {
            mAppSwitcherScrollView!!.initScrollViewContainerData()
        }
    }

    /**
     * Initializes and sets the view according to screen orientation
     */
    private fun setContentViewByScreenOrientation() {
        val contentView: Int
        // Identify entire app switcher mask layer view
        // content view according to screen orientation
        if (PlatformUtils.isTablet(this)) {
            contentView = AppSwitcherUtil.setContentBasedOnScreenOrientation(
                this,
                LayoutIds.appSwitcherLayoutPortrait,  //App_Switcher_Layout_Portrait
                LayoutIds.appSwitcherLayoutLandscape //App_Switcher_Layout_Landscape
            )
        } else { //handle phones
            contentView = AppSwitcherUtil.setContentBasedOnScreenOrientation(
                this,
                LayoutIds.appSwitcherLayoutPhonePortrait,  //App_Switcher_Layout_Phone_Portrait
                LayoutIds.appSwitcherLayoutPhoneLandscape //App_Switcher_Layout_Phone_Landscape
            )
        }
        // Tablets and phones each pick a portrait or landscape layout.
        setContentView(contentView)
    }

    /**
     * Fired while openning app switcher action first time
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Treat the app switcher window content as secure
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // The content view is set only after the window feature request, which must come before
        // any content is added.
        setContentViewByScreenOrientation()

        // Set transparent background to app switcher activity
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Set window dimensions
        window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )

        // Identify app switcher mask layer
        mAppSwitcherLayout = findViewById<ConstraintLayout>(ViewIds.appSwitcherLayout)

        //init data
        initAppSwitcherData()

        // Registers monitors for various clicks / touches
        addListeners()

        // Timestamps on launch and configuration change are for measuring display time.
        val timeStamp = AppSwitcherUtil.currentTime

        AppLogger.logDebug(
            "AppSwitcherFeature Performance",
            "AppSwitcher MaskLayer launched at: $timeStamp"
        )
    }

    /**
     * Fired while changing app switcher window screen orientation
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val timeStamp = AppSwitcherUtil.currentTime

        AppLogger.logDebug(
            "AppSwitcherFeature Performance",
            "AppSwitcher MaskLayer configuration changed at: $timeStamp"
        )

        // Initializes and sets the view according to screen orientation
        setContentViewByScreenOrientation()

        // Identify app switcher mask layer
        mAppSwitcherLayout = findViewById<ConstraintLayout>(ViewIds.appSwitcherLayout)

        // Populate relevant info
        initAppSwitcherData()

        // Registers monitors for various clicks / touches again as view is retated
        addListeners()

        super.onConfigurationChanged(newConfig)

        val timeStamp2 = AppSwitcherUtil.currentTime

        AppLogger.logDebug(
            "AppSwitcherFeature Performance",
            "AppSwitcher MaskLayer configuration changed done: $timeStamp2"
        )
    }

    /**
     * Fired while closing app switcher action
     */
    override fun onDestroy() {
        // Previews are stopped again here so no window keeps running previews or holding this view
        // as observer.
        stopPreviewsForWindows()
        super.onDestroy()
    }

    /**
     * Starts preview generation for all the windows currently running
     */
    fun startPreviewsForWindows() {
        // Start and add observer for each app's preview image
        val samplerStore: Map<Long, TwiWindowInfo> = AppSwitcherUtil.getWindowStore()
        // Old observers are cleared first so each window notifies only the current scroll view,
        // once.
        for ((_, windowInfo) in samplerStore) {
            windowInfo.startPreview()
            windowInfo.deleteObservers()
            windowInfo.addObserver(mAppSwitcherScrollView)
        }
    }

    /**
     * Stops preview generation for all the windows currently running
     */
    fun stopPreviewsForWindows() {
        // Stop all the windows preview
        val samplerStore: Map<Long, TwiWindowInfo> = AppSwitcherUtil.getWindowStore()
        // Removing observers drops references to this activity's scroll view.
        for ((_, windowInfo) in samplerStore) {
            windowInfo.stopPreview()
            windowInfo.deleteObservers()
        }
    }

    /**
     * Fired while app switcher starts capturing each running app preview
     */
    override fun onStart() {
        super.onStart()
        // Runs after onCreate, so the scroll view is already set when it is registered as
        // observer.
        startPreviewsForWindows()
    }

    /**
     * Fired while app switcher stops capturing each running app preview
     */
    override fun onStop() {
        stopPreviewsForWindows()
        super.onStop()
    }
}
