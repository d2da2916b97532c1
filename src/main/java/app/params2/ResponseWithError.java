/*
 * A use-case result with only a response type and an error type. No getters exist, so callers can
 * see the pair only through toString.
 */
package app.params2;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class ResponseWithError implements UseCase.UseCaseResult
{

    private final ResponseType mResult;
    private final ErrorType mErrorType;

    public ResponseWithError(ResponseType responseType, ErrorType errorType){

        mResult = responseType;
        mErrorType = errorType;
    }

    public String toString()
    {
        return "Response{" +
        "mResult=" + mResult +
        ", mErrorType=" + mErrorType +
        '}';
    }
}
