/*
 * A use-case result that pairs a response type and an error type with the user input that produced
 * it. A store can be attached after construction.
 */
package app.params2;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class LdParamsResponse implements UseCase.UseCaseResult
{
    private final ResponseType mResult;
    private final String mUserInput;
    private final ErrorType mError;
    /**
     * Neither constructor sets this, so it stays null until setStore is called.
     */
    private Store mStore;

    /**
     * A shortcut for failures: the response type is always ERROR.
     */
    public LdParamsResponse(ErrorType errorType, String userInput)
    {
        this(ResponseType.ERROR, errorType, userInput);
    }

    public LdParamsResponse(ResponseType responseType, ErrorType errorType, String userInput)
    {
        mResult = responseType;

        mError = errorType;
        mUserInput = userInput;
    }

    public ErrorType getErrorType()
    {
        return mError;
    }

    public Store getStore()
    {
        return mStore;
    }

    public ResponseType getResponseType()
    {
        return mResult;
    }

    public String getUserInput()
    {
        return mUserInput;
    }

    public void setStore(final Store store)
    {
        mStore = store;
    }

    /**
     * Leaves the store out, and the text opens with a comma after the brace, for example
     * LDParamsResponse{, mResult=..., mError=..., mUserInput='abc}.
     */
    public String toString()
    {
        return "LDParamsResponse{" +
        ", mResult=" + getResponseType() +
        ", mError=" + getErrorType() +
        ", mUserInput='" + getUserInput() + '}';
    }
}
