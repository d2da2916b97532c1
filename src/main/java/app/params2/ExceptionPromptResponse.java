/*
 * A prompt result carrying only an outcome type and an optional exception, adding nothing to the
 * base class.
 */
package app.params2;

import com.pelvaro.client.Receiver.params.PromptParams;

public class ExceptionPromptResponse extends PromptResponseBase
{
    public ExceptionPromptResponse(PromptParams.PromptResponseType result,
                                   Exception exception)
    {
        super(result, exception);
    }
}
