/*
 * Holds three shared composable lambdas for the user input setting item: a clear-text icon and the
 * Cancel and Save labels. The two RowScope lambdas pass their receiver on to the label objects.
 * Each getter returns the current field value.
 */
package com.pelvaro.client.Receiver.ui.newsettings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsUserInputBoxSettingItemKt {
    @JvmField
    var clearIconLambda: @Composable () -> Unit = {
        UserInputClearIconLambda()
    }

    @JvmField
    var cancelLambda: @Composable RowScope.() -> Unit = {
        UserInputCancelLambda(this)
    }

    @JvmField
    var saveLambda: @Composable RowScope.() -> Unit = {
        UserInputSaveLambda(this)
    }

    fun getClearIconLambda() : @Composable () -> Unit {
        return clearIconLambda
    }

    fun getCancelLambda() : @Composable RowScope.() -> Unit {
        return cancelLambda
    }

    fun getSaveLambda() : @Composable RowScope.() -> Unit {
        return saveLambda
    }
}
