/*
 * Draws one settings row with the item's title on the left and a checkbox on the right, and
 * reports each toggle to SettingUtil. The checked state lives in Compose state seeded from
 * checkBox.selected. A tap first updates that state so the box redraws, then passes the screen
 * key, update key, id, new value and the CheckBox tag to SettingUtil.updateToggleStatus.
 */
package com.pelvaro.client.Receiver.ui.newsettings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvaro.client.Receiver.util.SettingItem
import com.pelvaro.client.Receiver.util.SettingUtil

class CheckboxSettingItem(private val checkBox: SettingItem.CheckBox) : ComposableContent {
    @Composable
    override fun DrawUIComponent() {
        // remember has no keys, so this keeps the first selected value while the row stays in
        // composition. A later change to checkBox.selected does not reset it.
        var updatedCheckBoxState = remember { mutableStateOf(checkBox.selected) }
        Row(Modifier
                .fillMaxWidth()
                .padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the title all spare width, which pushes the checkbox to the row's
            // end.
            Text(text = checkBox.title, fontSize = 14.sp, modifier = Modifier.weight(1f))
            Checkbox(
                    modifier = Modifier.testTag("checkbox_${checkBox.id}"),
                    checked = updatedCheckBoxState.value,
                    onCheckedChange = {
                        updatedCheckBoxState.value = it
                        SettingUtil.updateToggleStatus(checkBox.screenKey, checkBox.updateKey, checkBox.id, it,
                                "CheckBox")
                    })
        }
    }

    companion object
}
