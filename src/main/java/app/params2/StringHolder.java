package app.params2;

import com.pelvaro.client.Receiver.contracts.PromptResponse;

/**
 * Prompt response that holds a single string token.
 */
public final class StringHolder extends PromptResponse {

    /**
     * The string token.
     */
    private final String token;

    /**
     * The constructor.
     *
     * @param token The string to hold.
     */
    public StringHolder(String token) {
        this.token = token;
    }

    /**
     * Gets the held string.
     *
     * @return  The held string.
     */
    public String getToken() {
        return token;
    }
}
