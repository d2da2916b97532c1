/*
 * Builds the session toolbar's list of entries once, when the object is made, and filters it on
 * demand into the entries to show. Each entry carries string and drawable resource ids and usually
 * a profile option key. Many also carry a Visibility object whose callbacks decide whether the
 * entry is allowed, active, checked, labelled or toggled. Those callbacks read shared state from
 * the session UI controller, the ToolbarEvents state store and platform helpers at the moment they
 * are asked. getVisibleItems checks the list against the current session profile, expands entries
 * that have states and collapses submenus, then clears the shared refresh flag.
 */
package com.pelvaro.hdx.client.gui.toolbar

import android.content.Context
import com.pelvaro.client.appprotection.AppProtection
import com.pelvaro.client.module.vd.twi.client.appswitcher.AppSwitcherUtil
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClientRepository
import com.pelvaro.client.sessionmanager.SessionManager
import com.pelvaro.util.LogFacade as AppLogger
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.pelvaro.hdx.client.capability.DeviceEdgeCase
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController
import com.pelvaro.hdx.client.gui.toolbar.csi.CsiUtil
import com.pelvaro.hdx.client.icaprofile.ICAProfile
import com.pelvaro.hdx.client.icaprofile.Profile
import com.pelvaro.hdx.client.util.CameraUtil
import com.pelvaro.hdx.client.util.LockState
import com.pelvaro.hdx.client.util.SessionInfo2
import audio.FeatureFlags
import app.brirotia.BriroTiaState
import resources.DrawableIds
import resources.StringIds
import scaling.ScaleUtils

/**
 * The init block below calls getToolbarPosition, which reads saved scroll-mode flags through
 * context, so context must already be usable when the toolbar is constructed.
 */
