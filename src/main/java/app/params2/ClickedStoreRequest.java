/*
 * Immutable request naming a store the user clicked, together with the input typed at that time
 * and a forced flag that callers read through isForced.
 */
package app.params2;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public final class ClickedStoreRequest implements UseCase.UseCaseRequest {

    private final Store store;
    private final String userInput;
    private final boolean forced;

    public ClickedStoreRequest(String userInput, Store store, boolean forced) {
        this.userInput = userInput;
        this.store = store;
        this.forced = forced;
    }

    public Store getStore() {
        return store;
    }

    public boolean isForced() {
        return forced;
    }

    public String getUserInput() {
        return userInput;
    }

    @Override
    public String toString() {
        // Calls store.toString() directly, so a null store makes toString throw
        // NullPointerException.
        return "Request{" +
                "mUserInput='" + userInput + '\'' +
                ", mClickedStore=" + store.toString() +
                '}';
    }
}
