package com.pelvaro.authmanagerlite

import org.koin.core.Koin
import org.koin.core.KoinComponent

interface AMLKoinComponent : KoinComponent {
    // Prefer the module's own Koin instance and fall back to the global one
    override fun getKoin(): Koin = AMLKoinProvider.getKoin() ?: super.getKoin()

    /**
     * Returns null when the key is absent.
     */
    fun <T> getProperty(key: String): T? = getKoin().getProperty<T>(key)

    /**
     * Returns the given default when the key is absent.
     */
    fun <T> getProperty(key: String, defaultValue: T): T = getKoin().getProperty(key, defaultValue)

    fun <T : Any> setProperty(key: String, value: T) = getKoin().setProperty(key, value)
}
