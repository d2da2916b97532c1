/*
 * Both methods pass a signer array to SignatureUtils and cast each hash it returns to Int.
 */
package app.security2

import android.content.Context
import android.content.pm.PackageInfo
import com.pelvaro.sdk.apputils.api.SignatureUtils

/**
 * The certificate hashes of a package's signers, as SignatureUtils computes them.
 */
class SignatureHelper {
    /**
     * Uses signingInfo's current signers and falls back to the older signatures field when
     * signingInfo is null.
     */
    fun getSignatures(packageName: String, info: PackageInfo): List<Int> =
        SignatureUtils.getCertificateHashes(info.signingInfo?.apkContentsSigners ?: info.signatures).map { it as Int }

    fun getSignaturesFor(context: Context, packageName: String): List<Int> =
        SignatureUtils.getCertificateHashes(SignatureUtils.getSignaturesForPackage(context, packageName)).map { it as Int }
}
