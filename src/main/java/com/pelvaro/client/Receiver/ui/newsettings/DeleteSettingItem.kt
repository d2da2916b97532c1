/*
 * Draws one delete entry of a settings list as a full-width row holding the option's title, its
 * description when that is non-empty, and a gray delete icon at the far end. The class implements
 * ComposableContent, so a caller renders it through DrawUIComponent.
 */
package com.pelvaro.client.Receiver.ui.newsettings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvaro.client.Receiver.util.SettingItem
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete

/**
 * Holds a SettingItem.DeleteOption and reads its title and description on every composition, so
 * the row shows whatever the option holds when it is drawn.
 */
class DeleteSettingItem(private val deleteOption: SettingItem.DeleteOption) : ComposableContent {

    @Composable
    override fun DrawUIComponent() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = deleteOption.title,
                fontSize = 16.sp,
                color = Color.Black,
            )
            // With an empty description, both the spacer and the second text are skipped, leaving
            // only the title and the icon in the row.
            if (deleteOption.description.isNotEmpty()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = deleteOption.description,
                    fontSize = 12.sp,
                    color = Color.Gray,
                )
            }
            // Pushes the icon to the end of the row
            Spacer(modifier = Modifier.weight(1f))
            // The weighted spacer before this takes all leftover width, so the icon ends up at the
            // right edge. Its contentDescription is the label accessibility services read for it.
            Icon(
                Icons.Default.Delete,
                contentDescription = "Delete Icon",
                tint = Color.Gray,
            )
        }
    }
}
