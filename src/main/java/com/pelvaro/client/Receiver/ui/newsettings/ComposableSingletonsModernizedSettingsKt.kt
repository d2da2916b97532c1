/*
 * Holds one shared composable lambda that draws the back-arrow icon through
 * ModernizedSettingsLambda1, and its getter returns it.
 */
package com.pelvaro.client.Receiver.ui.newsettings

import androidx.compose.runtime.Composable

internal object ComposableSingletonsModernizedSettingsKt {
    @JvmField
    var backIconLambda: @Composable () -> Unit = {
        ModernizedSettingsLambda1()
    }

    fun getBackIconLambda() : @Composable () -> Unit {
        return backIconLambda
    }
}
