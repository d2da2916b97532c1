/*
 * Helpers for package lists stored as one comma-joined string, for checking whether a URL has a
 * path, and for telling whether the running app is one of the receiver packages.
 */
package com.pelvaro.client.Receiver.util

import android.content.Context
import java.net.URL

class PackageUtil {
    companion object {
        val SEPARATOR = ","
        val RECEIVER_PACKAGES = setOf("com.pelvaro.Receiver", "com.pelvaro.Receiver.chrome.kioskmode")

        fun hasUrlPath(url: String?): Boolean {
            return try {
                val uriStr: String
                // A null url throws here and the catch returns false. A bare host is given https
                // so that URL can parse it.
                if (!url!!.startsWith("http://") && !url.startsWith("https://")) {
                    uriStr = "https://$url"
                } else {
                    uriStr = url
                }
                val uri = URL(uriStr)
                // "example.com/app" has path "/app" and gives true, while "example.com" (empty
                // path) and "example.com/" both give false.
                uri.path.trim().length > 0 && uri.path.trim() != "/"
            } catch (e: Exception) {
                false
            }

        }

        /**
         * This is the inverse of splitPackages: ["a","b"] becomes "a,b", and an empty list becomes
         * "".
         */
        fun joinPackages(packages: ArrayList<String>): String {
            val sb = StringBuffer()
            var first = true
            if (packages.size == 0) {
                return sb.toString()
            }

            for (packageName in packages) {
                if (first) {
                    first = false
                } else {
                    sb.append(SEPARATOR)
                }
                sb.append(packageName)
            }
            return sb.toString()
        }

        fun splitPackages(packages: String?): ArrayList<String> {
            val packageList = ArrayList<String>()
            if (packages == null || packages.length <= 0) {
                return packageList
            }

            // Each entry is trimmed, so "a, b" gives ["a","b"]. Empty entries, as in "a,,b", are
            // kept as empty strings.
            val packageNames = packages.split(SEPARATOR).toTypedArray()
            for (packageName in packageNames) {
                packageList.add(packageName.trim())
            }
            return packageList
        }

        fun isNotReceiverPackage(context: Context): Boolean {
            val packageName = context.packageName
            return !RECEIVER_PACKAGES.contains(packageName)
        }
    }
}
