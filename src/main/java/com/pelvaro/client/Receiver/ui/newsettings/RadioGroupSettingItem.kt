/*
 * Draws a column of radio options, each row showing the option title and a radio button, followed
 * by a divider. The chosen option id is held in remembered Compose state. Selecting through the
 * radio button also records the option id with SettingUtil.updateToggleStatus under the group's
 * screen and update keys.
 */
package com.pelvaro.client.Receiver.ui.newsettings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvaro.client.Receiver.util.SettingItem
import com.pelvaro.client.Receiver.util.SettingUtil

class RadioGroupSettingItem(private val radioGroup: SettingItem.RadioGroup) : ComposableContent {
    @Composable
    override fun DrawUIComponent() {
        val radioOptions = radioGroup.options
        // Starts on the first option flagged selected, else the first option, else null for an
        // empty list, which leaves every button unselected. remember has no keys, so a new
        // radioGroup passed in later does not reset it.
        var selectedOption by remember { mutableStateOf(radioOptions.firstOrNull { it.selected }?.id ?: radioOptions.firstOrNull()?.id) }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            radioOptions.forEach { radioOption ->
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable {
                            // Tapping the row outside the button only changes the displayed
                            // selection; it does not call updateToggleStatus.
                            selectedOption = radioOption.id
                        }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = radioOption.title,
                        modifier = Modifier.weight(1f),
                        fontSize = 16.sp
                    )

                    // Each button reads as selected only when its id equals selectedOption, so at
                    // most one button is selected at a time.
                    RadioButton(
                        selected = (selectedOption == radioOption.id),
                        onClick = {
                            selectedOption = radioOption.id
                            SettingUtil.updateToggleStatus(
                                radioGroup.screenKey,
                                radioGroup.updateKey,
                                radioOption.id,
                                true,
                                "RadioGroup"
                            )
                        },
                        modifier = Modifier.testTag("radio_button_${radioOption.id}")
                    )
                }
            }
        }
        HorizontalDivider(modifier = Modifier.testTag("radioGroup_divider"))
    }

    companion object
}
