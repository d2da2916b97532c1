package com.pelvaro.client.Receiver.ui.newsettings

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ModernizedSettingsLambda1 {
    @Composable
    operator fun invoke() {
        // The "Back" text is the icon's accessibility description.
        Icon(F.b_2.a(E.a_2.a.a()), "Back")
    }
}
