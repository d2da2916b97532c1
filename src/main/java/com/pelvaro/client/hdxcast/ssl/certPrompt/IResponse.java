/*
 * Callback through which a prompt hands back the user's choice.
 */
package com.pelvaro.client.hdxcast.ssl.certPrompt;

public interface IResponse {
    void receiveResponse(PromptResponse.PromptResponseType prompt);
}
