/*
 * Prompt result adding a text string to the type and exception kept by PromptResponseBase. getText
 * returns null until setText runs.
 */
package app.params2;

import com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType;

public class PromptTextResponse extends PromptResponseBase {

    private String text;

    public PromptTextResponse(PromptResponseType responseType, Exception exception) {
        super(responseType, exception);
    }

    public String getText() {
        return text;
    }

    public void setText(final String text) {
        this.text = text;
    }
}
