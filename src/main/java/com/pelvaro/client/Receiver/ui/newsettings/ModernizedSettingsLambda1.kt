/*
 * Draws the filled back-arrow Material icon, described as Back, and can be called like a function
 * through invoke.
 */
package com.pelvaro.client.Receiver.ui.newsettings

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack

internal object ModernizedSettingsLambda1 {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.ArrowBack, "Back")
    }
}
