package com.pelvaro.client.pasdk.beacon.ssl.certPrompt;

public class PromptResponse {

    public enum PromptResponseType {
        /**
         * User selected OK button
         */
        USER_OK,
        /**
         * User did not trust the certificate
         */
        USER_CANCEL,
        /**
         * User selected the neutral button
         */
        USER_NETUAL,
        /**
         * An application error occurred while trying to prompt user
         */
        APPLICATION_ERROR_OCCURRED
    }
}
