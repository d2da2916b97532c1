/*
 * Request wrapping a single StoreFrontStore, fixed in the constructor and handed back by getStore.
 */
package app.params2;

import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class StoreHolderRequest implements UseCase.UseCaseRequest {

    private final StoreFrontStore store;

    public StoreHolderRequest(StoreFrontStore store) {
        this.store = store;
    }

    public StoreFrontStore getStore() {
        return this.store;
    }
}
