/*
 * Supplies the words LogMasker looks for. The set is the padded keywords from the config plus the
 * default words, minus the config's plain keywords. It is built once and cached. Masking is on
 * only while the config reports tracing.
 */
package garrotec

import java.security.InvalidParameterException
import logconfig.LogFilterConfig
import logging.LoggerInitializer

class LogSecretProvider : SecretProvider {

    private val secretStore : DefaultMaskedWords = DefaultMaskedWords()

    /**
     * Read again on every access; throws if the logger has not been initialized.
     */
    private val config : LogFilterConfig get() = LoggerInitializer.config!!
    private var cachedSecrets : Set<String>? = null

    private fun throwEmptySecrets() {
        throw InvalidParameterException(" Client logging secrets dictionary cannot be null or empty")
    }

    private fun validateConfig(providerConfig: LogFilterConfig) {
        if(providerConfig.paddedKeywords() == null) {
            throwEmptySecrets()
        } else if(providerConfig.paddedKeywords() !!.isEmpty()) {
            throwEmptySecrets()
        }
    }


    override fun isEnabled() : Boolean {
        return config.isTracing()
    }

    override fun getSecrets() : Set<String> {

        // Double-checked lock; an empty result is rebuilt on every call.
        if(cachedSecrets.isNullOrEmpty()) {
            synchronized(this) {
                if (cachedSecrets.isNullOrEmpty()) {
                    // Throws InvalidParameterException before anything is built if the padded
                    // keywords are null or empty.
                    validateConfig(config)
                    val dynamicSecrets: MutableSet<String> = secretStore.getWords()
                    val excluded : Set<String>? = config.keywords()
                    if(!excluded.isNullOrEmpty()) {
                        dynamicSecrets.removeAll(excluded)
                    }
                    // Example: padded {"a"}, defaults {"x","y"}, keywords {"y"} gives {"a","x"}.
                    cachedSecrets = config.paddedKeywords() + dynamicSecrets
                }
            }
        }
        return cachedSecrets!!
    }
}
