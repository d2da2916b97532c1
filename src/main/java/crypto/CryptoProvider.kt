package crypto

import android.util.Base64
import com.pelvaro.authmanagerlite.AMLKoinComponent
import org.koin.core.inject

/**
 * Encrypts the token columns of the token provider with AES-GCM under a key kept in the Android
 * keystore; the stored text is the Base64 of AesGcmCrypto's output.
 */
class CryptoProvider : AMLKoinComponent {
    private val crypto: AesGcmCrypto by inject()
    private val keyStore: AndroidKeyStoreWrapper by inject()

    fun encrypt(plainText: String): String =
        Base64.encodeToString(crypto.encrypt(keyStore.getOrCreateSecretKey(KEY_ALIAS), plainText.toByteArray()), Base64.NO_WRAP)

    fun decrypt(encrypted: String): String =
        String(crypto.decrypt(keyStore.getOrCreateSecretKey(KEY_ALIAS), Base64.decode(encrypted, Base64.NO_WRAP)))

    companion object {
        private const val KEY_ALIAS = "tokenprovider"
    }
}
