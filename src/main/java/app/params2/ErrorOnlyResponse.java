/*
 * Use-case result holding only a response type and an error type, set together in the constructor.
 * The class has no getters, so outside code sees the values only through toString, which prints
 * both.
 */
package app.params2;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class ErrorOnlyResponse implements UseCase.UseCaseResult {

    private final ResponseType responseType;
    private ErrorType errorType;

    public ErrorOnlyResponse(ResponseType responseType, ErrorType errorType) {
        this.responseType = responseType;
        this.errorType = errorType;
    }

    @Override
    public String toString() {
        return "Response{" +
                "responseType=" + responseType +
                ", errorType=" + errorType +
                '}';
    }
}
