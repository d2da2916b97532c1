/*
 * Builds a chooser for sending mail, with attachments if any are given. A multi-send intent of
 * type message/rfc822 carries the recipients, subject and body, and the activities that can handle
 * it are queried. When attachments are given, every matching package is granted read access to
 * each attachment URI, and so is the exchange package if it is installed. Returns null when the
 * only match is the NFC package, or when there are attachments but no activity matches.
 */
package com.pelvaro.client.Receiver.logger.utils

import com.pelvaro.client.Receiver.util.AppLogger
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils

object EmailIntentHelper {
    private const val MIME_TYPE_EMAIL = "message/rfc822"
    private const val CITRIX_MAIL_PACKAGE = "com.pelvaro.mail"
    private const val CITRIX_MAIL_DROID_PACKAGE = "com.pelvaro.mail.droid"
    private const val EXCHANGE_PACKAGE = "com.android.exchange"
    private const val NFC_PACKAGE = "com.android.nfc"
    private const val MDX_PACKAGE_NAME_KEY = "MDX-PackageName"

    fun createEmailChooser(context: Context, title: String?, recipients: Array<String>, subject: String?, text: String?, parcelableUriList: ArrayList<Uri>?): Intent? {
        val email = Intent(Intent.ACTION_SEND_MULTIPLE)
        email.type = MIME_TYPE_EMAIL
        email.putExtra(Intent.EXTRA_EMAIL, recipients)
        email.putExtra(Intent.EXTRA_SUBJECT, subject)
        email.putExtra(Intent.EXTRA_TEXT, text)
        val resolveInfos = context.packageManager.queryIntentActivities(email, PackageManager.MATCH_DEFAULT_ONLY)
        // A single NFC match counts as having no mail app, so the caller gets null instead of a
        // chooser that would offer only that entry.
        if (resolveInfos.size == 1 && resolveInfos[0].activityInfo.packageName == NFC_PACKAGE) {
            AppLogger.info("EmailUtils", "No email app available")
            return null
        }
        if (parcelableUriList != null && parcelableUriList.isNotEmpty()) {
            email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, parcelableUriList)
            // Without attachments an empty query result still yields a chooser, so this null is
            // returned only when there are attachments.
            if (resolveInfos.isEmpty()) {
                return null
            }
            // The MDX-PackageName extra is set on the one shared intent and always carries this
            // app's package name, so later matches just overwrite it with the same value.
            for (info in resolveInfos) {
                if (CITRIX_MAIL_PACKAGE == info.activityInfo.packageName)
                    email.putExtra(MDX_PACKAGE_NAME_KEY, context.packageName)
                else if (CITRIX_MAIL_DROID_PACKAGE == info.activityInfo.packageName) {
                    email.putExtra(MDX_PACKAGE_NAME_KEY, context.packageName)
                } else if (!TextUtils.isEmpty(info.activityInfo.packageName)) {
                    // This also covers exact matches of com.pelvaro.mail.droid. The extra is set
                    // once, however many packages match.
                    if (info.activityInfo.packageName.startsWith(CITRIX_MAIL_DROID_PACKAGE)) {
                        email.putExtra(MDX_PACKAGE_NAME_KEY, context.packageName)
                    }
                }
                for (parcelable in parcelableUriList)
                    context.grantUriPermission(info.activityInfo.packageName, parcelable, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // Exchange is granted access based on whether it is installed, whether or not the
            // query returned it.
            if (PackageChecker.isPackageInstalled(context, EXCHANGE_PACKAGE)) {
                for (parcelable in parcelableUriList) {
                    context.grantUriPermission(EXCHANGE_PACKAGE, parcelable, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
        }
        return Intent.createChooser(email, title)
    }
}
