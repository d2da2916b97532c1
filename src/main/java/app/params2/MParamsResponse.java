/*
 * A use-case result that holds a response type, an error type and the user input it answers.
 * Callers can attach a store afterwards through setStore.
 */
package app.params2;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class MParamsResponse implements UseCase.UseCaseResult
{
    private final ResponseType mResult;
    private final String mUserInput;
    private final ErrorType mError;
    /**
     * No constructor assigns this, so getStore returns null until setStore runs.
     */
    private Store mStore;

    /**
     * Builds an error result: the response type is always ERROR, and only the error type and the
     * input vary.
     */
    public MParamsResponse(ErrorType errorType, String userInput)
    {
        this(ResponseType.ERROR, errorType, userInput);
    }

    public MParamsResponse(ResponseType responseType, ErrorType errorType, String userInput)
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
     * Excludes the store from the text.
     */
    public String toString()
    {
        return "MParamsResponse{" +
            ", mResult=" + getResponseType() +
            ", mError=" + getErrorType() +
            ", mUserInput='" + getUserInput() + '}';
    }
}
