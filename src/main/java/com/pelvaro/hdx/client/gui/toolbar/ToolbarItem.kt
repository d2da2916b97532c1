/*
 * Describes one toolbar entry: its resources, size, submenu, progress and optional alternate
 * states, with its display flags delegated to a pluggable Visibility object. The secondary
 * constructor builds an item that holds only state, with every resource id set to -1. isAllowedBy
 * joins the profile's setting, when one is named, with Visibility.isAllowed.
 */
package com.pelvaro.hdx.client.gui.toolbar

import app.analytics.AnalyticsTracker
import com.pelvaro.hdx.client.icaprofile.Profile

/**
 * Simple class used to hold the icon and state of a toolbar item.
 */
class ToolbarItem(val itemId: Int,
                  var labelRes: Int,
                  var iconRes: Int,
                  val groupId: Int = -1,
                  private val gacsSettingsName: String = "",
                  val stringRes: Int = -1,
                  private val visibility: Visibility = defaultVisibility,
                  var isEnabled: Boolean = false,
                  var progress: Int = 0,
                  isExpanded: Boolean = false,
                  submenu: List<ToolbarItem> = emptyList(),
                  val width: Int = -1,
                  val height: Int = -1,
                  val isToggleable: Boolean = false) {
    var submenu: List<ToolbarItem> = submenu
    /**
     * An item starts expanded if asked, or when it has a submenu, or when width and height are
     * both positive. For example, width 200 with height 0 stays collapsed unless one of the other
     * two conditions holds.
     */
    var isExpanded: Boolean = isExpanded || submenu.isNotEmpty() || (width > 0 && height > 0)
        private set
    var selectedIndex: Int = -1
    var state = -1
        private set
    var states = listOf<ToolbarItem>()
        private set

    /**
     * Builds an item that carries only a settings name, a state index and its alternate states;
     * state and states can be set only here, because their setters are private.
     */
    constructor(gacsSettingsName: String, state: Int = -1, multipleStates: List<ToolbarItem> = emptyList(), visibility: Visibility) : this(
            itemId = -1,
            labelRes = -1,
            iconRes = -1,
            groupId = -1,
            gacsSettingsName = gacsSettingsName,
            visibility = visibility
    ) {
        this.state = state
        this.states = multipleStates
    }

    fun hasSize(): Boolean {
        return width > 0 && height > 0
    }

    fun hasSubmenu(): Boolean {
        return submenu.isNotEmpty()
    }

    enum class ToggleState { ON, OFF }

    /**
     * Every method has a default, so an implementation overrides only what differs; isAllowed is
     * the one flag that defaults to true.
     */
    interface Visibility {
        fun getLabel(): String = ""
        fun isHidden(): Boolean = false
        fun isCheckable(): Boolean = false
        fun getToggleState(): ToggleState = ToggleState.OFF
        fun isAllowed(): Boolean = true
        fun isActive(): Boolean = false
    }

    val label: String get() = visibility.getLabel()
    val isHidden: Boolean get() = visibility.isHidden()
    val isCheckable: Boolean get() = visibility.isCheckable()
    /**
     * This is true only when the Visibility reports ON, and the default reports OFF.
     */
    val isToggledOn: Boolean get() = visibility.getToggleState() == ToggleState.ON

    // Allowed when the profile does not disable the item's setting and the visibility allows it;
    // optionally reports the admin setting to analytics.
    fun isAllowedBy(profile: Profile, isConfigDisplay: Boolean = false) =
            (gacsSettingsName.isEmpty() || Profile.ProfileValues.getBoolean(profile, gacsSettingsName, true))
                    .also {
                        // This runs inside also, so the profile result passes through unchanged.
                        // The event name is the text after the last dot of the setting name, or
                        // the whole name when it has no dot. Because && short-circuits,
                        // visibility.isAllowed() is consulted only when the profile check passes.
                        if (gacsSettingsName.isNotEmpty() && isConfigDisplay) {
                            AnalyticsTracker.getInstance().trackEvent(gacsSettingsName.substringAfterLast("."),
                                    if (it) "Toolbar_Item_Admin_Enabled" else "Toolbar_Item_Admin_Disabled")
                        }
                    } && visibility.isAllowed()

    companion object {
        // These overrides return the same values as the interface defaults, so an item without its
        // own Visibility keeps every default flag.
        private val defaultVisibility = object : Visibility {
            override fun isHidden(): Boolean = false
            override fun isAllowed(): Boolean = true
        }
    }
}
