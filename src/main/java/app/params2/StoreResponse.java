/*
 * Use-case result for a store step: response type, error type, user input and an optional store.
 * Besides direct construction, it can be copied from a FullResponse or an MParamsResponse, taking
 * their type, error, input and store through their getters.
 */
package app.params2;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class StoreResponse implements UseCase.UseCaseResult {

    private final ResponseType responseType;
    private final ErrorType errorType;
    private final String userInput;
    /**
     * Null unless setStore or one of the copy constructors assigns it.
     */
    private Store store= null;

    /**
     * Error shortcut: responseType is ERROR and store stays null.
     */
    public StoreResponse(ErrorType errorType, String userInput) {
        this(ResponseType.ERROR, errorType, userInput);
    }

     public StoreResponse(ResponseType responseType, ErrorType errorType, String userInput) {
        this.responseType = responseType;
        this.errorType = errorType;
        this.userInput = userInput;
    }

    /**
     * Copies the store reference as well, so a FullResponse whose store was never set gives a null
     * store here.
     */
    public StoreResponse(FullResponse dParamsResponse) {
        this(dParamsResponse.getResponseType(), dParamsResponse.getErrorType(), dParamsResponse.getUserInput());
        setStore(dParamsResponse.getStore());
    }

    public StoreResponse(MParamsResponse mParamsResponse){
        this(mParamsResponse.getResponseType(), mParamsResponse.getErrorType(), mParamsResponse.getUserInput());
        setStore(mParamsResponse.getStore());
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public Store getStore() {
        return store;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("LParamsResponse{");
        builder.append(", mResult=");
        builder.append(getResponseType());
        builder.append(", mError=");
        builder.append(getErrorType());
        builder.append(", mUserInput='");
        builder.append(getUserInput());

        // A null store just leaves out the mStore section; otherwise that section is wrapped in
        // newlines.
        if (getStore() != null) {
            builder.append("\n");
            builder.append(", mStore=");
            builder.append(getStore().toString());
            builder.append("\n");
        }
        builder.append('}');

        return builder.toString();
    }
}
