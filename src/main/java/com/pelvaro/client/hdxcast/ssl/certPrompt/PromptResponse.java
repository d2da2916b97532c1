/*
 * Holds the four outcomes a trust prompt can report.
 */
package com.pelvaro.client.hdxcast.ssl.certPrompt;

public class PromptResponse {
    public enum PromptResponseType {
        USER_OK,
        USER_CANCEL,
        USER_NETUAL,
        APPLICATION_ERROR_OCCURRED
    }
}
