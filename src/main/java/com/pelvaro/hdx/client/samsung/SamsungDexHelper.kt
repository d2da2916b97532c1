/*
 * Holds Samsung DeX state for the client. A lazily created singleton tracks whether DeX is
 * starting or running, and its companion keeps shared rectangles and an offset that later size and
 * viewport calculations read. initDisplay or adjustRect fills the window and crop rectangles, and
 * storeDexRect and storeDisplayRect record others. adjustHeightForDex, adjustWidthForDex,
 * addWindowWidth and applyViewportInfo read the window and DeX rectangles back. DeX detection
 * combines reflection on the Configuration, DisplayUtil checks, a settings-backed supplier, and
 * the device brand, model and API level.
 */
package com.pelvaro.hdx.client.samsung

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo
import com.pelvaro.common.uihdx.util.DisplayUtil
import com.pelvaro.hdx.client.capability.DeviceEdgeCase
import com.pelvaro.hdx.client.gui.extendedScreen.ExtendedScreenUtil
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiConnection
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportContainer
import com.pelvaro.hdx.client.icaprofile.ICAProfile
import com.pelvaro.hdx.client.icaprofile.IcaProfile
import com.pelvaro.hdx.client.session.SessionConfig
import com.pelvaro.hdx.client.util.DexStateSupplier
import com.pelvaro.hdx.client.util.HdxSessionInfo
import com.pelvaro.hdx.client.util.MultiMonitorMode
import com.pelvaro.util.CtxDisplayScreenHelper
import com.pelvaro.util.Log
import multimonitor.MultiMonitorUtil

/**
 * Created only through getOrCreate, which keeps the first instance, so the context held here is
 * the one passed on that first call.
 */
class SamsungDexHelper private constructor(private val context: Context) {
    private var dexRunning = false
    private var dexStarting = false
    val isDexDisplayManager: Boolean
        get() {
            // "display" is the value of Context.DISPLAY_SERVICE, so this reads the same
            // DisplayManager that isDexDisplay uses.
            val systemService = context.getSystemService("display")
            return DisplayUtil.isDexManager(systemService as DisplayManager)
        }

    val isDexStarting: Boolean
        get() = dexStarting

    val isDexRunningFlag: Boolean
        get() = dexRunning

    /**
     * Launches on displayId(), which always returns 0, and only afterwards switches the
     * multi-monitor mode to SamsungDex.
     */
    fun enterDex(profile: IcaProfile?) {
        ExtendedScreenUtil.launchOnDisplay(
            displayId(),
            context,
            profile
        )
        MultiMonitorUtil.setMode(
            context,
            MultiMonitorMode.SamsungDex
        )
    }

    fun setDexStarting(value: Boolean) {
        dexStarting = value
    }

    fun setDexRunning(value: Boolean) {
        dexRunning = value
    }

    fun displayId(): Int {
        return 0
    }

    val isAppRunningInDex: Boolean
        /**
         * Determines whether the application is currently running in DeX mode.
         *
         * This function checks the device configuration to determine
         * if the app is currently operating in Samsung DeX mode.
         *
         * @return `true` if the app is running in DeX mode, `false` otherwise.
         */
        get() {
            val configuration = context.resources.configuration

            // Reflection reaches members that the public Configuration class does not declare;
            // getField finds only public fields, and any exception, such as a missing field, falls
            // through to false.
            try {
                val configClass = configuration.javaClass

                // Get the DEX mode enabled constant
                val dexEnabledField = configClass.getField("SEM_DESKTOP_MODE_ENABLED")
                // The enabled constant is read as a static field, so the object passed to getInt
                // is ignored for it; the current mode is then read from this configuration
                // instance.
                val dexEnabledValue = dexEnabledField.getInt(configClass)

                // Get the current DEX mode setting
                val currentModeField = configClass.getField("semDesktopModeEnabled")

                val currentModeValue = currentModeField.getInt(configuration)

                // If they match, we're in DEX mode
                if (dexEnabledValue == currentModeValue) {
                    Log.i("SamsungDexHelper", "isAppCurrentlyRunningInDeX: true")
                    return true
                }
            } catch (_: Exception) {
                // Fields are missing on devices without DeX support
            }

            Log.i("SamsungDexHelper", "isAppCurrentlyRunningInDeX: false")
            return false
        }

