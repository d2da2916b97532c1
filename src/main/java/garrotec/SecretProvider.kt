package garrotec

/**
 * Source of the words that LogMasker looks for; masking is skipped while isEnabled is false.
 */
interface SecretProvider {
    fun isEnabled(): Boolean

    fun getSecrets(): Set<String>
}
