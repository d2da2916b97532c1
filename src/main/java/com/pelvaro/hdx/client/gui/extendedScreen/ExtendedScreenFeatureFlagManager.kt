/*
 * Carries feature flag values across an Intent: the launching side writes each flag's current
 * value as a boolean extra, and the launched side reads it back into the same flag. Both
 * directions walk the same list and build the extra key with the flag's nameParser, so values
 * match up only when both sides resolve the same name from their Context.
 */
package com.pelvaro.hdx.client.gui.extendedScreen

import android.content.Context
import android.content.Intent
import canvas.FeatureFlagSource
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingUtil
import com.pelvaro.util.LogFacade
import com.pelvaro.hdx.client.util.BooleanSource

class ExtendedScreenFeatureFlagManager {
    companion object {
        /**
         * Holds one flag; anything added here is covered by both the fill and the read.
         */
        private val featureFlags = arrayOf(
                ResizingUtil.extendedScreenResizingExperienceFlag,
                )

        fun getFeatureFlagList() = featureFlags

        fun fillFeatureFlags(context: Context, intent: Intent) {
            getFeatureFlagList().forEach {
                putFeatureFlag(it, context, intent)
            }
        }

        fun readFeatureFlags(context: Context, intent: Intent) {
            getFeatureFlagList().forEach {
                readFeatureFlag(it, context, intent)
            }
        }

        fun readFeatureFlag(featureFlag: FeatureFlagSource, context: Context, intent: Intent) {
            val name = featureFlag.nameParser(context)
            // A missing extra reads as false.
            val value = intent.getBooleanExtra(name, false)
            LogFacade.logger.logInfo("ExtendedScreenFeatureFlagManager", "readFeatureFlagsFromIntent: ${name}=${value}")
            // Fixes the flag to the value just read and marks it enabled, even when that value is
            // false.
            featureFlag.flagCondition = BooleanSource { value }
            featureFlag.isFlagEnabled = true
        }

        fun putFeatureFlag(featureFlag: FeatureFlagSource, context: Context, intent: Intent) {
            val name = featureFlag.nameParser(context)
            // Evaluates the condition now, so the intent carries a snapshot of the value rather
            // than its source.
            val value = featureFlag.flagCondition.asBoolean
            LogFacade.logger.logInfo("ExtendedScreenFeatureFlagManager", "fillFeatureFlagsToIntent: ${name}=${value}")
            intent.putExtra(name, value)
        }
    }
}
