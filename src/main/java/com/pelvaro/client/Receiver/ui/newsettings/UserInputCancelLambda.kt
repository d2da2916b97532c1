/*
 * Shows the word Cancel in gray text, and takes a RowScope so it can be called from a row lambda.
 */
package com.pelvaro.client.Receiver.ui.newsettings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object UserInputCancelLambda {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("Cancel", color = Color.Gray)
    }
}
