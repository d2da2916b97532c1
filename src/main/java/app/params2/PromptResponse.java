/*
 * Prompt result with no data of its own beyond the type and exception forwarded to
 * PromptResponseBase.
 */
package app.params2;

import com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType;

public class PromptResponse extends PromptResponseBase {

    public PromptResponse(PromptResponseType responseType, Exception exception) {
        super(responseType, exception);
    }

}
