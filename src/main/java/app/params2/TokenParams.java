/*
 * Prompt request carrying a single token string, fixed at construction and returned by getToken.
 */
package app.params2;

import com.pelvaro.client.Receiver.contracts.PromptRequest;

public final class TokenParams extends PromptRequest {
    private final String token;

    public TokenParams(String token) {
        this.token = token;
    }

    public String getToken() {
        return this.token;
    }
}
