/*
 * Draws one settings row with a title, an optional description and a Switch, then a divider. The
 * switch's checked state lives in saveable local state seeded from toggle.selected. Each flip
 * updates that state at once and then reports screenKey, updateKey, id, the new value and the
 * "ToggleOption" label to SettingUtil.updateToggleStatus.
 */
package com.pelvaro.client.Receiver.ui.newsettings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvaro.client.Receiver.util.SettingItem
import com.pelvaro.client.Receiver.util.SettingUtil

class ToggleSettingItem(private val toggle: SettingItem.ToggleOption) : ComposableContent {


    companion object

    @Composable
    override fun DrawUIComponent() {
        // Keying the group by id keeps this row's saved state attached to its toggle even if rows
        // in a list are reordered or removed.
        key(toggle.id) {
            // Saved per id across configuration changes; the initial selected is read only the
            // first time, so a later change to toggle.selected is not reflected here.
            var updatedToggleState by
                rememberSaveable(toggle.id) { mutableStateOf(toggle.selected) } // Track toggle state

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weighted column fills the space left by the Switch, so long titles wrap
                // instead of pushing the switch off screen.
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        toggle.title,
                        fontSize = 16.sp,
                    )
                    // Unlike the submenu row, the description here has no spacer and uses a
                    // smaller 12sp font.
                    if (toggle.description.isNotEmpty()) {
                        Text(toggle.description, fontSize = 12.sp, color = Color.Gray)
                    }
                }

                // Local state is set before persisting so the Switch redraws immediately; turning
                // it on passes true as the fourth argument to updateToggleStatus.
                Switch(
                    checked = updatedToggleState,
                    onCheckedChange = { it ->
                        updatedToggleState = it
                        println("alex_ Toggle ${toggle.id} changed to $it")
                        SettingUtil.updateToggleStatus(
                            toggle.screenKey, toggle.updateKey, toggle.id, it,
                            "ToggleOption"
                        )
                    }, modifier = Modifier.testTag("toggle_switch")
                )
            }
            HorizontalDivider(modifier = Modifier.testTag("toggle_divider"))
        }
    }
}
