/*
 * Builds the DPI capability sent as VDCapability 32 from parallel arrays of field sizes, types and
 * values. The variant is chosen per access: single display, Mac VDA multi-display, extend-to-left
 * (layout mode 2), or other multi-display. Scale factors are display density times 100, recomputed
 * on every read, with a DeX adjustment when dexModeSupplier is true. The two BooleanSource
 * suppliers are public vars so they can be swapped, for example in tests.
 */
package com.pelvaro.client.module.vd.thinwire.two

import android.content.Context
import android.hardware.display.DisplayManager
import app.geometry.Size
import com.pelvaro.client.module.vd.VDCapability
import com.pelvaro.client.sessionmanager.SessionManager
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController
import com.pelvaro.hdx.client.util.BooleanSource
import com.pelvaro.hdx.client.util.SessionInfo2
import com.pelvaro.hdx.client.util.VdaOS
import com.pelvaro.util.DisplayScreenHelper
import com.pelvaro.util.LogFacade
import scaling.ScaleUtils

class DpiHelper {
    companion object {
        const val TAG = "DpiHelper"

        /**
         * Byte widths of the capability fields; each display adds one SCALE_FACTOR_FIELD_SIZE
         * entry.
         */
        const val FLAG_FIELD_SIZE = 2
        const val MONITOR_COUNT_FIELD_SIZE = 1
        const val RESERVED_FIELD_SIZE = 1
        const val SCALE_FACTOR_FIELD_SIZE = 2

        const val DEFAULT_SCALE_FACTOR = 100
        const val DEFAULT_MONITOR_COUNT_FIELD_VALUE = 1
        const val MULTI_MONITOR_COUNT_FIELD_VALUE = 2

        const val DEFAULT_RESERVED_FIELD_VALUE = 0

        /**
         * Defaults to false; isMatchClientDpiEnabled reads whatever supplier is installed at the
         * time.
         */
        var isMatchClientDpiEnabledSupplier = BooleanSource { false }

        /**
         * True only when the configuration reports desktop mode and the display manager has a
         * desktop display; it is evaluated on each read.
         */
        var dexModeSupplier =
            BooleanSource {
                (
                    PlatformUtils.isSemDesktopMode(SessionManager.getInstance().context.resources.configuration) &&
                        PlatformUtils.hasSamsungDesktopDisplay(
                            SessionManager.getInstance().context
                                .getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                        )
                )
            }

        fun getDpiCapability(): VDCapability {
            // Read once into a local so all three arrays come from the same variant instance.
            val dpiCapabilityInfo: DpiCapabilityInfo = this.dpiCapabilityInfo
            return VDCapability(
                32,
                dpiCapabilityInfo.fieldSizeArray,
                dpiCapabilityInfo.fieldTypeArray,
                dpiCapabilityInfo.fieldValueArray
            )
        }

        @JvmStatic
        fun adjustSessionSizeAfterDensityDpiChanged(sizeDimension: Size) {
            var newWidth = sizeDimension.widthAsDouble
            var newHeight = sizeDimension.heightAsDouble

            if (ScaleUtils.instance.isMultiMonitorSession()) {
                if (DisplayScreenHelper.getLayoutMode() == 3) {
                    newWidth += 1
                } else {
                    newHeight += 1
                }
            } else {
                newWidth += 1
                newHeight += 1
            }
            sizeDimension.setSizeCeil(newWidth, newHeight)
            LogFacade.instance.e(
                TAG,
                "Density DPI changed, newWidth: $newWidth, newHeight: $newHeight"
            )
        }

        /**
         * Snaps to DeX steps: 150 and above become 200, 125 to 149 become 150, and anything lower
         * is unchanged. So 130 gives 150 and 150 gives 200.
         */
        fun adjustScaleFactorForDeX(scaleFactor: Int): Int {
            var scaleFactor = scaleFactor
            if (scaleFactor >= 150) {
                LogFacade.instance.e(TAG, "Scale factor is adjusted from $scaleFactor to 200 on DeX screen")
                scaleFactor = 200
            } else if (scaleFactor >= 125) {
                LogFacade.instance.e(TAG, "Scale factor is adjusted from $scaleFactor to 150 on DeX screen")
                scaleFactor = 150
            }
            return scaleFactor
        }

        /**
         * Picks the branch by an exact pixel match on either dimension, tested in the order 1440,
         * 1080, 720; other sizes leave the value as is. At 1080, 263 becomes 150 and other values
         * lose 75, so 300 gives 225. At 720, 200 gives 150. No lower bound is applied.
         */
        fun adjustScaleFactorForPhone(context: Context, scaleFactor: Int): Int {
            var scaleFactor = scaleFactor

            val metrics = context.resources.displayMetrics
            val oldSf = scaleFactor
            if (metrics.widthPixels == 1440 || metrics.heightPixels == 1440) {
                scaleFactor -= 125
            } else if (metrics.widthPixels == 1080 || metrics.heightPixels == 1080) {
                if (scaleFactor == 263) {
                    scaleFactor = 150
                } else {
                    scaleFactor -= 75
                }
            } else if (metrics.widthPixels == 720 || metrics.heightPixels == 720) {
                scaleFactor -= 50
            }
            if (scaleFactor != oldSf) {
                LogFacade.instance.e(TAG, "Phone scale factor is adjusted from $oldSf to $scaleFactor")
            }
            return scaleFactor
        }

        /**
         * Recomputed on each access from the session context's density, then DeX-adjusted when
         * dexModeSupplier is true.
         */
        val defaultDisplayScaleFactor: Int
            get() {
                val context = SessionManager.getInstance().context
                val sf = getDisplayScaleFactor(context)
                LogFacade.instance.e(TAG, "Default display scale factor: $sf")
                if (dexModeSupplier.asBoolean) {
                    return adjustScaleFactorForDeX(sf)
                } else {
                    return sf
                }
            }

        /**
         * Taken from the session UI's own scaleFactor rather than from display metrics.
         */
        val deviceScreenDisplayScaleFactor: Int
            get() {
                val ui = SessionUiController.getInstance().getSessionUi()
                val sf = ui.scaleFactor
                LogFacade.instance.e(TAG, "Device display scale factor: $sf")
                return sf
            }

        /**
         * Rounds density times 100; density 2.625 gives 262.5, which Math.round turns into 263.
         */
        fun getDisplayScaleFactor(context: Context): Int {
            val metrics = context.resources.displayMetrics
            return Math.round(metrics.density * DEFAULT_SCALE_FACTOR)
        }

        @JvmStatic
        val isMatchClientDpiEnabled: Boolean
            get() = isMatchClientDpiEnabledSupplier.asBoolean

        val dpiCapabilityInfo: DpiCapabilityInfo
            get() = if (ScaleUtils.instance.isMultiMonitorSession()) {
                if (SessionInfo2.peekInstance().vdaOs === VdaOS.Mac) {
                    LogFacade.instance.e(TAG, "MacVDAMultiDisplayDpiCapabilityInfo")
                    MacVDAMultiDisplayDpiCapabilityInfo()
                } else if (DisplayScreenHelper.getLayoutMode() == 2) {
                    LogFacade.instance.e(TAG, "ExtendToLeftDpiCapabilityInfo")
                    ExtendToLeftDpiCapabilityInfo()
                } else {
                    LogFacade.instance.e(TAG, "getDpiCapabilityInfo: MultiDisplayDpiCapabilityInfo")
                    MultiDisplayDpiCapabilityInfo()
                }
            } else {
                LogFacade.instance.e(TAG, "getDpiCapabilityInfo: Normal DpiCapabilityInfo")
                DpiCapabilityInfo()
            }
    }

