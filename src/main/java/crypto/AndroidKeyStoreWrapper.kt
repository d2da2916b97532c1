/*
 * Returns a symmetric key stored under an alias in an injected KeyStore, and creates the key when
 * the alias is absent. Dependencies are resolved lazily through Koin, and the keystore is loaded
 * once in init before any lookup. getOrCreateSecretKey reads an existing entry. If reading fails
 * with UnrecoverableEntryException or KeyStoreException, it clears the user-info database, deletes
 * the alias and generates a replacement. createSecretKey chooses its generator spec from
 * KeyStoreSettings and passes it to the injected KeyGenerator.
 */
package crypto

import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import settings.KeyStoreSettings
import userinfo.UserInfoDbHelper
import logging.Logger2
import com.pelvaro.authmanagerlite.AMLKoinComponent
import java.math.BigInteger
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.UnrecoverableEntryException
import java.util.Calendar
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.security.auth.x500.X500Principal
import org.koin.core.inject
import org.koin.core.qualifier.named

class AndroidKeyStoreWrapper: AMLKoinComponent {

    private val logTag = "AndroidKeyStoreWrapper"

    private val context = inject<Context>()
    private fun getContext(): Context { return context.value }

    private val settings = inject<KeyStoreSettings>()
    private fun getSettings(): KeyStoreSettings { return settings.value }

    private val keyStore = inject<KeyStore>()
    private fun getKeyStore(): KeyStore { return keyStore.value }

    private val keyGenerator = inject<KeyGenerator>()
    private fun getKeyGenerator(): KeyGenerator { return keyGenerator.value }

    private val logger = inject<Logger2>()
    private fun getLogger(): Logger2 { return logger.value }

    private val dbHelper = inject<UserInfoDbHelper>(named("userInfoDBHelperName"))
    private fun getDbHelper(): UserInfoDbHelper { return dbHelper.value }

    init {
        // A KeyStore must be loaded before containsAlias or getEntry; otherwise those calls throw
        // KeyStoreException. Passing null loads it without an input stream.
        getKeyStore().load(null)
    }

    fun getOrCreateSecretKey(alias: String): SecretKey {

        // When the alias is missing, no lookup is attempted and a new key is generated at once.
        if (!getKeyStore().containsAlias(alias)) {
            return createSecretKey(alias)
        }

        getLogger().debug(logTag, "!@ keystore alias exists...")
        try {
            // The entry is read with no protection parameter. If the entry is not a secret-key
            // entry, the cast throws ClassCastException, which falls to the else branch below and
            // is rethrown unchanged.
            val secretKeyEntry = getKeyStore().getEntry(alias, null) as KeyStore.SecretKeyEntry
            return secretKeyEntry.secretKey

        } catch (ex: Exception) {
            when(ex) {
                is UnrecoverableEntryException,
                is KeyStoreException -> {
                    // Recovery runs in a fixed order: clear the database, delete the alias, then
                    // generate a new key under the same alias.
                    getLogger().error(logTag, "!@ Exception while getting entry from keystore")

                    //cleanup database entry
                    val rowsDeleted = getDbHelper().cleanDatabase()
                    getLogger().debug(logTag, "!@ deleted $rowsDeleted from database")

                    //cleanup keystore entry
                    try {
                        // A failure to delete is only logged; key creation below still runs for
                        // the same alias.
                        getKeyStore().deleteEntry(alias)
                    } catch (ex: KeyStoreException) {
                        getLogger().error(logTag, "!@ keyStoreException while deleting entry from keystore")
                        ex.printStackTrace()
                    }

                    return createSecretKey(alias)
                }

                else -> throw ex
            }
        }
    }

    private fun createSecretKey(alias: String): SecretKey {
        getLogger().debug(logTag, "!@ creating keystore entry for alias...")

        val parameterSpec =
            if (getSettings().supportsKeyGenParameterSpec()) {
                // Encrypt and decrypt purposes, the GCM block mode and no padding match the
                // "AES/GCM/NoPadding" cipher in AesGcmCrypto. Turning off randomized encryption
                // lets that class pass in its own IV.
                KeyGenParameterSpec.Builder(alias, (KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT))
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setRandomizedEncryptionRequired(false)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            } else {
                // The validity runs from now to 30 years ahead, with serial number 1 and a subject
                // built from the alias.
                val start = Calendar.getInstance()
                val end = Calendar.getInstance()
                end.add(Calendar.YEAR, 30)

                KeyPairGeneratorSpec.Builder(getContext())
                    .setAlias(alias)
                    .setSerialNumber(BigInteger.ONE)
                    .setSubject(X500Principal("CN=$alias CA Certificate"))
                    .setStartDate(start.time)
                    .setEndDate(end.time)
                    .build()
            }

        // The shared generator is re-initialised on each creation, so the spec built for this
        // alias is the one used.
        getKeyGenerator().init(parameterSpec)
        return getKeyGenerator().generateKey()
    }
}
