/*
 * Use-case result with a response type and an error type set once in the constructor. It has no
 * getters, so the two values appear only in toString, as mResult and mErrorType.
 */
package app.params2;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class TypedErrorResponse implements UseCase.UseCaseResult {

    private final ResponseType responseType;
    private final ErrorType errorType;

    public TypedErrorResponse(ResponseType responseType, ErrorType errorType) {
        this.responseType = responseType;
        this.errorType = errorType;
    }

    @Override
    public String toString() {
        return "Response{" +
                "mResult=" + responseType +
                ", mErrorType=" + errorType +
                '}';
    }
}
