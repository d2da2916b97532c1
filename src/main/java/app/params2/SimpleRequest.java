/*
 * A plain BaseRequest holding a use case, input and store. The copy constructor carries only those
 * three, so storeName, sessionKey, enabled and autoSelect go back to their defaults.
 */
package app.params2;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class SimpleRequest extends BaseRequest {

    public SimpleRequest(UseCase usecase, String userInput, Store store) {
        super(usecase, userInput, store);
    }

    public SimpleRequest(BaseRequest lParamsRequest) {
        this(lParamsRequest.getUsecase(), lParamsRequest.getUserInput(), lParamsRequest.getStore());
    }
}
