/*
 * Shows the word Save as plain text, and is called with the RowScope of its row lambda.
 */
package com.pelvaro.client.Receiver.ui.newsettings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UserInputSaveLambda {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("Save")
    }
}
