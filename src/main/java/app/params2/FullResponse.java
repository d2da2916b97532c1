/*
 * Collects what a connection step produces: response type, error type and user input, plus the
 * use-case queue, gateway and store, which setters fill in later. A ConnectionRequest can be built
 * back from it, reusing its input, queue and gateway. StoreResponse copies its type, error, input
 * and store, so values set here flow on to those objects.
 */
package app.params2;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

import java.util.Queue;

public class FullResponse implements UseCase.UseCaseResult {

    private final ResponseType responseType;
    private final ErrorType errorType;
    /**
     * A raw Queue that stays null until setUsecases runs or the ConnectionRequest constructor
     * copies one in.
     */
    private Queue usecases;
    private Gateway gateway = null;
    private final String userInput;
    private Store store = null;

    /**
     * Copies the input and use-case queue from the request, leaving errorType null and gateway and
     * store unset. The queue reference is stored as is, so both objects share the same queue.
     */
    public FullResponse(ResponseType responseType, ConnectionRequest dParamsRequest) {
        this(responseType, null, dParamsRequest.getUserInput());
        setUsecases(dParamsRequest.getUsecases());
    }

    /**
     * Error shortcut: responseType is fixed to ERROR and no use cases are attached.
     */
    public FullResponse(ErrorType errorType, String userInput) {
        this(ResponseType.ERROR, errorType, userInput);
    }

    public FullResponse(ResponseType responseType, ErrorType errorType, String userInput) {
        this.responseType = responseType;
        this.errorType = errorType;
        this.userInput = userInput;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public Gateway getGateway() {
        return gateway;
    }

    public Queue getUsecases() {
        return usecases;
    }

    public ResponseType getResponseType() {
        return this.responseType;
    }

    public Store getStore() {
        return store;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setGateway(Gateway gateway) {
        this.gateway = gateway;
    }

    public void setUsecases(Queue usecases) {
        this.usecases = usecases;
    }

    public void setStore(Store store) {
        this.store = store;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("DParamsResponse{");
        builder.append(", mResult=");
        builder.append(getResponseType());
        builder.append(", Error=");
        builder.append(getErrorType());
        builder.append(", mUserInput='");
        builder.append(getUserInput());
        builder.append("\n");

        // The store and gateway sections appear only when they have been set; a null value just
        // leaves its section out.
        if (getStore() != null) {
            builder.append(", mStore=");
            builder.append(getStore().toString());
            builder.append("\n");
        }

        if (getGateway() != null) {
            builder.append(", mGateway=");
            builder.append(getGateway().toString());
        }
        builder.append('}');

        return builder.toString();
    }


}
