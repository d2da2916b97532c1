package settings

import android.os.Build

/**
 * The platform checks of the token store: which package and key APIs this device offers. Trusted
 * apps are recognised by the known signature hashes, not by this app's own signature or as any app.
 */
class KeyStoreSettings(private val sdkInt: Int = Build.VERSION.SDK_INT) {
    fun useSigningCertificates() = sdkInt >= Build.VERSION_CODES.P

    fun isExtendedProviderLookup() = sdkInt >= Build.VERSION_CODES.M

    fun supportsKeyGenParameterSpec() = sdkInt >= Build.VERSION_CODES.M

    fun isAndroidQOrLater() = sdkInt >= Build.VERSION_CODES.Q

    fun usesCallerSignature() = false

    fun allowsAllProviders() = false
}
