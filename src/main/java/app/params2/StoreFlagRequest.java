/*
 * Request pairing a store with a loaded flag. Both are set in the constructor and exposed through
 * getStore and isLoaded, with no setter for either.
 */
package app.params2;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class StoreFlagRequest implements UseCase.UseCaseRequest {

    private final Store store;
    private boolean loaded;

    public StoreFlagRequest(Store store, boolean loaded) {
        this.store = store;
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public Store getStore() {
        return this.store;
    }

}
