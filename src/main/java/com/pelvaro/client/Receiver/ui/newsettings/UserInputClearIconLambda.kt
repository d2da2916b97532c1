package com.pelvaro.client.Receiver.ui.newsettings

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object UserInputClearIconLambda {
    @Composable
    operator fun invoke() {
        // The "Clear text" text is the icon's accessibility description.
        Icon(F.c_2.a(E.a_2.a.a()), "Clear text")
    }
}
