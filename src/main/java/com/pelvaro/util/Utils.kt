package com.pelvaro.util

import java.net.MalformedURLException
import java.net.URL

class Utils {
    companion object {
        private const val TAG: String = "Utils"
        private const val GLOBAL_FQDN_NAME: String = "global.store.com"

        /**
         * Extracts the FQDdomain name from the given URL. If the URL is null, empty, or invalid,
         * a default global FQDN name is returned.
         *
         * @param url The URL from which to extract the domain name.
         * @return The domain name extracted from the URL, or the default global FQDN name if the URL
         *         is invalid or empty.
         */
        fun getFQDNName(url: String?): String {
            var fqdnName: String
            // Empty, malformed and unparseable input all resolve to GLOBAL_FQDN_NAME rather than
            // throwing.
            if (url.isNullOrEmpty()) {
                fqdnName = GLOBAL_FQDN_NAME
                Log.traceWarning(TAG, "getFQDNName", " Url is null or empty, Using the global FQDN")
            } else {
                try {
                    fqdnName = URL(url).host
                } catch (e: MalformedURLException) {
                    fqdnName = GLOBAL_FQDN_NAME
                    Log.traceWarning(
                        TAG,
                        "getFQDNName",
                        "MalformedURLException Invalid URL: " + url + " , Using the global FQDN"
                    )
                } catch (e: IllegalArgumentException) {
                    fqdnName = GLOBAL_FQDN_NAME
                    Log.traceWarning(
                        TAG,
                        "getFQDNName",
                        "IllegalArgumentException Invalid URL: " + url + " , Using the global FQDN"
                    )
                }
            }
            return fqdnName;
        }

        /**
         * Sanitizes a filename by replacing any characters that are not safe for file paths.
         *
         * @param fileName The filename to sanitize.
         * @return The sanitized filename.
         */
        fun sanitizeFileName(fileName: String): String {
            val unsafeCharacters = charArrayOf(
                '/', '\n', '\r', '\t', '\u0000', '`', '?',
                '*', '\\', '<', '>', '|', '\"', ':'
            )
            val builder = StringBuilder(fileName.length)
            for (i in 0..<fileName.length) {
                var currentChar = fileName[i]
                if (unsafeCharacters.contains(currentChar)) {
                    currentChar = '_'
                }
                builder.append(currentChar)
            }
            return builder.toString()
        }
    }
}
