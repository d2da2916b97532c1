/*
 * Immutable request naming a store that has been loaded, together with the related user input.
 */
package app.params2;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public final class LoadedStoreRequest implements UseCase.UseCaseRequest {

    private final Store store;
    private final String userInput;

    public LoadedStoreRequest(String userInput, Store store) {
        this.store = store;
        this.userInput = userInput;
    }

    public Store getStore() {
        return store;
    }

    public String getUserInput() {
        return userInput;
    }

    @Override
    public String toString() {
        // Prints only the store, not the user input, and throws NullPointerException when store is
        // null.
        return "Request{" +
                ", mLoadedStore=" + store.toString() +
                '}';
    }
}