    open class DpiCapabilityInfo {
        open val fieldSizeArray: IntArray
            get() = intArrayOf(
                FLAG_FIELD_SIZE,
                MONITOR_COUNT_FIELD_SIZE,
                RESERVED_FIELD_SIZE,
                SCALE_FACTOR_FIELD_SIZE
            )

        val fieldTypeArray: Array<VDCapability.Type>
            get() = arrayOf(
                VDCapability.Type.VALUE,
                VDCapability.Type.VALUE,
                VDCapability.Type.VALUE,
                VDCapability.Type.VALUE,
                VDCapability.Type.VALUE
            )

        /**
         * The order matches fieldSizeArray: flag (2 bytes), monitor count 1 (1 byte), reserved 0
         * (1 byte), scale factor (2 bytes).
         */
        open val fieldValueArray: IntArray
            get() = intArrayOf(
                2,
                DEFAULT_MONITOR_COUNT_FIELD_VALUE,
                DEFAULT_RESERVED_FIELD_VALUE,
                defaultDisplayScaleFactor
            )
    }

    open class MultiDisplayDpiCapabilityInfo : DpiCapabilityInfo() {
        override val fieldSizeArray: IntArray
            get() = intArrayOf(
                FLAG_FIELD_SIZE,
                MONITOR_COUNT_FIELD_SIZE,
                RESERVED_FIELD_SIZE,
                SCALE_FACTOR_FIELD_SIZE, SCALE_FACTOR_FIELD_SIZE
            )

        /**
         * Monitor count 2, followed by one scale factor per display in display1, display2 order.
         */
        override val fieldValueArray: IntArray
            get() = intArrayOf(
                2,
                MULTI_MONITOR_COUNT_FIELD_VALUE,
                DEFAULT_RESERVED_FIELD_VALUE,
                display1ScaleFactor,
                display2ScaleFactor
            )

        protected open val display1ScaleFactor: Int
            get() = defaultDisplayScaleFactor

        protected open val display2ScaleFactor: Int
            get() = deviceScreenDisplayScaleFactor
    }

    /**
     * Swaps the two scale factors, so the device screen's factor comes first.
     */
    class ExtendToLeftDpiCapabilityInfo : MultiDisplayDpiCapabilityInfo() {
        override val display1ScaleFactor: Int
            get() = deviceScreenDisplayScaleFactor

        override val display2ScaleFactor: Int
            get() = defaultDisplayScaleFactor
    }

    /**
     * Both displays report the default display scale factor.
     */
    class MacVDAMultiDisplayDpiCapabilityInfo : MultiDisplayDpiCapabilityInfo() {
        override val display1ScaleFactor: Int
            get() = defaultDisplayScaleFactor

        override val display2ScaleFactor: Int
            get() = defaultDisplayScaleFactor
    }
}
