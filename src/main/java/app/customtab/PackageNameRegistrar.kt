/*
 * Binds a custom tab service for whichever package CustomTabsHelper resolves on the device.
 * getKoin() runs when this singleton object is first touched, while each dependency is fetched
 * from the root scope only on its first use inside registerPackageName.
 */
package app.customtab

import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import logging.Logger2

internal object PackageNameRegistrar: AMLKoinComponent {
    private val contextLazy = getKoin().rootScope.let { scope -> lazy { scope.get<Context>(Context::class, null, null) } }
    private val context: Context by contextLazy
    private val launcherLazy = getKoin().rootScope.let { scope -> lazy { scope.get<CustomTabActivityHelper>(CustomTabActivityHelper::class, null, null) } }
    private val launcher: CustomTabActivityHelper by launcherLazy
    private val packageInfoLazy = getKoin().rootScope.let { scope -> lazy { scope.get<CustomTabsHelper>(CustomTabsHelper::class, null, null) } }
    private val packageInfo: CustomTabsHelper by packageInfoLazy
    private val loggerLazy = getKoin().rootScope.let { scope -> lazy { scope.get<Logger2>(Logger2::class, null, null) } }
    private val logger: Logger2 by loggerLazy
    private const val TAG = "BindCustomTabService"

    fun registerPackageName() {
        val packageName = packageInfo.resolveCustomTabPackage(context)
        // When no package resolves, nothing is logged or bound, and the call simply returns.
        if (packageName.isNullOrEmpty()) return
        logger.debug(TAG, "!@  packageName  $packageName")
        launcher.bindCustomTabService(packageName, context)
    }
}