    companion object {
        /**
         * The single shared helper, created lazily by getOrCreate and read by helper,
         * isDexRunning, isDexActive and markConfigChanged.
         */
        private var instance: SamsungDexHelper? = null
        /**
         * These rectangles are process-wide and start null. windowRect and dexRect feed the size
         * adjusters and applyViewportInfo, and displayRect is handed back by getDisplayRectForDex.
         */
        private var displayRect: Rect? = null
        private var dexRect: Rect? = null
        private var savedRect: Rect? = null
        private var windowRect: Rect? = null
        private var cropRect: Rect? = null

        @JvmStatic
        var dexOffset: Point = Point(0, 0)
            private set

        /**
         * The default reads the DeX flag from the session settings each time it is asked.
         */
        var dexStateSupplier: DexStateSupplier =
            DexStateSupplier { SessionUiConnection.instance().settings().isDexModeEnabled }
            private set

        /**
         * DeX mode counts as on when DisplayUtil sees a DeX configuration or the settings flag is
         * set; because || short-circuits, the settings supplier is asked only when the first check
         * is false.
         */
        var dexModeSupplier: (Context) -> Boolean = { context ->
            DisplayUtil.isDexConfiguration(
                context
                    .resources.configuration
            ) || dexStateSupplier
                .asBoolean
        }
            private set

        @JvmStatic
        fun isDexDisplay(display: Display, context: Context): Boolean {
            val isDexDisplay: Boolean
            // At API level 35 and below, the result depends only on the DisplayManager and ignores
            // the display argument. Above that level, the device must be a Samsung model and the
            // display's flags must have that one bit set.
            if (Build.VERSION.SDK_INT <= 35) {
                isDexDisplay = DisplayUtil.isDexManager(
                    context
                        .getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                )
            } else {
                isDexDisplay =
                    isSamsungModel && ((display.flags and 0x20000) != 0)
            }
            return isDexDisplay
        }

        @JvmStatic
        fun isDexActive(): Boolean {
            // Every condition must hold: a DeX display manager, the reflection check, the starting
            // flag, and a host type state that is neither 2 nor 3. The !! throws if getOrCreate
            // has not run yet.
            return helper!!.isDexDisplayManager && helper!!.isAppRunningInDex &&
                    (instance?.isDexStarting ?: false) && (HdxSessionInfo.instance.nativeGetHostTypeState() != 2)
                    && ((HdxSessionInfo.instance.nativeGetHostTypeState() != 3))
        }

        @JvmStatic
        fun checkSecurityPatch(
            context: Context?,
            securityPatch: String?
        ): Boolean {
            var isOneUI6DeXScreen = false
            // The result is true only with a non-null context on a OneUI 6 DeX screen and a
            // non-null patch string that sorts before the fixed cutoff; a null context or a null
            // patch gives false.
            if (context != null &&
                DeviceEdgeCase.isOnOneUi6DeXScreen(context)
            ) {
                if (securityPatch != null) {
                    Log.d("SamsungDexHelper", "OneUI6 Security patch level: $securityPatch")
                    // compareTo is a plain lexicographic string comparison, which orders
                    // zero-padded year-month-day strings of equal length chronologically.
                    if (securityPatch.compareTo("2024-06-01") < 0) {
                        isOneUI6DeXScreen = true
                    }
                }
            }

            return isOneUI6DeXScreen
        }

        @JvmStatic
        fun markConfigChanged() {
            instance?.setDexStarting(true)
        }

        @JvmStatic
        fun storeSavedRect(rect: Rect?) {
            savedRect = rect
        }

        @JvmStatic
        fun storeDexRect(rect: Rect?) {
            dexRect = rect
        }

        @JvmStatic
        fun storeDisplayRect(rect: Rect?) {
            displayRect = rect
        }

        @JvmStatic
        fun adjustRect(rectToBeAdjusted: Rect): Rect {
            var rectToBeAdjusted = rectToBeAdjusted
            // Example: rect (10, 20, 500, 400) with offset (300, 200) becomes (10, 20, 310, 220),
            // keeping the top-left corner and using the offset as width and height. If either
            // offset part is 0 or negative, the rect passes through unchanged.
            if (dexOffset.x > 0 && dexOffset.y > 0) {
                rectToBeAdjusted = Rect(
                    rectToBeAdjusted.left,
                    rectToBeAdjusted.top,
                    rectToBeAdjusted.left + dexOffset.x,
                    rectToBeAdjusted.top + dexOffset.y
                )
            }

            // The resulting rect becomes both the crop rect and the window rect, and the window
            // rect is what the width and height adjusters and applyViewportInfo read afterwards.
            setCropRectInner(rectToBeAdjusted)
            applyWindowRect(rectToBeAdjusted)
            return rectToBeAdjusted
        }

        @JvmStatic
        fun adjustHeightForDex(height: Int): Int {
            var height = height
            // Without both a window rect and a DeX rect, the height is returned unchanged.
            if (windowRectInner != null && dexRectInner != null) {
                val screenLayout = CtxDisplayScreenHelper.getScreenLayout()
                val inSessionHeight = windowRectInner!!.height()
                val dexWindowHeight = dexRectInner!!.height()

                // The two branches are mutually exclusive. Example with window height 800 and DeX
                // height 600: a non-large layout turns 1000 into 1000 - 800 + 600 = 800, and a
                // large layout turns it into 1000 - 800 = 200. A non-large layout with a window no
                // taller than the DeX rect leaves the height unchanged.
                if (screenLayout != Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    if (inSessionHeight > dexWindowHeight) {
                        height = height - inSessionHeight + dexWindowHeight
                    }
                }

                if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    height -= inSessionHeight
                }
            }
            return height
        }

