/*
 * Draws a tappable settings row with a title, an optional gray description and a trailing arrow,
 * followed by a divider. Tapping either fires an action or hands navigation back to the caller
 * through updateState. When rootView is set, the child screen's settings are loaded through
 * SettingUtil, and a non-empty action on their first entry is run instead of navigating.
 * Otherwise, or when rootView is false, updateState receives childScreenKey, a settings map and
 * the title.
 */
package com.pelvaro.client.Receiver.ui.newsettings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvaro.client.Receiver.util.SettingData
import com.pelvaro.client.Receiver.util.SettingItem
import com.pelvaro.client.Receiver.util.SettingUtil

class SubmenuSettingItem(
    private val settingsData: Map<String, List<SettingData>>,
    private val subMenu: SettingItem.SubMenu,
    private val updateState: (screen: String, map: Map<String, List<SettingData>>, screentitle: String) -> Unit
) : ComposableContent {

    @Composable
    override fun DrawUIComponent() {
        // Built on each composition and captured by clickable below; it reads subMenu at tap time,
        // not when the row was first drawn.
        val onClick: () -> Unit = {
            if (subMenu.rootView) {
                // Handle MultipleSettings case

                val map = SettingUtil.getScreenSettings(subMenu.childScreenKey) ?: emptyMap()

                // Only the first entry under childScreenKey is checked; a missing key, an empty
                // list, or a null or empty action all fall through the elvis to updateState.
                map[subMenu.childScreenKey]?.firstOrNull()?.action?.takeIf { it.isNotEmpty() }?.let {

                    SettingActionFactory.createAction(it, this.subMenu.title).fire()

                } ?: updateState(subMenu.childScreenKey, map, subMenu.title)

            } else {
                // Handle SingleSetting case
                val map = settingsData
                // Single settings reuse the data already passed in and open the child key in it.
                updateState(subMenu.childScreenKey, map, subMenu.title)
            }
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick) // Apply `clickable` to the Row
                .padding(16.dp)
                .alpha(
                    if (subMenu.enableView) {
                        1f
                    } else {
                        0.5f
                    }
                ),
        ) {
            // Weight 1f lets the text column take all width left after the icon, keeping the arrow
            // at the row's end.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                val t = subMenu.title

                Text(
                    t,
                    fontSize = 16.sp,
                    color = Color.Black
                )
                // The spacer and description are emitted together, so a row without a description
                // has no extra gap.
                if (subMenu.description.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(1.dp))
                    Text(subMenu.description, fontSize = 14.sp, color = Color.Gray)
                }
            }
            Icon(
                imageVector = Icons.Default.KeyboardArrowRight,
                contentDescription = "Arrow Icon"
            )
        }
        // Emitted as a sibling after the Row, so it gets neither the row's padding nor its alpha.
        HorizontalDivider(modifier = Modifier.testTag("submenu_divider"))
    }

    companion object
}
