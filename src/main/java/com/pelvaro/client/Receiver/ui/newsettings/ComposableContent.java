package com.pelvaro.client.Receiver.ui.newsettings;

import androidx.compose.runtime.Composer;

/**
 * Renders Compose content through the given Composer.
 */
public interface ComposableContent {
    void renderContent(Composer composer, int modifier);
}
