/*
 * Use-case result carrying a final response type and error type. Only the error type has a getter;
 * the response type is read back only through toString. Either value may be null, and toString
 * then prints null for it.
 */
package app.params2;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class ErrorTypeResponse implements UseCase.UseCaseResult {

    private final ResponseType responseType;
    private final ErrorType errorType;

    public ErrorTypeResponse(ResponseType responseType, ErrorType errorType) {
        this.responseType = responseType;
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return "Response{" +
                "mResult=" + responseType +
                ", mErrorType=" + errorType +
                '}';
    }
}
