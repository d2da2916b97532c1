/*
 * Use-case result carrying an AccountDocument with its response type and error type, all set
 * through the single constructor. Unlike most responses here, it has no user input field.
 */
package app.params2;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class ServiceRecordResponse implements UseCase.UseCaseResult {

    private final ResponseType responseType;
    private final ErrorType errorType;
    private AccountDocument accountDocument;

    /**
     * Takes the document first and stores it as given; if it is null, getAccountDocument returns
     * null.
     */
    public ServiceRecordResponse(AccountDocument accountDocument, ResponseType responseType, ErrorType errorType) {
        this.responseType = responseType;
        this.errorType = errorType;
        this.accountDocument = accountDocument;
    }

    public AccountDocument getAccountDocument() {
        return accountDocument;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    @Override
    public String toString() {
        // Prints only the type and the error, never the document's contents.
        return "ServiceRecordParamsResponse{" +
                ", mResult=" + getResponseType() +
                ", mError=" + getErrorType() +
                '}';
    }
}
