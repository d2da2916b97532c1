/*
 * Decides whether other apps and content providers are trusted by comparing signing-certificate
 * hash codes. KeyStoreSettings picks the mode. allowsAllProviders trusts everyone.
 * usesCallerSignature trusts packages whose hashes overlap this app's own. Otherwise a package
 * needs a hash from the injected MagicValues set. isTrustedCaller and isTrustedProvider answer for
 * one package, while getTrustedPackages applies the mode to every installed package and leaves
 * this app out.
 */
package app.security2

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.net.Uri
import com.pelvaro.authmanagerlite.AMLKoinComponent
import org.koin.core.inject
import logging.Logger2
import settings.KeyStoreSettings

class TrustedPackageChecker : AMLKoinComponent {

    private val config: KeyStoreSettings by inject()
    private val logger: Logger2 by inject()
    private val certStore: ExcludedPackages by inject()
    private val hashStore: MagicValues by inject()
    private val signatureHelper: SignatureHelper by inject()


    private val logTag = "CertHashUtils"

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed.
     * matchesCallerSignature catches this and treats the package as untrusted.
     */
    private fun getPackageInfoFor(packageManager: PackageManager, packageName: String) =
        if(config.useSigningCertificates()) {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)!!
        }
        else
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)

    /**
     * Keeps installed packages that share at least one hash with this app. This app's own entry
     * matches itself whenever it has any hash, and getTrustedPackages removes it later.
     */
    private fun collectInstalledTrustedPackages(context: Context): HashSet<String> {
        return getInstalledPackageInfos(context)
            .filter { pi: PackageInfo -> signaturesMatch(getOwnPackageInfo(context), pi) }
            .mapTo(HashSet()) { pi: PackageInfo -> pi.packageName }
    }

    private fun matchesCallerSignature(helper: Context?, uri: Uri?, callerPackageName: String?): Boolean {
        // A null context, uri or package name returns false before any lookup. The uri is only
        // checked for null.
        return !(callerPackageName == null || helper == null|| uri == null) && try{
            val myPackageInfo: PackageInfo = getOwnPackageInfo(helper)
            signaturesMatch(myPackageInfo, getPackageInfoFor(helper.packageManager, callerPackageName))
        }
        catch (e: Exception){
            logger.error(logTag, "${e.message}  error? $e")
            false
        }
    }

    private fun signaturesMatch(mySignatures: PackageInfo, hisSignatures: PackageInfo):Boolean {
        val mySigHashCodes = signatureHelper.getSignatures(mySignatures.packageName, mySignatures)
        val hisSigHashCodes = signatureHelper.getSignatures(hisSignatures.packageName, hisSignatures)
        return anySignatureMatches(mySigHashCodes, hisSigHashCodes, hisSignatures.packageName)
    }

    private fun packageSignaturesMatch(packageName: String, info: PackageInfo): Boolean{
        val packageSignatures = signatureHelper.getSignatures(packageName, info)
        val globalSignatures = hashStore.values
        return anyHashMatches(packageSignatures, globalSignatures, packageName)
    }

    private  fun anySignatureMatches(mine: List<Int>, his: List<Int>, packageName: String): Boolean {
        // Stops at the first shared hash. For example, mine [5, 9] and his [3, 9] return true on
        // 9. An empty list on either side returns false.
        for (l in his) {
            if (mine.contains(l)) {
                logger.info(logTag, "Got matching signature for $packageName")
                return true
            }
        }

        return false
    }

    private  fun anyHashMatches(
        packageHashes: List<Int>,
        globalHashes: Set<Int>,
        key: String
    ): Boolean {
        for (packageHash in packageHashes) {
            if (globalHashes.contains(packageHash)) {
                logger.info(logTag, "Got matching signature for $key")
                return true
            }
        }

        return false
    }

    private fun getInstalledPackageInfos(context: Context): Set<PackageInfo> {
        return context.packageManager.getInstalledPackages(
                if(config.useSigningCertificates())
                    PackageManager.GET_SIGNING_CERTIFICATES
                else
                    PackageManager.GET_SIGNATURES
            )
                .toSet()
    }

    fun hasTrustedSignature(context: Context, key: String): Boolean {
        // Compares against the fixed MagicValues set rather than this app's own hashes. Exceptions
        // from the lookup are not caught here.
        return anyHashMatches(signatureHelper.getSignaturesFor(context, key), hashStore.values, key)
    }

    private fun collectInstalledMatchingPackages(
        context: Context,
    ): HashSet<String> {
        return getInstalledPackageInfos(context).filter { pi: PackageInfo ->
            packageSignaturesMatch(pi.packageName, pi)
        }
            .mapTo(HashSet()) { pi: PackageInfo -> pi.packageName }
    }

    private fun checkPackageSignature(helper: Context?, uri: Uri?, callerPackageName: String?): Boolean {
        return if (callerPackageName == null || helper == null || uri == null) {
            false
        } else try {
            hasTrustedSignature(helper, callerPackageName)
        } catch (e: Exception) {
            logger.error(logTag, "${e.message}  error? $e")
            false
        }
    }

    private fun getOwnPackageInfo(helper: Context): PackageInfo {
        return getPackageInfoFor(helper.packageManager, helper.packageName)
    }

    fun isTrustedProvider(context: Context, uri: Uri): Boolean {
        val packageManager = context.packageManager
        val info: ProviderInfo? =
            if(config.isExtendedProviderLookup())
                // MATCH_ALL resolves more providers than MATCH_DEFAULT_ONLY. A null authority is
                // looked up as the text "null".
                packageManager.resolveContentProvider(uri.authority.toString(), PackageManager.MATCH_ALL)
            else
                packageManager.resolveContentProvider(uri.authority.toString(), PackageManager.MATCH_DEFAULT_ONLY)
        logger.info(logTag, "!@ provider package?  ${info?.packageName}")
        // An unresolved authority is untrusted. In caller-signature mode every provider is
        // rejected. Otherwise allow-all trusts any resolved provider, and the rest need a
        // MagicValues hash.
        return when{
            info == null -> false
            config.usesCallerSignature() -> false
            !config.usesCallerSignature() && config.allowsAllProviders() -> true
            !config.usesCallerSignature() -> hasTrustedSignature(context, info.packageName)
            else -> false
        }
    }

    /**
     * Returns false for a null packageName, and also for a null context, since a non-null name
     * never equals null.
     */
    fun isOwnPackage(context: Context?, packageName: String?) = packageName != null && packageName == context?.packageName

    fun isTrustedCaller(context: Context?, uri: Uri?, packageName: String?): Boolean {
        // Stops at the first true result: allow-all, then own package, then the signature test for
        // the configured mode.
        return config.allowsAllProviders() ||
                isOwnPackage(context, packageName) ||
                (config.usesCallerSignature() && matchesCallerSignature(context, uri, packageName)) ||
                (!config.usesCallerSignature() && checkPackageSignature(context, uri, packageName));
    }

    fun getTrustedPackages(context: Context): Set<String> {
        val ownPackage = context.packageName
        // Here usesCallerSignature takes precedence over allowsAllProviders, the reverse of
        // isTrustedCaller. In allow-all mode the set comes from ExcludedPackages instead of a
        // scan.
        val packages = when{
            config.usesCallerSignature() -> collectInstalledTrustedPackages(context)
            config.allowsAllProviders() -> certStore.packages
            else -> collectInstalledMatchingPackages(context)
        }
        packages.remove(ownPackage)
        return packages
    }
}
