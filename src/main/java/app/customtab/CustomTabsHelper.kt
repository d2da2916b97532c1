/*
 * Picks which installed browser package should open custom tabs, or returns null when web view
 * login is preferred or no candidate fits. resolveCustomTabPackage asks the package manager for
 * two things: the default handler of a generic web VIEW intent, and every VIEW handler that also
 * exposes the custom tabs service. It then decides through hasSpecializedHandler whether the
 * default may be used, and lets choosePackage pick from the candidates. The last choice is kept in
 * selectedPackage.
 */
package app.customtab

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import com.pelvaro.authmanagerlite.AMLClientDependencyWrapper
import com.pelvaro.authmanagerlite.AMLKoinComponent
import logging.Logger2 as Logger
import org.koin.core.inject
import org.koin.core.qualifier.named
import java.util.ArrayList

class CustomTabsHelper : AMLKoinComponent {
    private val tag = "CustomTabsHelper"

    /**
     * A list of the necessary identifiers for apps supporting Custom Tabs.
     */
    private val chromePackage = "com.android.chrome"
    private val chromeBetaPackage = "com.chrome.beta"
    private val intentHelperPackage = "org.chromium.arc.intent_helper"
    /**
     * Written only by resolveCustomTabPackage, holding its most recent result.
     */
    private var selectedPackage: String? = null

    /** Holds the lazily instantiated koin logger.  */
    private val loggerLazy = inject<Logger>()
    private val authManagerLazy = inject<AMLClientDependencyWrapper>(named("amlClientDependencyWrapper"))

    private val authManager
        get() = authManagerLazy.value


    private val logger
        get() = loggerLazy.value


    /**
     * @return the package to open custom tabs with, null if web view login is
     *         preferred or no suitable package supports custom tabs.
     */
    fun resolveCustomTabPackage(context: Context): String? {
        if (authManager.leverageWebViewForAuthLogin()) {
            return null
        }

        val pm = context.packageManager
        val activityIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"))
        var defaultViewHandlerPackageName: String? = null
        var useDefault = false

        //Get default VIEW intent handler.
        val defaultViewIntent = pm.resolveActivity(activityIntent, 0)
        if (defaultViewIntent != null) {
            defaultViewHandlerPackageName = defaultViewIntent.activityInfo.packageName
        }

        //Get all apps that can handle VIEW intents.
        val resolvedActivityList = pm.queryIntentActivities(activityIntent, 0)
        val customTabsPackages = ArrayList<String>()
        // Keeps a VIEW handler only if the custom tabs service action also resolves in that same
        // package.
        for (info in resolvedActivityList) {
            val serviceIntent = Intent()
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService")
            serviceIntent.setPackage(info.activityInfo.packageName)
            //Check if this package also resolves the Custom Tabs service.
            if (pm.resolveService(serviceIntent, 0) != null) {
                customTabsPackages.add(info.activityInfo.packageName)
            }
        }

        // The default handler is preferred only when it supports custom tabs and no app declares a
        // specialized handler for the intent.
        if (!TextUtils.isEmpty(defaultViewHandlerPackageName)
            && !hasSpecializedHandler(context, activityIntent) && customTabsPackages.contains(defaultViewHandlerPackageName)) {
            useDefault = true
        }

        selectedPackage = choosePackage(customTabsPackages, defaultViewHandlerPackageName, useDefault)

        logger.debug(tag, "!@ package no to be used for cc tab $selectedPackage")

        return selectedPackage
    }

    /**
     * @return the only supporting package, else the default handler if it may be used,
     * else Chrome or Chrome Beta when supported, otherwise null.
     */
    fun choosePackage(packageList: ArrayList<String>, defaultViewHandler: String?,
                      useDefault: Boolean): String? {
        // The ARC intent helper is never used for custom tabs.
        var useDefaultFlag = useDefault
        var defaultViewHandlerLocal = defaultViewHandler

        // Example: candidates are the helper and P, the helper is the default, and useDefault is
        // true. The default is cleared, the list shrinks to P alone, and P is chosen as the single
        // entry.
        if (defaultViewHandler != null && defaultViewHandler.equals(intentHelperPackage)) {
            logger.debug(tag, "!@ removing $intentHelperPackage from defaultViewHandler")
            defaultViewHandlerLocal = null
            useDefaultFlag = false
        }

        if (packageList.contains(intentHelperPackage)) {
            logger.debug(tag, "!@ removing $intentHelperPackage from custom tab supporting packages")
            // Removes the entry from the caller's list itself, not from a copy.
            packageList.remove(intentHelperPackage)
        }

        var selPackage: String? = null

        if (packageList.isNotEmpty()) {
            // A single candidate is chosen even when it is neither the default nor Chrome. With
            // several candidates and none of the preferred ones present, the result is null.
            if (packageList.size == 1) {
                selPackage = packageList[0]
            } else if (useDefaultFlag) {
                selPackage = defaultViewHandlerLocal
            } else if (packageList.contains(chromePackage)) {
                selPackage = chromePackage
            } else if (packageList.contains(chromeBetaPackage)) {
                selPackage = chromeBetaPackage
            }
        }

        return selPackage
    }

    /**
     * Returns true as soon as one handler's resolved filter lists at least one data authority and
     * at least one data path. Handlers with no filter, no authorities, no paths or no activity
     * info are skipped.
     */
    fun hasSpecializedHandler(context: Context, intent: Intent): Boolean {
        try {
            // GET_RESOLVED_FILTER makes each result carry the intent filter inspected below.
            val handlers = context.packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER)

            if (handlers.size == 0) {
                return false
            }
            for (resolveInfo in handlers) {
                val filter = resolveInfo.filter
                if (filter == null) {
                    continue
                }
                if (0 == filter.countDataAuthorities() || 0 == filter.countDataPaths()) {
                    continue
                }
                if (resolveInfo.activityInfo == null) {
                    continue
                }

                return true
            }
        } catch (e: RuntimeException) {
            // A runtime failure from the package manager is logged and treated as having no
            // specialized handler.
            logger.error(tag, "Runtime exception while getting specialized handlers")
        }
        return false
    }
}