        @JvmStatic
        fun adjustWidthForDex(width: Int): Int {
            var width = width
            if (windowRectInner != null && dexRectInner != null) {
                val screenLayout = CtxDisplayScreenHelper.getScreenLayout()
                val inSessionWidth = windowRectInner!!.width()
                val dexWindowWidth = dexRectInner!!.width()

                // The layouts are swapped compared with the height version. A non-large layout
                // always subtracts the window width, so 1200 with a 900-wide window gives 300. A
                // large layout with window 900 and DeX 700 gives 1200 - 900 + 700 = 1000.
                if (screenLayout != Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    width -= inSessionWidth
                }

                if ((screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE) && (inSessionWidth > dexWindowWidth)) {
                    width = width - inSessionWidth + dexWindowWidth
                }
            }
            return width
        }

        @JvmStatic
        fun addWindowWidth(width: Int): Int {
            var width = width
            // In a non-large layout with the same window rect, this undoes adjustWidthForDex: 300
            // + 900 = 1200.
            if (windowRectInner != null) {
                width += windowRectInner!!.width()
            }
            return width
        }

        @JvmStatic
        fun getDisplayRectForDex(): Rect? {
            // Returns whatever storeDisplayRect last stored, or null before any store.
            return displayRect
        }

        @JvmStatic
        val helper: SamsungDexHelper?
            get() {
                // Only logs when the instance is missing; callers still receive null.
                if (instance == null) {
                    Log.i("SamsungDexHelper", "please call initialize() to set context first!")
                }
                return instance
            }

        /**
         * Checks if DeX is currently running.
         * @return true if App is running in DeX mode, false otherwise
         */
        @JvmStatic
        fun isDexRunning(): Boolean {
            // Before getOrCreate has run, this returns false rather than null.
            val helper = instance
            return helper?.isDexRunningFlag ?: false
        }

        val dexRectInner: Rect?
            get() = dexRect

        val windowRectInner: Rect?
            get() = windowRect

