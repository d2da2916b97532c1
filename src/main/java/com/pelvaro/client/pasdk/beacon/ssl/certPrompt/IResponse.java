package com.pelvaro.client.pasdk.beacon.ssl.certPrompt;

import com.pelvaro.client.pasdk.beacon.ssl.certPrompt.PromptResponse.PromptResponseType;

/**
 * Interface for communicating the user response to the caller
 */
public interface IResponse {
    public void receiveResponse(PromptResponseType response);
}
