/*
 * Draws a settings footer as a padded full-width column, with a bold gray title stacked above an
 * optional black description. It implements ComposableContent and takes its texts from a
 * SettingItem.FooterOption.
 */
package com.pelvaro.client.Receiver.ui.newsettings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvaro.client.Receiver.util.SettingItem

class FooterSettingItem(private val footerOption: SettingItem.FooterOption) : ComposableContent {

    @Composable
    override fun DrawUIComponent() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
        ) {
            // The title is styled bold and gray at the same 14 sp size as the description, so it
            // differs from the description only by weight and color.
            Text(
                text = footerOption.title,
                fontSize = 14.sp,
                color = Color.Gray,
                fontWeight = FontWeight.Bold,
            )
            // An empty description leaves out both the text and the 4 dp spacer, so no stray gap
            // is left under the title.
            if (footerOption.description.isNotEmpty()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = footerOption.description,
                    fontSize = 14.sp,
                    color = Color.Black,
                )
            }
        }
    }
}