class SessionToolbar(
    private val sessionId: Int,
    private val context: Context,
) {
    /**
     * Holds only top-level entries, in display order; submenu entries live inside their parent's
     * submenu list.
     */
    private val items: ArrayList<ToolbarItem>

    init {
        // getVisibleItems returns entries in this order, except that a submenu with one allowed
        // child is replaced by that child and one with none is dropped.
        items = arrayListOf(
            ToolbarItem(StringIds.citrix_toolbar_disconnect, DrawableIds.ic_toolbar_disconnect, DrawableIds.ic_toolbar_disconnect_inverse, StringIds.citrix_toolbar_section1, ICAProfile.enableDisconnectToolbarOptionKey),
            ToolbarItem(
                StringIds.citrix_toolbar_keyboard,
                DrawableIds.ic_toolbar_keyboard, DrawableIds.ic_toolbar_keyboard_inverse,
                StringIds.citrix_toolbar_section2, ICAProfile.enableKeyboardToolbarOptionKey, visibility =
                    object : ToolbarItem.Visibility {
                        // The keyboard entry's visibility depends entirely on
                        // isAppProtectionActive, which branches on phone versus non-phone layout.
                        override fun isAllowed(): Boolean {
                            return isAppProtectionActive()
                        }
                    },
                isToggleable = true
            ),
            ToolbarItem(
                StringIds.citrix_toolbar_pointer,
                DrawableIds.ic_toolbar_pointer,
                DrawableIds.ic_toolbar_pointer_inverse,
                StringIds.citrix_toolbar_section3, ICAProfile.enablePointerToolbarOptionKey, visibility =
                    object : ToolbarItem.Visibility {
                        // Pointer and magnifier are both limited to phone layout, as is the scroll
                        // and pan entry further down.
                        override fun isAllowed(): Boolean {
                            return isPhoneLayout()
                        }
                    },
                isToggleable = true
            ),
            ToolbarItem(
                StringIds.citrix_toolbar_magnifier,
                DrawableIds.ic_toolbar_magnifier,
                DrawableIds.ic_toolbar_magnifier_inverse,
                StringIds.citrix_toolbar_section4, ICAProfile.enableMagnifierToolbarOptionKey, visibility =
                    object : ToolbarItem.Visibility {
                        override fun isAllowed(): Boolean {
                            return isPhoneLayout()
                        }
                    },
                isToggleable = true
            ),
            ToolbarItem(
                StringIds.citrix_toolbar_switch_apps, DrawableIds.ic_toolbar_switch_apps, DrawableIds.ic_toolbar_switch_apps_inverse, StringIds.citrix_toolbar_section5, ICAProfile.enableSwitchAppsToolbarOptionKey,
                visibility = SwitchAppsToggle()
            ),
            ToolbarItem(
                StringIds.citrix_toolbar_connection_strength,
                DrawableIds.ic_toolbar_quality, DrawableIds.ic_toolbar_quality_inverse,
                StringIds.citrix_toolbar_section6, ICAProfile.enableConnectionStrengthToolbarOptionKey,
                visibility =
                    object : ToolbarItem.Visibility {
                        override fun isAllowed(): Boolean {
                            return isConnectionStrengthEnabled()
                        }
                    }
            ),
            ToolbarItem(
                ICAProfile.enableScrollPanMultitouchToolbarOptionKey,
                getToolbarPosition(),
                arrayListOf(
                    ToolbarItem(
                        StringIds.citrix_toolbar_send_F1,
                        DrawableIds.ic_toolbar_f1, DrawableIds.ic_toolbar_f1_inverse,
                        StringIds.citrix_toolbar_send_F1_section
                    ),
                    ToolbarItem(
                        StringIds.citrix_toolbar_send_left_click,
                        DrawableIds.ic_toolbar_left_click, DrawableIds.ic_toolbar_leftclick_inverse,
                        StringIds.citrix_toolbar_send_left_click_section
                    ),
                    ToolbarItem(
                        StringIds.citrix_toolbar_send_right_click,
                        DrawableIds.ic_toolbar_right_click,
                        DrawableIds.ic_toolbar_rightclick_inverse,
                        StringIds.citrix_toolbar_send_right_click_section
                    )
                ),
                visibility =
                    object : ToolbarItem.Visibility {
                        // This entry gets its three send-key and click children and the saved
                        // scroll-mode ordinal at construction, so a later change to the saved
                        // flags does not reach it until a new SessionToolbar is built.
                        override fun isAllowed(): Boolean {
                            return isPhoneLayout()
                        }

                        // Only an exact true stored for the pointer entry makes this active; a
                        // null or false state leaves it inactive, so it follows the pointer
                        // toggle.
                        override fun isActive(): Boolean {
                            return ToolbarEvents.getInstance().getState(StringIds.citrix_toolbar_pointer) == true
                        }
                    }
            ),
            ToolbarItem(
                StringIds.citrix_toolbar_ctrl_alt_del,
                DrawableIds.ic_toolbar_ctrl_alt_del,
                DrawableIds.ic_toolbar_ctrl_alt_del_inverse,
                StringIds.citrix_toolbar_section8, ICAProfile.enableCtrlAltDelToolbarOptionKey
            ),
            ToolbarItem(
                StringIds.citrix_toolbar_devices, DrawableIds.ic_toolbar_devices, DrawableIds.ic_toolbar_devices_inverse, StringIds.citrix_toolbar_section9, ICAProfile.enableDevicesToolbarOptionKey,
                visibility = DevicesToggle()
            ),
            ToolbarItem(
                StringIds.citrix_toolbar_display_settings, DrawableIds.ic_toolbar_display_settings, DrawableIds.ic_toolbar_display_settings_inverse,
                submenu =
                    arrayListOf(
                        ToolbarItem(
                            StringIds.citrix_toolbar_display_settings_option,
                            DrawableIds.ic_toolbar_display_settings,
                            DrawableIds.ic_toolbar_display_settings_inverse,
                            StringIds.citrix_toolbar_display_settings_section, ICAProfile.enableDisplaySettingsToolbarOptionKey,
                            visibility =
                                object : ToolbarItem.Visibility {
                                    // Both conditions must hold: the feature flag named by the
                                    // display_settings_feature_flag string, queried with true as
                                    // the second argument, and not being in the platform's desktop
                                    // mode.
                                    override fun isAllowed(): Boolean {
                                        return (
                                            (
                                                FeatureFlags
                                                    .getInstance()
                                                    .IsFeatureEnabled(context.getString(StringIds.display_settings_feature_flag), true)
                                            ) && !PlatformUtils.isSemDesktopMode(context.resources.configuration)
                                        )
                                    }
                                }
                        ),
                        ToolbarItem(
                            StringIds.citrix__toolbar_extend_display,
                            DrawableIds.ic_toolbar_display_settings,
                            DrawableIds.ic_toolbar_display_settings_inverse,
                            StringIds.citrix__toolbar_extend_display_section,
                            ICAProfile.enableExtendToolbarOptionKey,
                            stringRes = StringIds.citrix__toolbar_extend_display_message,
                            visibility = ExtendToggle()
                        ),
                        ToolbarItem(
                            StringIds.citrix__toolbar_cast_display,
                            DrawableIds.ic_toolbar_display_settings,
                            DrawableIds.ic_toolbar_display_settings_inverse,
                            StringIds.citrix__toolbar_section6,
                            ICAProfile.enableCastingToolbarOptionKey,
                            visibility = CastingToggle()
                        )
                    )
            ),
            ToolbarItem(
                StringIds.citrix_toolbar_camera, DrawableIds.ic_toolbar_camera, DrawableIds.ic_toolbar_camera_inverse,
                StringIds.citrix_toolbar_section10,
                submenu =
                    arrayListOf(
                        ToolbarItem(
                            StringIds.citrix_toolbar_camera_default, DrawableIds.ic_toolbar_camera, DrawableIds.ic_toolbar_camera_inverse,
                            StringIds.citrix_toolbar_camera_default_section, ICAProfile.enableCameraToolbarOptionKey,
                            visibility = object : ToolbarItem.Visibility {
                                // The three camera entries share one profile key and differ only
                                // in which saved camera id string marks them as checked. At most
                                // one of them can match the stored id at a time.
                                override fun isCheckable(): Boolean {
                                    return CameraUtil.getSavedCameraId(context) == "1"
                                }
                            }
                        ),
                        ToolbarItem(
                            StringIds.citrix_toolbar_camera_rear, DrawableIds.ic_toolbar_camera, DrawableIds.ic_toolbar_camera_inverse, StringIds.citrix_toolbar_camera_rear_section, ICAProfile.enableCameraToolbarOptionKey,
                            visibility = object : ToolbarItem.Visibility {
                                override fun isCheckable(): Boolean {
                                    return CameraUtil.getSavedCameraId(context) == "0"
                                }
                            }
                        ),
                        ToolbarItem(
                            StringIds.citrix_toolbar_camera_front, DrawableIds.ic_toolbar_camera, DrawableIds.ic_toolbar_camera_inverse, StringIds.citrix_toolbar_camera_front_section, ICAProfile.enableCameraToolbarOptionKey,
                            visibility = object : ToolbarItem.Visibility {
                                override fun isCheckable(): Boolean {
                                    return CameraUtil.getSavedCameraId(context) == "2"
                                }
                            }
                        )
                    )
            ),
            ToolbarItem(
                StringIds.citrix_toolbar_scan_document, DrawableIds.ic_toolbar_menu_scan_document, DrawableIds.ic_toolbar_menu_scan_document_inverse, StringIds.citrix_toolbar_section11, ICAProfile.enableScanDocumentToolbarOptionKey,
                visibility =
                    object : ToolbarItem.Visibility {
                        // The scan entry is shown only when BriroTiaState.isSupported reports
                        // support for this context.
                        override fun isAllowed(): Boolean {
                            return BriroTiaState.isSupported(context)
                        }
                    }
            ),
            ToolbarItem(StringIds.citrix_toolbar_help, DrawableIds.ic_toolbar_help, DrawableIds.ic_toolbar_help_inverse, StringIds.citrix_toolbar_help_section, ICAProfile.enableHelpToolbarOptionKey)
        )
    }

    /**
     * Returns the position of the saved scroll-mode flags value within its enum, not a pixel or
     * list position.
     */
    fun getToolbarPosition(): Int {
        return SessionUiController.getInstance().sessionUi.scrollMode.getSavedFlags(context).ordinal
    }

    /**
     * Builds a fresh list on each call, but mutates the shared items while doing so: it writes
     * selectedIndex on entries that have states and can replace a parent's submenu. With useState
     * true, each state records the index it will occupy. For example, if two entries are already
     * visible, an item with two states gives them selectedIndex 2 and 3. With useState false
     * nothing is added at this step, so both states get 2 and the item is then handled like an
     * ordinary entry.
     */
    fun getVisibleItems(useState: Boolean): ArrayList<ToolbarItem> {
        val profile = SessionUiController.getInstance().session.profile
        val visibleItems = ArrayList<ToolbarItem>()
        for (item in items) {
            val states = item.states

            // Throws if the session has no profile. An entry needs an allowed check, a state other
            // than -1 and at least one state to expand here.
            if (item.isAllowedBy(profile!!, needsRefresh) && (item.state != -1) && states.isNotEmpty()) {
                states.forEach { state ->
                    state.selectedIndex = visibleItems.size
                    if (useState && item.isAllowedBy(profile, needsRefresh)) {
                        visibleItems.add(state)
                    }
                }
                // When states were expanded, the parent item itself is skipped; otherwise control
                // falls through to the submenu or plain-item branch.
                if (useState) {
                    continue
                }
            }
            // For a submenu parent, only its children are checked with isAllowedBy. The parent is
            // added only when two or more children pass.
            if (item.hasSubmenu()) {
                val subItems = ArrayList<ToolbarItem>()
                for (subItem in item.submenu!!) {
                    if (subItem.isAllowedBy(profile, needsRefresh)) {
                        subItems.add(subItem)
                    }
                }
                // A submenu with a single visible entry is shown as that entry itself
                if (subItems.size == 1) {
                    visibleItems.add(subItems[0])
                } else if (subItems.size > 1) {
                    // The parent's own submenu is overwritten with just the allowed children
                    // before the parent is added.
                    item.submenu = subItems
                    visibleItems.add(item)
                }
            } else if (item.isAllowedBy(profile, needsRefresh)) {
                visibleItems.add(item)
            }
        }
        // Cleared after every call, whatever the result, so only the first call after it is set
        // passes true to isAllowedBy.
        needsRefresh = false
        return visibleItems
    }

    /**
     * Casting is offered only while LockState.isLocked() returns true.
     */
    class CastingToggle : ToolbarItem.Visibility {
        override fun isAllowed(): Boolean {
            return LockState.isLocked()
        }
    }

    class SwitchAppsToggle : ToolbarItem.Visibility {
        override fun isAllowed(): Boolean {
            return AppSwitcherUtil.isAppSwitcherEnabled
        }

        /**
         * The label is the current number of entries in the window store, so it reflects the count
         * at the moment the label is requested.
         */
        override fun getLabel(): String {
            return TwiWindowManager.getWindowStore().size.toString()
        }
    }

    class DevicesToggle : ToolbarItem.Visibility {
        override fun isAllowed(): Boolean {
            // The entry is allowed only when a USB monitor client exists for the controller's
            // current session id, looked up by its string form.
            return CtxUsbMonitorClientRepository.getUsbMonitorClientForSession(SessionUiController.getInstance().session.sessionId.toString()) != null
        }
    }

    class ExtendToggle : ToolbarItem.Visibility {
        override fun getToggleState(): ToolbarItem.ToggleState {
            // Reports ON only when the extend-display entry's stored state is exactly true; a null
            // or false state gives OFF.
            return if (ToolbarEvents.getInstance().getState(StringIds.citrix__toolbar_extend_display) == true) ToolbarItem.ToggleState.ON else ToolbarItem.ToggleState.OFF
        }

        override fun isAllowed(): Boolean {
            return ScaleUtils.isExtendedDisplayAvailable()
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only that first reason is
     * logged. Three are logged at info level and the last at debug. Passing all four checks
     * returns true.
     */
    fun isConnectionStrengthEnabled(): Boolean {
        if (!CsiUtil.isCsiEnabledState()) {
            AppLogger.i(TAG, "CSI feature is not enabled, not display connection strength icon")
            return false
        }
        if (TwiWindowManager.getIsDexModeEnabled()) {
            AppLogger.i(TAG, "Dex mode is enabled, not display connection strength icon")
            return false
        }
        if (!SessionInfo2.getOrCreateInstance().isTouchEnabled) {
            AppLogger.i(TAG, "CQI feature is disabled, not display connection strength icon")
            return false
        }
        if (SessionInfo2.getOrCreateInstance().isClientSideScaling) {
            AppLogger.d(TAG, "Running on Android 16 Desktop mode, not display connection strength icon")
            return false
        }
        return true
    }

    // Phone layout: not in desktop mode and not running on a Zebra workstation.
    fun isPhoneLayout(): Boolean {
        // Uses the SessionManager's context rather than the one given to the constructor, and
        // throws if that context is null.
        val context = SessionManager.getInstance().context

        return (!PlatformUtils.isSemDesktopMode(context!!.resources.configuration) && !DeviceEdgeCase.isZebraWorkstation(context))
    }

    /**
     * In phone layout the result is just isProtectionDisabled(). Otherwise it throws if uiHost is
     * null. A non-tablet device gives true; a tablet gives true only when the profile's
     * keyboardToolOverride is true (defaulting to false) and protection is disabled.
     */
    fun isAppProtectionActive(): Boolean {
        return if (isPhoneLayout()) {
            AppProtection.instance.isProtectionDisabled()
        } else {
            val uiHost = SessionUiController.getInstance().uiHost
            (
                !uiHost!!.isDeviceTablet() || (
                    Profile.ProfileValues.getBoolean(
                        SessionUiController.getInstance().session.profile,
                        ICAProfile.keyboardToolOverride,
                        false
                    ) && AppProtection.instance.isProtectionDisabled()
                    )
                )
        }
    }

    companion object {
        private const val TAG = "Toolbar"
        /**
         * Lives in the companion object, so one flag is shared by every SessionToolbar instance.
         */
        private var needsRefresh = false
    }
}
