/*
 * Deserializes a JSON string into an AuthChallenge with the injected Gson. When parseAndValidate
 * is used, the model's own validate checks the result.
 */
package authmanager.parse

import com.pelvaro.authmanagerlite.data.model.AuthChallenge

class AuthChallengeJsonParser(private val input: String): JsonResponseParser<AuthChallenge>() {

    override fun validate(model: AuthChallenge) {
        model.validate()
    }

    override fun parse(): AuthChallenge{
        val model = gson.fromJson(input, AuthChallenge::class.java)
        return model
    }

}
