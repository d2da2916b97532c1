/*
 * Reports a use case's outcome as a response type, an optional error type and the user input it
 * answered. The two-argument constructor is the error shortcut and fixes responseType to ERROR.
 * DetailedResponse and MessageResponse add their own fields on top.
 */
package app.params2;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class BaseResponse implements UseCase.UseCaseResult {


    private final ResponseType responseType;
    private final ErrorType errorType;
    private final String userInput;

    public BaseResponse(ErrorType errorType, String userInput) {
        this(ResponseType.ERROR, errorType, userInput);
    }

    /**
     * Nothing ties errorType to responseType: a non-ERROR response can still carry an error type,
     * and either value may be null.
     */
    public BaseResponse(ResponseType responseType, ErrorType errorType, String userInput) {
        this.responseType = responseType;
        this.errorType = errorType;
        this.userInput = userInput;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public String getUserInput() {
        return userInput;
    }

    @Override
    public String toString() {
        return "Response{" +
                "mResult=" + responseType +
                ", mErrorType=" + errorType +
                ", mUserInput='" + userInput + '\'' +
                '}';
    }


}