        /**
         * Returns how long to wait for a pending configuration change before the session starts.
         */
        @JvmStatic
        fun getDexWaitTime(intent: Intent, config: SessionConfig?): Int {
            // Waits only when the intent asks for multi-window, the session was not launched on
            // DeX, and the profile's MULTI_WINDOW_MODE value equals 2. For example, isMultiWindow
            // true, SESSION_LAUNCHED_ON_DEX false and a value of 2 give 200, while a null config
            // or profile gives 0.
            if ((intent.getBooleanExtra(
                    "isMultiWindow",
                    false
                ) && !intent.getBooleanExtra(
                    "SESSION_LAUNCHED_ON_DEX",
                    false
                )) && (config != null) && ((config.icaProfile() != null) && (IcaProfile.getIntValue(
                    config.icaProfile(), ICAProfile.MULTI_WINDOW_MODE, 10, 0
                )
                        == 2))
            ) {
                Log.i("SamsungDexHelper", "Need to wait for configuration change for 200 ms")
                return 200
            } else {
                return 0
            }
        }

        /**
         * Initializes the SamsungDexHelper instance if not already initialized.
         */
        @JvmStatic
        fun getOrCreate(context: Context): SamsungDexHelper? {
            // The context is used only on the first call; later calls return the existing helper
            // and ignore their own context.
            if (instance == null) {
                instance = SamsungDexHelper(context)
            }
            return instance
        }

        /**
         * Evaluated on every call through dexModeSupplier, so the result follows the current
         * configuration and settings.
         */
        fun isDexMode(context: Context): Boolean {
            return dexModeSupplier.invoke(context)
        }

        val isSamsungModel: Boolean
            get() {
                // The check is case-sensitive: the brand must be exactly lowercase samsung and the
                // model must start with SM-.
                return Build.BRAND == "samsung" && Build.MODEL.startsWith("SM-")
            }

        fun applyViewportInfo(viewportContainer: ViewportContainer) {
            // The !! throws unless initDisplay, adjustRect or applyWindowRect has stored a window
            // rect first.
            val rect = windowRectInner
            val left: Int = rect!!.left
            val top: Int = rect.top
            val right: Int = rect.right
            val bottom: Int = rect.bottom
            // Width and height come from the same rect, so a window at (100, 50, 1300, 850)
            // reports 1200 by 800.
            val widthInScreenPixels: Int = rect.width()
            val heightInScreenPixels: Int = rect.height()
            val viewportInfo = ViewportInfo(
                4,
                left,
                top,
                right,
                bottom,
                widthInScreenPixels,
                heightInScreenPixels,
                0,
                0,
                0,
                0,
                1.0f
            )
            viewportContainer.setViewportInfo(viewportInfo)
        }

        fun applyWindowRect(windowRectToBeApplied: Rect?) {
            windowRect = windowRectToBeApplied
        }

        fun getPinWindowDescription(activity: AppCompatActivity): String? {
            var pinWindowDescription: String? = null
            try {
                // Look up the pin_window_dex identifier from the 'android' package at runtime.
                @SuppressLint("DiscouragedApi") val pinWindowDexId =
                    activity.resources.getIdentifier("android:id/pin_window_dex", null, null)
                //Look through activity's root view to locate the pin_window_dex element
                val decorView = activity.window.decorView
                val pinWindowView =
                    decorView.findViewById<View>(pinWindowDexId)
                //Extract the contentDescription string from elements if available
                pinWindowDescription = pinWindowView.contentDescription.toString()
            } catch (_: Exception) {
                //Safely ignore issues (e.g., view not found or no description set) without crashing
            }
            return pinWindowDescription
        }

        fun initDisplay(context: Context) {
            val dhm: DisplayManager =
                context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            // Display 0 is the default display, and its size fills a rect anchored at the origin:
            // 1920 by 1080 gives (0, 0, 1920, 1080), which becomes both the crop rect and the
            // window rect.
            val display = dhm.getDisplay(0)
            val sizeHere = Point()
            display.getSize(sizeHere)

            val defaultRect = Rect(0, 0, sizeHere.x, sizeHere.y)
            setCropRectInner(defaultRect)
            applyWindowRect(defaultRect)
        }

        fun setCropRectInner(cropRectToBeApplied: Rect?) {
            cropRect = cropRectToBeApplied
        }
    }
}
