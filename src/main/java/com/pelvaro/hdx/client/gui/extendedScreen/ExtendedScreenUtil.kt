/*
 * Builds and starts the intent that opens the extended screen activity on a given display.
 * createLaunchIntent picks either the in-process or the separate-process activity, and copies the
 * profile and feature flags into the intent only for the separate process, which reads them back
 * when its connector is created. Intent creation and activity start go through stored function
 * references, which launchOnDisplay reaches through their getters.
 */
package com.pelvaro.hdx.client.gui.extendedScreen

import android.app.ActivityOptions
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.pelvaro.hdx.client.ClientUtil
import com.pelvaro.hdx.client.gui.ReceiverViewExtendedScreenActivity
import com.pelvaro.hdx.client.gui.ReceiverViewExtendedScreenActivitySeparatedProcess
import com.pelvaro.hdx.client.icaprofile.Profile
import kotlin.reflect.KFunction2
import kotlin.reflect.KFunction3

class ExtendedScreenUtil {
    companion object {
        fun isNotLargeScreen(config: Configuration): Boolean {
            return !PlatformUtils.isSemDesktopMode(config)
        }

        fun createLaunchIntent(context: Context, profile: Profile?, isTargetProcessSplit: Boolean): Intent {
            val intent = getCreateIntentFunction().invoke(context, isTargetProcessSplit)
            // NEW_TASK lets the start work from a non-Activity context, and together with
            // MULTIPLE_TASK and NEW_DOCUMENT each launch opens a task of its own.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            intent.putExtra("ExtendedScreenLaunchedByHost", true)
            fillProfile(intent, profile, isTargetProcessSplit)
            fillFeatureFlags(context, intent, isTargetProcessSplit)
            return intent
        }

        private fun fillFeatureFlags(context: Context, intent: Intent, isTargetProcessSplit: Boolean)
        {
            // A separate process does not share this process's flag objects, so their values
            // travel in the intent; in-process launches skip this step.
            if (isTargetProcessSplit) {
                ExtendedScreenFeatureFlagManager.fillFeatureFlags(context, intent)
            }
        }

        private fun fillProfile(intent: Intent, profile: Profile?, isTargetProcessSplit: Boolean): Intent
        {
            // A null profile leaves the intent without one.
            if(isTargetProcessSplit && profile != null) {
                ExtendedScreenIcaProfile.fillIntent(intent, profile)
            }
            return intent
        }

        /**
         * Kept as function references behind getters, so launching never calls the implementations
         * directly.
         */
        private var startActivityFun: KFunction3<Context, Intent, ActivityOptions, Unit> =
            this::startActivityImpl

        fun getStartActivityFunction() = startActivityFun

        private var createIntentFun: KFunction2<Context, Boolean, Intent> =
            this::createIntentImpl

        fun getCreateIntentFunction() = createIntentFun

        fun startActivityImpl(context: Context, intent: Intent, activityOptions: ActivityOptions) {
            context.startActivity(intent, activityOptions.toBundle())
        }

        fun createIntentImpl(context: Context, isTargetProcessSplit: Boolean): Intent {
            return Intent(context, getActivityClass(isTargetProcessSplit))
        }

        private fun getActivityClass(isTargetProcessSplit: Boolean): Class<*> {
            return if (isTargetProcessSplit) ReceiverViewExtendedScreenActivitySeparatedProcess::class.java
            else ReceiverViewExtendedScreenActivity::class.java
        }

        fun launchOnDisplay(displayId: Int, context: Context, profile: Profile?) {
            // Newer than Android 13: launch the activity in its separate process
            val intent: Intent = createLaunchIntent(context, profile, Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU)
            val options: ActivityOptions = ActivityOptions.makeBasic()
            // Places the new activity on the target display rather than the default one.
            options.launchDisplayId = displayId
            getStartActivityFunction().invoke(context, intent, options)
        }

        fun isExtendedScreenEnabled(context: Context): Boolean {
            return ClientUtil.isWficaRunning(context)
        }

        fun isExtendedScreenProcess(): Boolean {
            // A process counts as the extended screen's when its name contains this marker; a null
            // name counts as not.
            val processName = Application.getProcessName()
            return processName != null && processName.contains("wfica_exscreen")
        }
    }
}
