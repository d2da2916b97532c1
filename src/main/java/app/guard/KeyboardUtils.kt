package app.guard

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import com.pelvaro.appprotection.FeatureFlagKeys
import com.pelvaro.appprotection.KnownKeyboard

object KeyboardUtils {

    /**
     * Get the package name of the currently active keyboard.
     */
    fun getDefaultKeyboardPackage(context: Activity): String? {
        val defaultKeyboard = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.DEFAULT_INPUT_METHOD
        )
        AklLog.logMessage("Current default Keyboard is: $defaultKeyboard")
        // The setting holds "package/service"; only the package part is kept, e.g.
        // "com.example.ime/.Service" gives "com.example.ime". A missing setting returns null.
        return defaultKeyboard?.split("/")?.firstOrNull()
    }

    /**
     * Check if the given keyboard package is trusted.
     *
     * A keyboard is trusted if it is:
     * 1. A pre-installed (system) keyboard.
     * 2. A known keyboard installed from the Play Store, when the OEM keyboard flag is enabled.
     */
    fun isTrustedKeyboard(context: Activity, packageName: String): Boolean {
        if (packageName.isEmpty()) return false

        val packageManager = context.packageManager

        // Check if it's a system keyboard (pre-installed)
        if (packageName.isNotEmpty()) {
            try {
                val appInfo = packageManager.getApplicationInfo(packageName, 0)
                // An updated system app loses nothing here: either flag counts as pre-installed.
                if ((appInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                    return true
                }
            } catch (_: android.content.pm.PackageManager.NameNotFoundException) {
                // Not a valid package name
            }
        }


        // Check if it's allowed OEM keyboard (downloaded) and obtained from known app store
        if (FeatureFlags.isFlagEnabled(FeatureFlagKeys.IS_OEM_KEYBOARD_ALLOWED)) {
            // Only packages listed in KnownKeyboard qualify, and only if the installer recorded is
            // the Play Store package.
            val knownKeyboard = KnownKeyboard.values().find { it.packageName == packageName }
            if (knownKeyboard != null) {
                val isKnownPkg = try {
                    // getInstallSourceInfo needs API 30 or later.
                    packageManager.getInstallSourceInfo(packageName).installingPackageName == "com.android.vending"
                } catch (_: android.content.pm.PackageManager.NameNotFoundException) {
                    false
                }
                if (isKnownPkg) return true
            }
        }
        return false
    }

    /**
     * Get a comma-separated string of enabled system (or allowed OEM) keyboard names.
     */
    fun getEnabledKeyboardNames(context: Activity): String {
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val packageManager = context.packageManager

        // Lists names for the dialog only; the OEM allowance here is one fixed package, not the
        // KnownKeyboard list, and only FLAG_SYSTEM counts. An empty result means no name
        // qualified.
        return inputMethodManager.enabledInputMethodList
            .mapNotNull { inputMethod ->
                try {
                    val appInfo =
                        packageManager.getApplicationInfo(inputMethod.packageName, 0)
                    val isSystemApp = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                    val isAllowedOem =
                        FeatureFlags.isFlagEnabled(FeatureFlagKeys.IS_OEM_KEYBOARD_ALLOWED) && (inputMethod.packageName == "com.google.android.inputmethod.latin")
                    if (isSystemApp || isAllowedOem) packageManager.getApplicationLabel(appInfo).toString() else null
                } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
                    // A keyboard whose package cannot be resolved is dropped from the list instead
                    // of failing the whole call.
                    AklLog.logMessage("Package not found: ${e.message}")
                    null
                }
            }
            .joinToString(", ")
    }
}
