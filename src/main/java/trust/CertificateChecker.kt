package trust

import android.content.Context
import app.security2.TrustedPackageChecker

/**
 * Tells whether an installed app is signed with one of the certificates the app trusts.
 */
object CertificateChecker {
    @JvmStatic
    fun isTrusted(context: Context, packageName: String): Boolean =
        TrustedPackageChecker().hasTrustedSignature(context, packageName)
}
