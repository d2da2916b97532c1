/*
 * Prompt result adding a string value to the type and exception kept by PromptResponseBase.
 * getValue returns null until setValue runs.
 */
package app.params2;

import com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType;

public class PromptStringResponse extends PromptResponseBase {

    private String value;

    public PromptStringResponse(PromptResponseType responseType, Exception exception) {
        super(responseType, exception);
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }
}
