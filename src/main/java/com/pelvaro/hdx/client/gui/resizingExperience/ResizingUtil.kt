/*
 * Shared helpers for the resizing classes: posting delayed work on the main looper, the
 * elapsed-time-plus-condition test used by both managers, a cached feature flag for the
 * extended-screen resizing experience, and the decision whether to skip the resizing experience.
 * The skip decision consults GuiSessionGate, the width change and ResizingDialogManager.suspended.
 * skipResizingExperienceOnce turns an active suspension into a single skip that the next matching
 * check consumes. All members live in the companion, so their state is process-wide and the
 * lambdas can be replaced.
 */
package com.pelvaro.hdx.client.gui.resizingExperience

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.resources.ResourceIds
import audio.FeatureFlags
import canvas.FeatureFlagSource
import com.pelvaro.client.sessionmanager.SessionManager
import com.pelvaro.hdx.client.util.BooleanSource
import com.pelvaro.util.LogFacade
import session.GuiSessionGate
import java.util.function.Predicate

class ResizingUtil {
    companion object {
        private const val TAG = "ResizingUtil"

        /**
         * Builds a Handler on the main looper for each call, so runnables run on the main thread;
         * the result is postDelayed's, which is true when the runnable was queued.
         */
        var invokeTimeoutRunner: (Long, Runnable) -> Boolean =
            { timeout: Long, runnable: Runnable ->
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed(runnable, timeout)
            }

        var checkTimeout: (BooleanSource, Long, Long, String) -> Boolean =
            { condition: BooleanSource, timeout: Long, startTime: Long, tag: String ->
                val timeSpan = System.currentTimeMillis() - startTime + 1
                val isTimeout = condition.asBoolean && timeSpan >= timeout
                if (!isTimeout) LogFacade.logVerbose(
                    TAG, "checkTimeout for " + tag + ": condition=" + condition.asBoolean + ", timeSpan=" + timeSpan
                            + ", timeout=" + timeout
                )
                isTimeout
            }


        var isSkipOnce = false
            private set
        val extendedScreenResizingExperienceFlag: FeatureFlagSource = object : FeatureFlagSource {
            // Marks that the flag has been computed, not whether the feature is on.
            override var isFlagEnabled = false
            override val nameParser: (Context) -> String =
                { context: Context ->
                    context.getString(ResourceIds.resizingFeatureName)
                }
            // While isFlagEnabled is still false, isExtendedScreenResizingEnabled replaces this
            // condition before evaluating it, so this initial self-reference is not called from
            // that getter.
            override var flagCondition: BooleanSource =
                BooleanSource { isExtendedScreenResizingEnabled }
        }

        var contextSupplier: () -> Context =
            {
                SessionManager.getInstance().context
            }

        var featureEnabledPredicate: Predicate<String> =
            Predicate { featureName: String -> isFeatureEnabled(featureName) }

        private fun isFeatureEnabled(featureName: String): Boolean {
            return FeatureFlags.getInstance().IsFeatureEnabled(featureName, true)
        }

        val isExtendedScreenResizingEnabled: Boolean
            get() {
                // Computes the feature state once and then freezes it as a constant condition, so
                // later reads skip the lookup.
                if (!extendedScreenResizingExperienceFlag.isFlagEnabled) {
                    val featureFlag = computeFeatureFlag()
                    extendedScreenResizingExperienceFlag.flagCondition = BooleanSource { identity(featureFlag) }
                    extendedScreenResizingExperienceFlag.isFlagEnabled = true
                }
                return extendedScreenResizingExperienceFlag.flagCondition.getAsBoolean()
            }

        private fun identity(x: Boolean): Boolean {
            return x
        }

        private fun computeFeatureFlag(): Boolean {
            val name = extendedScreenResizingExperienceFlag.nameParser.invoke(contextSupplier.invoke())
            val ret = featureEnabledPredicate.test(name)
            LogFacade.logInfo(
                TAG,
                "Desktop Resizing Experience Feature Flag is enabled: $ret"
            )
            return ret
        }

        fun isSkipResizingExperienceRequired(
                newWidth: Int,
                newHeight: Int,
                mWidth: Int,
                mHeight: Int
        ): Boolean {
            LogFacade.logVerbose(
                TAG,
                "isSkipResizingExperienceRequired: width=" + newWidth + ", height=" + newHeight + ", oldWidth=" + mWidth + ", oldHeight=" + mHeight
            )
            if (GuiSessionGate.isBlocked) {
                return true
            }
            // Only the width decides; heights are logged but not compared, so 1920 x 1080 to 1920
            // x 1200 goes on to the suspension checks.
            if (newWidth != mWidth) {
                return false
            }
            if (ResizingDialogManager.suspended) {
                LogFacade.logVerbose(
                    TAG,
                    "isSkipResizingExperienceRequired: skip resizing experience when dialog is suspended"
                )
                return true
            }
            if (isSkipOnce) {
                LogFacade.logVerbose(
                    TAG,
                    "isSkipResizingExperienceRequired: skip resizing experience one time"
                )
                // One-shot: the flag is cleared here, so only the next same-width check after
                // skipResizingExperienceOnce is skipped.
                isSkipOnce = false
                return true
            }
            return false
        }

        fun skipResizingExperienceOnce() {
            // Does nothing unless suspended; otherwise it ends the suspension and leaves one
            // pending skip in its place.
            if (ResizingDialogManager.suspended) {
                LogFacade.logVerbose(
                    TAG,
                    "skipResizingExperienceOnce: suspending resizing experience one time"
                )
                ResizingDialogManager.suspended = false
                isSkipOnce = true
            }
        }
    }
}
