package garrotec

/**
 * Words that mark a log message as sensitive when no local configuration says otherwise.
 */
class DefaultMaskedWords {
    /**
     * A new set on every call, so callers may change it.
     */
    fun getWords(): MutableSet<String> = hashSetOf(
        "password", "passcode", "pin", "token", "secret", "cookie", "authorization",
        "user", "username", "session", "host", "hostname",
    )
}
