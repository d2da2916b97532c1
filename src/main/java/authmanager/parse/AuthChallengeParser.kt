/*
 * Reads a CitrixAuth authentication challenge string into an AuthChallenge. parse rejects any
 * string that lacks the scheme name, then parseChallenge puts every key/value pair the regex finds
 * into a map and builds the model from five of those keys. Any failure inside parsing, including a
 * missing key, is rethrown as an AuthChallengeException that wraps the original exception.
 */
package authmanager.parse

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import logging.Logger2
import org.koin.core.inject
import java.util.HashMap
import java.util.regex.Pattern

class AuthChallengeParser : AMLKoinComponent {
    private val tag = "AuthChallengeParser"
    private val emptyString = ""
    private val realmPattern: Pattern = Pattern.compile("")
    private val logger: Logger2 by inject()
    private val challengeScheme = "CitrixAuth"
    private val keyGroup = 1
    private val valueGroup = 2
    private val realmKey = "realm"
    private val reqTokenTemplateKey = "reqtokentemplate"
    private val reasonKey = "reason"
    private val locationsKey = "locations"
    private val serviceRootHintKey = "serviceroot-hint"

    /**
     * Pairs enter the map in match order, so a later duplicate key overwrites an earlier one.
     * getValue throws NoSuchElementException for an absent key, and parse converts that exception.
     */
    private fun parseChallenge(challenge: String, serviceUrl: String): AuthChallenge {
        val parsedCredentials = HashMap<String, String>()
        val m = realmPattern.matcher(challenge)
        while (m.find()) {
            val key: String = m.group(keyGroup)
            val value: String = m.group(valueGroup)
            parsedCredentials[key] = value
        }
        var serviceRootHint: String = parsedCredentials.getValue(serviceRootHintKey)
        // Only a present but empty serviceroot-hint falls back to serviceUrl. An absent hint has
        // already thrown at getValue.
        if (serviceRootHint.isEmpty()) {
            logger.warn(tag, "!@ Service root hint is empty, falling back to service url provided")
            serviceRootHint = serviceUrl
        }
        logger.info(tag, "Parsing CitrixAuth challenge finished...")
        return AuthChallenge(parsedCredentials.getValue(realmKey),
                parsedCredentials.getValue(reqTokenTemplateKey),
                parsedCredentials.getValue(reasonKey),
                parsedCredentials.getValue(locationsKey),
                serviceRootHint)
    }

    fun parse(challenge: String, fallbackServiceUrl: String): AuthChallenge {
        // This is a plain case-sensitive substring test, so the scheme name anywhere in the text
        // passes.
        if (!challenge.contains(challengeScheme)) {
            throw AuthChallengeException("Unsupported challenge format")
        }
        try {
            return parseChallenge(challenge, fallbackServiceUrl)
        } catch (ex: Exception) {
            throw AuthChallengeException(ex.toString(), ex)
        }
    }
}
