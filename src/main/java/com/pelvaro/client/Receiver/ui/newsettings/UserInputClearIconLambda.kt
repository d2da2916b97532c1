/*
 * Draws the filled clear Material icon, described as Clear text, and can be called like a function
 * through invoke.
 */
package com.pelvaro.client.Receiver.ui.newsettings

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear

internal object UserInputClearIconLambda {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Clear, "Clear text")
    }
}
