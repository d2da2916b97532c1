/*
 * Immutable request pairing a detected store with the user input it was detected for; both are set
 * once in the constructor.
 */
package app.params2;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class DetectedStoreRequest implements UseCase.UseCaseRequest {

    private final Store store;
    private final String userInput;

    public DetectedStoreRequest(String userInput, Store store) {
        this.userInput = userInput;
        this.store = store;
    }

    public Store getStore() {
        return store;
    }

    public String getUserInput() {
        return userInput;
    }

    @Override
    public String toString() {
        // Dereferences store directly, so toString throws NullPointerException for a null store.
        return "Request{" +
                "mUserInput='" + userInput + '\'' +
                ", mDetectedStore=" + store.toString() +
                '}';
    }
}
