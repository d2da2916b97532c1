package app.di

import crypto.AesGcmCrypto
import crypto.AndroidKeyStoreWrapper
import org.koin.dsl.module

/**
 * Session module for dependency injection setup.
 *
 * Provides the AES-GCM cryptography and Android KeyStore wrapper singletons,
 * replacing any earlier definitions of the same types.
 */
val SessionModule = module {
    // override = true lets these replace same-type definitions from modules loaded earlier, so
    // module load order decides which wins.
    single(override = true) { AesGcmCrypto() }
    single(override = true) { AndroidKeyStoreWrapper() }
}
