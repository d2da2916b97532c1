/*
 * Reports whether a named package is installed by asking the PackageManager for its info and
 * treating a not-found error as absent.
 */
package com.pelvaro.client.Receiver.logger.utils

import android.content.Context
import android.content.pm.PackageManager

object PackageChecker {

    fun isPackageInstalled(context: Context, packageName: String?): Boolean {
        val pm = context.getPackageManager()
        if (packageName == null) {
            return false
        }
        // A null name has already returned false, so only real names reach the lookup.
        return try {
            pm.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }  
    }
}
