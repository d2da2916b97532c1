/*
 * A common base for prompt results, holding the outcome type and an optional exception. Both are
 * fixed at construction, and the toString of subclasses reads them through getters.
 */
package app.params2;

import com.pelvaro.client.Receiver.contracts.PromptResult;
import com.pelvaro.client.Receiver.params.PromptParams.PromptResponseType;

public class PromptResponseBase extends PromptResult
{
    private final Exception mException;
    private final PromptResponseType mResult;

    public PromptResponseBase(PromptResponseType result,
                              Exception exception)
    {
        super();
        mResult = result;
        mException = exception;
    }

    public Exception getException()
    {
        return mException;
    }

    public PromptResponseType getPromptResponseType()
    {
        return mResult;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("BasePromptResponse{");
        sb.append("mResult=");
        sb.append(getPromptResponseType());

        // The exception part is dropped when it is null, so the text reads
        // BasePromptResponse{mResult=X} with no mException=null added.
        if (getException() != null)
        {
            sb.append(", mException=");
            sb.append(getException());
        }

        sb.append('}');

        return sb.toString();
    }


}
