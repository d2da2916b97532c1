/*
 * Use-case result for switching store. The response type, error type and user input are fixed at
 * construction, and the chosen store is attached afterwards through setStore.
 */
package app.params2;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class SwitchStoreResponse implements UseCase.UseCaseResult {


    private final ResponseType responseType;
    private final ErrorType errorType;
    private final String userInput;
    /**
     * Null until setStore is called; no constructor assigns it.
     */
    private Store store;

    /**
     * Error shortcut that fixes responseType to ERROR.
     */
    public SwitchStoreResponse(ErrorType errorType, String userInput) {
        this(ResponseType.ERROR, errorType, userInput);
    }

    public SwitchStoreResponse(ResponseType responseType, ErrorType errorType, String userInput) {
        this.responseType = responseType;
        this.errorType = errorType;
        this.userInput = userInput;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public Store getStore() {
        return store;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    @Override
    public String toString() {
        // Prints the type, error and input but never the store, so a store set through setStore
        // does not show in this output.
        return "SwitchStoreParamsResponse{" +
                ", mResult=" + getResponseType() +
                ", mError=" + getErrorType() +
                ", mUserInput='" + getUserInput() +
                '}';
    }
}
