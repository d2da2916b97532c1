package com.pelvaro.client.Receiver.ui.newsettings

import androidx.compose.runtime.Composable

/**
 * Renders Compose content; the Compose compiler passes the Composer.
 */
interface ComposableContent {
    @Composable
    fun DrawUIComponent()
}
