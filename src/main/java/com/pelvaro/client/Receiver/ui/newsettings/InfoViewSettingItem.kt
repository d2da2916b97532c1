/*
 * Draws a settings info entry: a padded row whose weighted column shows a title and an optional
 * description, followed by a divider. The option's enableView flag only sets the row's opacity. It
 * implements ComposableContent and reads its data from a SettingItem.InfoView.
 */
package com.pelvaro.client.Receiver.ui.newsettings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvaro.client.Receiver.util.SettingItem

class InfoViewSettingItem(private val infoView: SettingItem.InfoView) : ComposableContent {

    @Composable
    override fun DrawUIComponent() {
        // The alpha modifier changes appearance only; the row has no click handling whether
        // enableView is true or false.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                // Disabled entries are drawn half transparent
                .alpha(if (infoView.enableView) 1f else 0.5f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this column all width left in the row, so long texts wrap inside
            // it.
            Column(Modifier.weight(1f)) {
                Text(
                    text = infoView.title,
                    fontSize = 16.sp,
                    color = Color.Black,
                )
                // The description and its 1 dp spacer appear only for a non-empty description.
                if (infoView.description.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(1.dp))
                    Text(
                        text = infoView.description,
                        fontSize = 14.sp,
                        color = Color.Gray,
                    )
                }
            }
        }

        // The divider is emitted after the row, not inside it, so where it lands depends on the
        // layout that calls DrawUIComponent. Its test tag lets UI tests find it.
        Divider(
            modifier = Modifier.testTag("info_divider"),
        )
    }

    companion object
}
