/*
 * Prompt result holding an int number alongside the type and exception passed to
 * PromptResponseBase. The number reads 0 until setNumber is called.
 */
package app.params2;

import com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType;

public class PromptNumberResponse extends PromptResponseBase {

    private int number;

    public PromptNumberResponse(PromptResponseType responseType, Exception exception) {
        super(responseType, exception);
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(final int number) {
        this.number = number;
    }
}
