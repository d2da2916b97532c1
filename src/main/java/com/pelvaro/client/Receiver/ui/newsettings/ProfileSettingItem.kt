/*
 * Draws a tappable profile row with an account icon, the profile's store name and URL, and a
 * trailing arrow, followed by a divider. The row is half transparent when enableView is false. A
 * tap on a root profile either fires the child screen's configured action or passes the child
 * screen to updateState. A tap on a non-root profile passes the parent screen key to updateState.
 */
package com.pelvaro.client.Receiver.ui.newsettings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvaro.client.Receiver.util.SettingData
import com.pelvaro.client.Receiver.util.SettingItem
import com.pelvaro.client.Receiver.util.SettingUtil
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.KeyboardArrowRight

/**
 * updateState receives a screen key, a settings map and the profile title; what it does with them
 * is up to the caller.
 */
class ProfileSettingItem(
    private val settingsData: Map<String, List<SettingData>>,
    private val profile: SettingItem.Profile,
    private val updateState: (String, Map<String, List<SettingData>>, String) -> Unit
) : ComposableContent {

    @Composable
    override fun DrawUIComponent() {
        // These values are read during composition and captured by the click lambda below.
        val enableView = profile.enableView
        val rootView = profile.rootView
        val title = profile.title
        val childScreenKey = profile.childScreenKey

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .alpha(if (enableView) 1f else 0.5f) // Update alpha based on enableView
                .clickable {
                    if (rootView) {
                        // This local shadows the constructor's settingsData, so both uses in this
                        // branch refer to the freshly loaded map; a null result becomes an empty
                        // map, which leads to the updateState fallback.
                        val settingsData = SettingUtil.getScreenSettings(childScreenKey) ?: emptyMap()
                        // Only the first SettingData under the child key is consulted; a list
                        // whose first entry has an empty action falls back to updateState even if
                        // later entries have actions.
                        val data = settingsData[profile.childScreenKey]?.firstOrNull()?.action
                        data?.takeIf { it.isNotEmpty() }?.let {
                            // Proceed with non-empty data
                            val action = SettingActionFactory.createAction(it, profile.title)
                            action.fire()
                        } ?: run {
                            // Handle missing or empty data
                            updateState(childScreenKey, settingsData, title)
                        }
                    } else {
                        // Here settingsData is the constructor's map, because the shadowing local
                        // exists only inside the rootView branch.
                        updateState(profile.parentScreenKey, settingsData, title)
                    }
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.AccountCircle,
                contentDescription = "Profile Icon",
                modifier = Modifier.size(40.dp),
                tint = Color.Black
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text column all width left after the icon, spacer and arrow,
            // pushing the arrow to the row's end.
            Column(
                modifier = Modifier
                    .weight(1f)
            ) {
                Text(
                    text = profile.storeName,
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                )
                Text(
                    text = profile.url,
                    color = Color.Black,
                    fontSize = 14.sp
                )
            }
            Icon(
                imageVector = Icons.Default.KeyboardArrowRight,
                contentDescription = "Arrow Icon"
            )
        }
        HorizontalDivider(modifier = Modifier.testTag("profile_divider"))
    }

    companion object
}
